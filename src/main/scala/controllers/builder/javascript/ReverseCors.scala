/*
 * Builds the JavaScript reverse route for the CORS preflight; the generated client function sends
 * an OPTIONS request to the prefix, a separator, then the JavaScript-unbound "all" path value.
 */
import play.api.mvc.PathBindable
import play.api.routing.JavaScriptReverseRoute

package controllers.builder.javascript {

  // JavaScript reverse routes for the CORS controller
  class ReverseCors(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks one, e.g. "/app" gives "/" and "/app/" gives "".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    // Builds the client-side function that issues the OPTIONS preflight request
    def preflight: play.api.routing.JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.builder.Cors.preflight",
      """
        function(all0) {
          return _wA({method:"OPTIONS", url:"""" + _prefix + { _defaultPrefix } + """" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("all", all0)})
        }
      """
    )
  
  }


}
