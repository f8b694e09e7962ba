/*
 * Builds reverse-routed GET calls for the activity lists of a user, a project and the whole space.
 * Each path starts with a by-name prefix that is evaluated again on every call.
 */
import play.api.mvc.{ PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, dynamicString }

package controllers.activity {

  class ReverseActivities(_prefix: => String) {
    def _defaultPrefix: String = {
      // Adds a slash only when the prefix lacks one, so "/" gives "/api/v2/..." and "/app" gives
      // "/app/api/v2/...".
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def listOfUser(userId:Int): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/users/" + implicitly[PathBindable[Int]].unbind("userId", userId) + "/activities")
    }
  
    def listOfProject(projectIdOrKey:String): Call = {
      import ReverseRouteContext.empty
      // dynamicString URL-encodes the project id or key so that it fits into one path segment.
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[PathBindable[String]].unbind("projectIdOrKey", dynamicString(projectIdOrKey)) + "/activities")
    }
  
    def list(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/space/activities")
    }
  
  }

}
