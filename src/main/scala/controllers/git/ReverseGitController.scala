/*
 * Builds server-side reverse routes as Play Call values for the Git repository endpoints, joining
 * the by-name prefix, the separator from _defaultPrefix and the path. String parameters are
 * percent-encoded as path segments by dynamicString before PathBindable unbind inserts them.
 */
package controllers.git {
  import play.api.mvc.{Call, PathBindable}
  import play.core.routing.dynamicString

  class ReverseGitController(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def index(projectIdOrKey:String, repoIdOrName:String): Call = {
    
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[PathBindable[String]].unbind("projectIdOrKey", dynamicString(projectIdOrKey)) + "/git/repositories/" + implicitly[PathBindable[String]].unbind("repoIdOrName", dynamicString(repoIdOrName)))
    }
  
    /**
     * The URL is fixed apart from the prefix, e.g. prefix "/" gives GET /api/v2/git/repositories.
     */
    def repositories(): Call = {
    
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/git/repositories")
    }
  
    def repositoriesByProject(projectIdOrKey:String): Call = {
    
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[PathBindable[String]].unbind("projectIdOrKey", dynamicString(projectIdOrKey)) + "/git/repositories")
    }
  
  }


}
