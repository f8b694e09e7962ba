/*
 * Builds Play JavaScript reverse routes for the project webhook endpoints, each named after its
 * controller action. Each route's body is JavaScript source text that takes the project id or key,
 * and a numeric webhook id where needed. It joins the prefix with a path under api/v2/projects/
 * and returns an object holding the HTTP method and URL.
 */
package controllers.webhook.javascript {
  import play.api.routing.JavaScriptReverseRoute

  /**
   * _prefix is passed by name, so it is evaluated again each time a route string is built rather
   * than fixed at construction.
   */
  class ReverseWebhooks(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks one, so "/app" gives "/app/api/v2/..." and "/" gives
     * "/api/v2/..." with no doubled slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The project id or key goes through encodeURIComponent before the String path binder, so
     * characters such as "/" stay inside one path segment.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.webhook.Webhooks.list",
      """
        function(projectIdOrKey0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/webhooks"})
        }
      """
    )
  
    /**
     * Same URL shape as delete and index; the numeric id goes to the Int binder without
     * encodeURIComponent.
     */
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.webhook.Webhooks.update",
      """
        function(projectIdOrKey0,id1) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/webhooks/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id1)})
        }
      """
    )
  
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.webhook.Webhooks.add",
      """
        function(projectIdOrKey0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/webhooks"})
        }
      """
    )
  
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.webhook.Webhooks.delete",
      """
        function(projectIdOrKey0,id1) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/webhooks/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id1)})
        }
      """
    )
  
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.webhook.Webhooks.index",
      """
        function(projectIdOrKey0,id1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/webhooks/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id1)})
        }
      """
    )
  
  }


}
