/*
 * Builds Play Call values for the OAuth2 client-management endpoints under
 * api/v2/internal/oauth2/client and for the token endpoint api/v2/oauth2/token. Each URL joins the
 * by-name prefix, the _defaultPrefix separator and the path.
 */
package controllers.oauth2

import play.api.mvc.Call

class ReverseOAuth2(_prefix: => String) {

  // Skips the separator when the prefix already ends with a slash
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def deleteClient(clientId:String): Call = {

    // dynamicString percent-encodes clientId as a path segment before PathBindable[String] unbinds
    // it, so a slash in the id stays inside one segment.
    Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/internal/oauth2/client/" + implicitly[play.api.mvc.PathBindable[String]].unbind("clientId", play.core.routing.dynamicString(clientId)))
  }

  def updateClient(clientId:String): Call = {

    Call("PUT", _prefix + { _defaultPrefix } + "api/v2/internal/oauth2/client/" + implicitly[play.api.mvc.PathBindable[String]].unbind("clientId", play.core.routing.dynamicString(clientId)))
  }

  def addClient: Call = {
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/internal/oauth2/client")
  }

  def accessToken: Call = {
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/oauth2/token")
  }

}
