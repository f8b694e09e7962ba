/*
 * Stand-in for the OAuth2 provider library (see DataHandler.scala): the errors of RFC 6749 and
 * RFC 6750 that the provider answers with.
 */
package scalaoauth2.provider

abstract class OAuthError(val statusCode: Int, val description: String) extends Exception(description) {
  def errorType: String
}

class InvalidRequest(description: String = "") extends OAuthError(400, description) {
  def errorType = "invalid_request"
}

class InvalidClient(description: String = "") extends OAuthError(401, description) {
  def errorType = "invalid_client"
}

class InvalidGrant(description: String = "") extends OAuthError(400, description) {
  def errorType = "invalid_grant"
}

class UnsupportedGrantType(description: String = "") extends OAuthError(400, description) {
  def errorType = "unsupported_grant_type"
}

class InvalidToken(description: String = "") extends OAuthError(401, description) {
  def errorType = "invalid_token"
}

class ExpiredToken extends OAuthError(401, "The access token expired") {
  def errorType = "invalid_token"
}
