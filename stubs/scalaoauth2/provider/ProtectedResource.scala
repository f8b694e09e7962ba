/*
 * Stand-in for the OAuth2 provider library (see DataHandler.scala): the check of a request to a
 * protected resource, and the Play side that reads requests.
 */
package scalaoauth2.provider

import play.api.mvc.{RequestHeader, Results}

import scala.concurrent.{ExecutionContext, Future}

/**
 * A request's headers and parameters, as the provider reads them.
 */
class ProtectedResourceRequest(headers: Map[String, Seq[String]], params: Map[String, Seq[String]]) {
  def header(name: String): Option[String] =
    headers.collectFirst { case (key, values) if key.equalsIgnoreCase(name) && values.nonEmpty => values.head }

  def param(name: String): Option[String] = params.get(name).flatMap(_.headOption)

  /** The token from an "Authorization: Bearer" header, or else from the access_token parameter. */
  def accessToken: Option[String] =
    header("Authorization").filter(_.toLowerCase.startsWith("bearer ")).map(_.substring(7).trim)
      .orElse(param("access_token"))
}

object ProtectedResource {
  import ExecutionContext.Implicits.global

  def handleRequest[U](request: ProtectedResourceRequest, handler: DataHandler[U]): Future[Either[OAuthError, AuthInfo[U]]] =
    request.accessToken match {
      case None => Future.successful(Left(new InvalidRequest("Access token is not found")))
      case Some(token) =>
        handler.findAccessToken(token).flatMap {
          case None => Future.successful(Left(new InvalidToken("The access token is not found")))
          case Some(accessToken) if accessToken.isExpired => Future.successful(Left(new ExpiredToken))
          case Some(accessToken) =>
            handler.findAuthInfoByAccessToken(accessToken).map(_.toRight(new InvalidToken("The access token is invalid")))
        }
    }
}

trait OAuth2Provider extends Results {
  implicit def play2protectedResourceRequest(request: RequestHeader): ProtectedResourceRequest =
    new ProtectedResourceRequest(request.headers.toMap, request.queryString)
}
