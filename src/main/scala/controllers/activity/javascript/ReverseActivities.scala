/*
 * Produces JavaScript reverse routes for the same three activity endpoints. Each route carries the
 * source of a JS function that builds the URL in the browser and passes a method/url object to
 * _wA. The prefix is evaluated in Scala when the route is created and is embedded in the script as
 * a literal.
 */
import play.api.mvc.PathBindable
import play.api.routing.JavaScriptReverseRoute
import play.core.routing.ReverseRouteContext

package controllers.activity.javascript {
  import ReverseRouteContext.empty

  class ReverseActivities(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def listOfUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.activity.Activities.listOfUser",
      """
        function(userId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("userId", userId0) + "/activities"})
        }
      """
    )
  
    /**
     * The browser encodes the project id or key with encodeURIComponent before the String binder's
     * JavaScript is applied.
     */
    def listOfProject: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.activity.Activities.listOfProject",
      """
        function(projectIdOrKey0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/activities"})
        }
      """
    )
  
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.activity.Activities.list",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/space/activities"})
        }
      """
    )
  
  }

}
