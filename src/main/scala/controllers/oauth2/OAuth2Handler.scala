/*
 * Implements the scalaoauth2 DataHandler for OAuth2User by forwarding each call to
 * OAuth2ApplicationService. Lookups that need a tenant are given the id of the single Space passed
 * at construction. Token and auth-info lookups wrap the service result in an Option, while the
 * provider's grant flows choose which methods run and in what order. All Future transformations
 * run on Play's default execution context imported here.
 */
package controllers.oauth2

import backlog.application.api.oauth2.{ OAuth2ApplicationService, OAuth2User }
import backlog.domain.model.space.Space

import scala.concurrent.Future
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import scalaoauth2.provider._

// Lookups that fail with NoSuchElementException are reported as None
class OAuth2Handler(oauth2Service: OAuth2ApplicationService)(space: Space) extends DataHandler[OAuth2User] {

  override def findUser(username: String, password: String): Future[Option[OAuth2User]] = {
    // Password-grant lookups are refused: the returned Future is always failed, so a flow reaching
    // here ends in an error, not None.
    Future.failed(new UnsupportedOperationException)
  }

  override def createAccessToken(authInfo: AuthInfo[OAuth2User]): Future[AccessToken] = {
    // Requires authInfo.clientId to be defined, because .get throws when it is empty; the id
    // passed is the nested user.user.id.
    oauth2Service.createAccessToken(authInfo.user.user.id, authInfo.clientId.get, authInfo.scope)
  }

  override def getStoredAccessToken(authInfo: AuthInfo[OAuth2User]): Future[Option[AccessToken]] = {
    // The same clientId precondition holds here; only NoSuchElementException becomes None, and any
    // other failure still fails the Future.
    oauth2Service.getStoredAccessToken(authInfo.user.user.id, authInfo.clientId.get, authInfo.scope) map { accessToken =>
      Some(accessToken)
    } recover {
      case _: NoSuchElementException => None
    }
  }

  override def refreshAccessToken(authInfo: AuthInfo[OAuth2User], refreshToken: String): Future[AccessToken] = {
    // Only the scope and the refresh token reach the service; the user and client held in authInfo
    // are not passed on.
    oauth2Service.refreshAccessToken(authInfo.scope, refreshToken)
  }

  override def findAuthInfoByCode(code: String): Future[Option[AuthInfo[OAuth2User]]] = {
    oauth2Service.findAuthInfoByCode(space.id, code) map { authInfo =>
      Some(authInfo)
    } recover {
      case _: NoSuchElementException => None
    }
  }

  override def findAuthInfoByRefreshToken(refreshToken: String): Future[Option[AuthInfo[OAuth2User]]] = {
    oauth2Service.findAuthInfoByRefreshToken(space.id, refreshToken) map { authInfo =>
      Some(authInfo)
    } recover {
      case _: NoSuchElementException => None
    }
  }

  override def findAccessToken(token: String): Future[Option[AccessToken]] = {
    // Unlike the auth-info lookups, this one passes no space id to the service.
    oauth2Service.findAccessToken(token) map { accessToken =>
      Some(accessToken)
    } recover {
      case _: NoSuchElementException => None
    }
  }

  override def findAuthInfoByAccessToken(accessToken: AccessToken): Future[Option[AuthInfo[OAuth2User]]] = {
    oauth2Service.findAuthInfoByAccessToken(space.id, accessToken) map { authInfo =>
      Some(authInfo)
    } recover {
      case _: NoSuchElementException => None
    }
  }

  override def validateClient(clientCredential: ClientCredential, grantType: String): Future[Boolean] = {
    oauth2Service.validateClient(clientCredential.clientId, clientCredential.clientSecret, grantType)
  }

  def findClientUser(clientCredential: ClientCredential, scope: Option[String]): Future[Option[OAuth2User]] = {
    // Client-credentials user lookup sends both client id and secret, with scope possibly None,
    // and maps a missing user to None.
    oauth2Service.findClientUser(space.id, clientCredential.clientId, clientCredential.clientSecret, scope) map { user =>
      Some(user)
    } recover {
      case _: NoSuchElementException => None
    }
  }

  override def deleteAuthCode(code: String): Future[Unit] = {
    oauth2Service.deleteAuthCode(code)
  }
}
