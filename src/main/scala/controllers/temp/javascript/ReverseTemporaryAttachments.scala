/*
 * JavaScript reverse route for the same POST endpoint: the prefix, and a slash when needed, are
 * spliced into the generated function source each time add is called.
 */
package controllers.temp.javascript

import play.api.routing.JavaScriptReverseRoute

class ReverseTemporaryAttachments(_prefix: => String) {

  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.temp.TemporaryAttachments.add",
    """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/space/attachment"})
        }
      """
    )
  
}
