/*
 * Builds JavaScript reverse routes for the OAuth2 client-management and token endpoints. Each
 * method returns a JS function that joins the prefix, a separator and a fixed API path, then
 * passes the HTTP method and URL to _wA. The prefix is by-name, so it is re-read each time a route
 * is built.
 */
package controllers.oauth2.javascript

import play.api.routing.JavaScriptReverseRoute

class ReverseOAuth2(_prefix: => String) {

  /**
   * Adds a slash only when the prefix lacks one. For example, "/app" becomes "/app/api/...", while
   * "/app/" is left as is.
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) {
      ""
    } else {
      "/"
    }
  }

  /**
   * Shares its path with updateClient, and only the HTTP verb differs. The id is URI-encoded, then
   * passed through the String binder's javascriptUnbind.
   */
  def deleteClient: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.oauth2.OAuth2.deleteClient",
    """
        function(clientId0) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/internal/oauth2/client/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("clientId", encodeURIComponent(clientId0))})
        }
      """
  )

  def updateClient: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.oauth2.OAuth2.updateClient",
    """
        function(clientId0) {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/internal/oauth2/client/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("clientId", encodeURIComponent(clientId0))})
        }
      """
  )

  def addClient: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.oauth2.OAuth2.addClient",
    """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/internal/oauth2/client"})
        }
      """
  )

  def accessToken: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.oauth2.OAuth2.accessToken",
    """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/oauth2/token"})
        }
      """
  )

}
