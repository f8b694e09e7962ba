/*
 * Turns a request already tied to a space into an authenticated request that carries a user
 * context. It tries three methods in order: an apiKey query parameter, then an OAuth2 bearer
 * token, then, only when backlog.auth.basic is true, the Authorization header. The first method
 * that succeeds wins. Every successful path resolves a User and passes it to createBacklogRequest,
 * which gets a context from UserContextProvider and wraps the original request. Failures become
 * Unauthorized or Forbidden results with JSON error bodies.
 */
package controllers.builder

import javax.inject.Inject

import infrastructure.ConfidentialClientHostMap
import play.api.mvc.{ActionRefiner, Result, Results}
import play.api.Configuration
import play.api.Logger
import play.api.http.HeaderNames
import controllers.BacklogApiError
import backlog.application.api.oauth2.OAuth2ApplicationService
import backlog.application.api.auth.AuthenticateApplicationService
import backlog.domain.model.oatuth2.OAuth2ClientType
import backlog.domain.model.space.{ApiKeyId, User}
import backlog.domain.model.UserContext
import controllers.support.{ApiErrorResponse, UserContextProvider}
import controllers.support.ApiErrorResponseWrites._
import controllers.oauth2.OAuth2Handler

import scala.concurrent.Future
import play.api.libs.json.Json
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import scalaoauth2.provider.{ExpiredToken, OAuth2Provider, ProtectedResource}

object Authenticated {
  /**
   * Shared 401 result for a failed API key or basic lookup; it carries a JSON error body but no
   * WWW-Authenticate header.
   */
  val authenticationFailure: Left[Result, Nothing] = Left(Results.Unauthorized(Json.toJson(ApiErrorResponse(
    message = "Authentication failure.",
    code = BacklogApiError.AuthenticationError.code,
    moreInfo = ""
  ))))

