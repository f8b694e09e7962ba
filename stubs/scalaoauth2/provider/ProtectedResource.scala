/*
 * Stand-in for the OAuth2 provider library (see DataHandler.scala): the check of a request to a
 * protected resource, and the Play side that reads requests.
 */
package scalaoauth2.provider

import play.api.libs.json.Json
import play.api.mvc.{AnyContent, Request, RequestHeader, Result, Results}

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

  /** Answers a token request: the token as JSON, or the error with its status. */
  def issueAccessToken[A, U](handler: DataHandler[U])(implicit request: Request[A], ctx: ExecutionContext): Future[Result] = {
    val form = request.body match {
      case body: AnyContent => body.asFormUrlEncoded.getOrElse(Map.empty)
      case _ => Map.empty[String, Seq[String]]
    }
    TokenEndpoint.handleRequest(new AuthorizationRequest(request.headers.toMap, form ++ request.queryString), handler).map {
      case Right(r) =>
        Ok(Json.obj("token_type" -> r.tokenType, "access_token" -> r.accessToken, "expires_in" -> r.expiresIn,
          "refresh_token" -> r.refreshToken, "scope" -> r.scope)).withHeaders("Cache-Control" -> "no-store", "Pragma" -> "no-cache")
      case Left(e) =>
        Status(e.statusCode)(Json.obj("error" -> e.errorType, "error_description" -> e.description))
    }
  }
}
