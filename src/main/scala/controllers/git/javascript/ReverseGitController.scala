/*
 * Mirrors the server-side Git reverse routes as JavaScriptReverseRoute values for browser code.
 * Each holds a route name and JS function source that builds the GET URL and hands it to _wA.
 * Prefix and separator are baked into that text each time a method here is called, so later prefix
 * changes need a fresh call.
 */
package controllers.git.javascript {
  import play.api.mvc.PathBindable
  import play.api.routing.JavaScriptReverseRoute
  import play.core.routing.ReverseRouteContext
  import ReverseRouteContext.empty

  class ReverseGitController(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Both arguments are strings, so each goes through encodeURIComponent in the browser before
     * its unbinder runs.
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.git.GitController.index",
      """
        function(projectIdOrKey0,repoIdOrName1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/git/repositories/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("repoIdOrName", encodeURIComponent(repoIdOrName1))})
        }
      """
    )
  
    /**
     * The JS function takes no arguments; its URL depends only on the prefix captured when this
     * method was called.
     */
    def repositories: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.git.GitController.repositories",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/git/repositories"})
        }
      """
    )
  
    def repositoriesByProject: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.git.GitController.repositoriesByProject",
      """
        function(projectIdOrKey0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/git/repositories"})
        }
      """
    )
  
  }


}