  /**
   * Used only when basic auth is tried and the request has no Authorization header; the BASIC
   * challenge header asks the client for credentials, and the result has no body.
   */
  val basicAuthenticationFailure: Left[Result, Nothing] = Left(Results.Unauthorized
    .withHeaders("WWW-Authenticate" -> """BASIC realm="Backlog User Only""""))

}

case class Authenticated @Inject()(configuration: Configuration,
                                   confidentialClientHostMap: ConfidentialClientHostMap,
                                   oauth2Service: OAuth2ApplicationService,
                                   authenticateService: AuthenticateApplicationService,
                                   userContextProvider: UserContextProvider)
    extends ActionRefiner[SpaceActivatedRequest, BacklogRequest]
    with OAuth2Provider {
  /**
   * Defaults to false when the key is absent, so basic auth stays off unless it is configured.
   */
  private val basicAuthEnable: Boolean = configuration.getBoolean("backlog.auth.basic").getOrElse(false)

  private val authorization = "Authorization"

  /**
   * The API key failure is always discarded. An OAuth2 failure is returned as is unless basic auth
   * is enabled, in which case the basic result replaces it. Example: with basic auth off, a
   * request with no apiKey and an expired token gets "The access token expired."
   */
  override protected def refine[A](request: SpaceActivatedRequest[A]): Future[Either[Result, BacklogRequest[A]]] = {
    authByApiKey(request).flatMap {
      case Right(a) => Future.successful(Right(a))
      case Left(_) =>
        authByOAuth2(request).flatMap {
          case Right(a) => Future.successful(Right(a))
          case Left(b) if basicAuthEnable =>
            authByBasic(request)
          case Left(b) => Future.successful(Left(b))
        }
    }
  }

  private[this] def authByOAuth2[A](request: SpaceActivatedRequest[A]): Future[Either[Result, BacklogRequest[A]]] = {
    ProtectedResource
      .handleRequest(play2protectedResourceRequest(request), new OAuth2Handler(oauth2Service)(request.space))
      .flatMap {
        // A valid token from a confidential client still gets a 403 when the host check fails;
        // this is checked before the space match.
        case Right(authInfo) if authInfo.user.client.exists(_.clientType == OAuth2ClientType.ConfidentialClient) &&
            !confidentialClientHostMap.testConfidentialClientHost(request) =>
          Logger.error(s"このIPアドレスの ConfidentialClient\u00a0からの接続は、許可されていません。(IPアドレス:${request.remoteAddress})")
          Future.successful(
            Left(Forbidden(Json.toJson(ApiErrorResponse(
                   message = "Access from your IP Address is forbidden.",
                   code = BacklogApiError.AccessDeniedError.code,
                   moreInfo = ""
                 )))
              .withHeaders(HeaderNames.WWW_AUTHENTICATE -> """Bearer error="invalid_token", error_description="Access from your IP Address is forbidden."""")))
        case Right(authInfo) =>
          val user = authInfo.user.user

          // A token whose user belongs to another space is refused with the same invalid_token
          // challenge as an unreadable token.
          if (user.spaceId == request.space.id) {
            createBacklogRequest(request, user).map(Right.apply)
          } else {
            Future.successful(
              Left(Unauthorized(Json.toJson(ApiErrorResponse(
                     message = "Authentication failure.",
                     code = BacklogApiError.AuthenticationError.code,
                     moreInfo = ""
                   )))
                .withHeaders(HeaderNames.WWW_AUTHENTICATE
                  -> """Bearer error="invalid_token", error_description="The access token is invalid"""")))
          }

        // Expired tokens get their own message and challenge text, so clients can tell them apart
        // from invalid ones.
        case Left(_: ExpiredToken) =>
          Future.successful(
            Left(Unauthorized(Json.toJson(ApiErrorResponse(
                   message = "The access token expired.",
                   code = BacklogApiError.AuthenticationError.code,
                   moreInfo = ""
                 )))
              .withHeaders(HeaderNames.WWW_AUTHENTICATE
                -> """Bearer error="invalid_token", error_description="The access token expired"""")))

        case Left(_) =>
          Future.successful(
            Left(Unauthorized(Json.toJson(ApiErrorResponse(
                   message = "Authentication failure.",
                   code = BacklogApiError.AuthenticationError.code,
                   moreInfo = ""
                 )))
              .withHeaders(HeaderNames.WWW_AUTHENTICATE
                -> """Bearer error="invalid_token", error_description="The access token is invalid"""")))
      }
  }

  /**
   * Without an apiKey parameter this returns a failure without calling the service.
   */
  private[this] def authByApiKey[A](request: SpaceActivatedRequest[A]): Future[Either[Result, BacklogRequest[A]]] = {
    request
      .getQueryString("apiKey")
      .map { apiKey =>
        authenticateService
          .findUserByApiKey(request.space.id, ApiKeyId(apiKey))
          .flatMap(createBacklogRequest(request, _).map(Right.apply))
          .recover {
            // Catches every failure, including failures from building the user context, and
            // reports them all as authentication failure.
            case _ => Authenticated.authenticationFailure
          }
      }
      .getOrElse(Future.successful(Authenticated.authenticationFailure))
  }

  /**
   * The whole header value is handed to authBasic. A missing header yields the challenge result,
   * while a rejected value yields the plain 401.
   */
  private[this] def authByBasic[A](request: SpaceActivatedRequest[A]): Future[Either[Result, BacklogRequest[A]]] = {
    request.headers
      .get(authorization)
      .map { authValue =>
        authenticateService
          .authBasic(request.space.id, authValue)
          .flatMap(createBacklogRequest(request, _).map(Right.apply))
          .recover {
            case _ => Authenticated.authenticationFailure
          }
      }
      .getOrElse(Future.successful(Authenticated.basicAuthenticationFailure))
  }

  private[this] def createBacklogRequest[A](request: SpaceActivatedRequest[A], user: User): Future[BacklogRequest[A]] = {
    // All three auth paths end here, so a failing context lookup fails the chosen path.
    userContextProvider.get(request, user).map { userContext =>
      new BacklogRequest[A](userContext, request)
    }
  }
}

/**
 * Keeps the wrapped request's licence and request data and adds the resolved user context for
 * later actions.
 */
class BacklogRequest[A](val userContext: UserContext, request: SpaceActivatedRequest[A])
    extends SpaceActivatedRequest[A](request.licence, request)
