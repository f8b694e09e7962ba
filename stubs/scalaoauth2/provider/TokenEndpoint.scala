/*
 * Stand-in for the OAuth2 provider library (see DataHandler.scala): the token endpoint of RFC 6749
 * and its grants, on the data handler.
 */
package scalaoauth2.provider

import java.nio.charset.StandardCharsets
import java.util.Base64

import scala.concurrent.{ExecutionContext, Future}

/**
 * A token request's parameters, and the client's credentials from them or from a "Basic"
 * Authorization header.
 */
class AuthorizationRequest(headers: Map[String, Seq[String]], params: Map[String, Seq[String]])
    extends ProtectedResourceRequest(headers, params) {

  def requireParam(name: String): String = param(name).getOrElse(throw new InvalidRequest(s"Required parameter is missing: $name"))

  def grantType: String = requireParam("grant_type")

  def scope: Option[String] = param("scope")

  def clientCredential: Option[ClientCredential] =
    header("Authorization").filter(_.toLowerCase.startsWith("basic ")).map { value =>
      val decoded = new String(Base64.getDecoder.decode(value.substring(6).trim), StandardCharsets.UTF_8)
      decoded.span(_ != ':') match { case (id, secret) => ClientCredential(id, Some(secret.drop(1)).filter(_.nonEmpty)) }
    }.orElse(param("client_id").map(ClientCredential(_, param("client_secret"))))
}

case class GrantHandlerResult(tokenType: String, accessToken: String, expiresIn: Option[Long], refreshToken: Option[String], scope: Option[String])

object TokenEndpoint {

  val grantTypes = Set("authorization_code", "refresh_token", "client_credentials", "password")

  def handleRequest[U](request: AuthorizationRequest, handler: DataHandler[U])(implicit ctx: ExecutionContext): Future[Either[OAuthError, GrantHandlerResult]] =
    Future(request.grantType).flatMap { grantType =>
      if (!grantTypes(grantType)) throw new UnsupportedGrantType(s"$grantType is not supported")
      val credential = request.clientCredential.getOrElse(throw new InvalidRequest("Client credential is not found"))
      handler.validateClient(credential, grantType).flatMap { valid =>
        if (!valid) throw new InvalidClient("Invalid client or client is not authorized")
        grant(grantType, request, credential, handler)
      }
    }.map(Right(_)).recover {
      case e: OAuthError => Left(e)
      case _: UnsupportedOperationException => Left(new UnsupportedGrantType("The grant is not supported"))
    }

  private def grant[U](grantType: String, request: AuthorizationRequest, credential: ClientCredential, handler: DataHandler[U])(implicit ctx: ExecutionContext): Future[GrantHandlerResult] = {
    def found(authInfo: Option[AuthInfo[U]], what: String): AuthInfo[U] = {
      val info = authInfo.getOrElse(throw new InvalidGrant(s"Authorized information is not found by the $what"))
      if (!info.clientId.contains(credential.clientId)) throw new InvalidClient
      info
    }
    grantType match {
      case "authorization_code" =>
        val code = request.requireParam("code")
        for {
          authInfo <- handler.findAuthInfoByCode(code).map(found(_, "code"))
          // A redirect_uri that differs from the one stored with the code fails here with
          // invalid_grant; the scalaoauth2 library answers a mismatch with its own
          // redirect_uri_mismatch error.
          _ = if (authInfo.redirectUri.exists(uri => !request.param("redirect_uri").contains(uri))) throw new InvalidGrant("redirect_uri does not match")
          token <- issue(authInfo, handler)
          _ <- handler.deleteAuthCode(code)
        } yield token
      case "refresh_token" =>
        val refreshToken = request.requireParam("refresh_token")
        for {
          authInfo <- handler.findAuthInfoByRefreshToken(refreshToken).map(found(_, "refresh token"))
          token <- handler.refreshAccessToken(authInfo, refreshToken)
        } yield result(token)
      case "client_credentials" =>
        if (credential.clientSecret.isEmpty) throw new InvalidClient("Client secret is required")
        handler.findClientUser(credential, request.scope).flatMap { user =>
          issue(AuthInfo(user.getOrElse(throw new InvalidGrant("No user for the client")), Some(credential.clientId), request.scope, None), handler)
        }
      case "password" =>
        handler.findUser(request.requireParam("username"), request.requireParam("password")).flatMap { user =>
          issue(AuthInfo(user.getOrElse(throw new InvalidGrant("username or password is incorrect")), Some(credential.clientId), request.scope, None), handler)
        }
    }
  }

  /** The stored token of the same user, client and scope while it lasts, else a new one. */
  private def issue[U](authInfo: AuthInfo[U], handler: DataHandler[U])(implicit ctx: ExecutionContext): Future[GrantHandlerResult] =
    // An expired stored token is always replaced through createAccessToken here; the scalaoauth2
    // library instead calls refreshAccessToken with the stored token's refresh token when it has
    // one.
    handler.getStoredAccessToken(authInfo).flatMap {
      case Some(token) if !token.isExpired => Future.successful(token)
      case _ => handler.createAccessToken(authInfo)
    }.map(result)

  private def result(token: AccessToken) = GrantHandlerResult("Bearer", token.token, token.expiresIn, token.refreshToken, token.scope)
}
