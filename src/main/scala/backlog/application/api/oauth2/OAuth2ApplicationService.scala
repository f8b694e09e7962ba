/*
 * Backs an OAuth2 provider with the client, authorization-code and access-token repositories,
 * turning stored tokens into the provider library's AccessToken and AuthInfo. Auth-info lookups
 * resolve a code or token to its user and client through oauth2User, which requires the client to
 * be enabled. A disabled client or a space mismatch surfaces as NoSuchElementException, whereas
 * validateClient answers false instead of failing. A refresh token is used up when
 * refreshAccessToken swaps it for a new token.
 */
package backlog.application.api.oauth2

import backlog.application.api.ApplicationService
import java.util.{Date, UUID}
import javax.inject.{Inject, Singleton}

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.oatuth2._
import backlog.domain.model.space.{SpaceId, User, UserId, UserRepository}
import backlog.support.{FlagQuery, IOContextProvider}
import scalaoauth2.provider.{AccessToken, AuthInfo}

import scala.concurrent.Future

/** The user a token acts for, and the client it was issued to. */
case class OAuth2User(user: User, client: Option[OAuth2Client])

/**
 * The provider's data: clients, codes and tokens, on the in-memory stores.
 */
@Singleton
class OAuth2ApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    configuration: BacklogConfiguration,
    userRepository: UserRepository,
    clientRepository: OAuth2ClientRepository,
    tokenRepository: OAuth2AccessTokenRepository,
    codeRepository: OAuth2AuthCodeRepository) extends ApplicationService {

  def createAccessToken(userId: UserId, clientId: String, scope: Option[String]): Future[AccessToken] =
    // The token and its refresh token are both random UUID strings. The lifetime comes from
    // configuration, and the creation time is now.
    tokenRepository.store(OAuth2AccessToken(UUID.randomUUID().toString, Some(UUID.randomUUID().toString), userId, clientId, scope,
      Some(configuration.oauth2AccessTokenLifeSeconds), new Date())).map(toAccessToken)

  def getStoredAccessToken(userId: UserId, clientId: String, scope: Option[String]): Future[AccessToken] =
    tokenRepository.latestTokenOf(userId, clientId, scope).map(toAccessToken)

  /** A new token for the user and client of the refresh token, which is used up. */
  def refreshAccessToken(scope: Option[String], refreshToken: String): Future[AccessToken] =
    for {
      // The old token is removed only once it is found, and before the new one is stored. The new
      // token takes the scope passed in, not the old token's scope.
      old <- tokenRepository.tokenOfRefreshToken(refreshToken)
      _ <- tokenRepository.remove(old.token)
      token <- createAccessToken(old.userId, old.clientId, scope)
    } yield token

  def findAuthInfoByCode(spaceId: SpaceId, code: String): Future[AuthInfo[OAuth2User]] =
    for {
      authCode <- codeRepository.codeOf(code)
      // A code from another space fails the same way as an unknown code.
      _ = if (authCode.spaceId != spaceId) throw new NoSuchElementException("No such authorization code.")
      // Fails if the client is disabled or if the user is not found with FlagQuery.True.
      user <- oauth2User(authCode.userId, authCode.clientId)
    } yield AuthInfo(user, Some(authCode.clientId), authCode.scope, authCode.redirectUri)

  def findAuthInfoByRefreshToken(spaceId: SpaceId, refreshToken: String): Future[AuthInfo[OAuth2User]] =
    tokenRepository.tokenOfRefreshToken(refreshToken).flatMap(authInfoOf).map { authInfo =>
      // The space is checked against the token's user, after the lookup. A mismatch fails the same
      // way as an unknown refresh token.
      if (authInfo.user.user.spaceId != spaceId) throw new NoSuchElementException("No such refresh token.")
      authInfo
    }

  def findAccessToken(token: String): Future[AccessToken] = tokenRepository.tokenOf(token).map(toAccessToken)

  /** The token's user and client, whatever space they are in; a disabled client's tokens have none. */
  def findAuthInfoByAccessToken(spaceId: SpaceId, accessToken: AccessToken): Future[AuthInfo[OAuth2User]] =
    tokenRepository.tokenOf(accessToken.token).flatMap(authInfoOf)

  def validateClient(clientId: String, clientSecret: Option[String], grantType: String): Future[Boolean] =
    clientRepository.clientOfId(OAuth2ClientId(clientId)).map { client =>
      // A missing secret skips the secret check, so (id, None, grant) passes for an enabled client
      // that allows that grant. An unknown client answers false rather than failing.
      !client.disabled && clientSecret.forall(_ == client.clientSecret) && client.allows(grantType)
    }.recover { case _: NoSuchElementException => false }

  /** The user who registered the client, for a client acting on its own behalf. */
  def findClientUser(spaceId: SpaceId, clientId: String, clientSecret: Option[String], scope: Option[String]): Future[OAuth2User] =
    for {
      client <- enabledClient(clientId)
      // Unlike validateClient, the secret is required here: None fails, and so does a client of
      // another space.
      _ = if (client.spaceId != spaceId || !clientSecret.contains(client.clientSecret)) throw new NoSuchElementException("No such client.")
      user <- userRepository.userOfId(client.ownerId, FlagQuery.True)
    } yield OAuth2User(user, Some(client))

  def deleteAuthCode(code: String): Future[Unit] = codeRepository.remove(code)

  private def authInfoOf(token: OAuth2AccessToken): Future[AuthInfo[OAuth2User]] =
    // Tokens carry no redirect URI, so none is set.
    oauth2User(token.userId, token.clientId).map(AuthInfo(_, Some(token.clientId), token.scope, None))

  private def oauth2User(userId: UserId, clientId: String): Future[OAuth2User] =
    for {
      client <- enabledClient(clientId)
      user <- userRepository.userOfId(userId, FlagQuery.True)
    } yield OAuth2User(user, Some(client))

  private def enabledClient(clientId: String): Future[OAuth2Client] =
    clientRepository.clientOfId(OAuth2ClientId(clientId)).map { client =>
      // Every caller going through here sees a disabled client as not found.
      if (client.disabled) throw new NoSuchElementException(s"The client is disabled. ($clientId)")
      client
    }

  private def toAccessToken(token: OAuth2AccessToken): AccessToken =
    AccessToken(token.token, token.refreshToken, token.scope, token.lifeSeconds, token.createdAt)
}
