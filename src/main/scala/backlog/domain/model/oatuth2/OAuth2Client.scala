/*
 * Models the OAuth2 records of a space: registered clients with their type and allowed grants,
 * issued access tokens with optional refresh tokens, and authorization codes, each with its own
 * in-memory repository. Clients are found by client id; tokens by token, by refresh token, or as
 * the newest token for a user, client and scope; codes by code. Each repository stores a record
 * under one of its own fields, so it is reached again through that same field. Scans and writes
 * run as Futures on the executor of the implicit IOContext.
 */
package backlog.domain.model.oatuth2

import java.time.ZonedDateTime
import java.util.Date
import javax.inject.Singleton

import backlog.domain.model.space.{SpaceId, UserId}
import backlog.support.{IOContext, InMemoryStore}

import scala.concurrent.Future

case class OAuth2ClientId(value: String)

sealed abstract class OAuth2ClientType(val value: Int)

object OAuth2ClientType {
  /** A client that keeps its secret on its own server. */
  case object ConfidentialClient extends OAuth2ClientType(1)
  /** A client that runs on the user's device and cannot keep a secret. */
  case object PublicClient extends OAuth2ClientType(2)

  /**
   * Maps a stored number back to its type by searching both objects, so any number other than 1 or
   * 2 gives None: of(2) is Some(PublicClient) and of(3) is None.
   */
  def of(value: Int): Option[OAuth2ClientType] = List(ConfidentialClient, PublicClient).find(_.value == value)
}

case class OAuth2ClientDescription(
  id: Option[Long],
  clientId: String,
  lang: String,
  name: String,
  description: String,
  siteUri: String,
  created: ZonedDateTime,
  updated: ZonedDateTime)

/**
 * @param grantType the grant types the client may use, separated by commas or spaces
 * @param ownerId   the user who registered the client: the user of its client_credentials grant
 */
case class OAuth2Client(
  clientId: OAuth2ClientId,
  clientType: OAuth2ClientType,
  clientSecret: String,
  grantType: String,
  redirectUri: String,
  defaultLang: String,
  iconUrl: String,
  disabled: Boolean,
  descriptions: List[OAuth2ClientDescription],
  spaceId: SpaceId,
  ownerId: UserId,
  created: ZonedDateTime,
  updated: ZonedDateTime) {

  /**
   * Splits the list on runs of commas and spaces and matches whole names only. With grantType
   * "authorization_code, refresh_token", allows("refresh_token") is true and allows("refresh") is
   * false.
   */
  def allows(grant: String): Boolean = grantType.split("[, ]+").contains(grant)
}

case class OAuth2AccessToken(
  token: String,
  refreshToken: Option[String],
  userId: UserId,
  clientId: String,
  scope: Option[String],
  lifeSeconds: Option[Long],
  createdAt: Date)

/** A code that the consent step hands to a client, to be exchanged once for a token. */
case class OAuth2AuthCode(
  code: String,
  spaceId: SpaceId,
  userId: UserId,
  clientId: String,
  scope: Option[String],
  redirectUri: Option[String])

@Singleton
class OAuth2ClientRepository {
  /**
   * Clients are keyed by their own clientId, because store writes each one under client.clientId.
   */
  private val data = new InMemoryStore[OAuth2ClientId, OAuth2Client]

  def clientOfId(id: OAuth2ClientId)(implicit io: IOContext): Future[OAuth2Client] = data.find(id, "client")

  def store(client: OAuth2Client)(implicit io: IOContext): Future[OAuth2Client] = Future(data.put(client.clientId, client))(io.executor)
}

@Singleton
class OAuth2AccessTokenRepository {
  private val data = new InMemoryStore[String, OAuth2AccessToken]

  def tokenOf(token: String)(implicit io: IOContext): Future[OAuth2AccessToken] = data.find(token, "access token")

  /**
   * No index by refresh token exists, so this scans every stored token for one whose refreshToken
   * is Some of the given string. Tokens without a refresh token never match, and a miss fails the
   * Future with NoSuchElementException.
   */
  def tokenOfRefreshToken(refreshToken: String)(implicit io: IOContext): Future[OAuth2AccessToken] = Future {
    data.values.find(_.refreshToken.contains(refreshToken)).getOrElse(throw new NoSuchElementException("No such refresh token."))
  }(io.executor)

  /**
   * All three of user, client and scope must match; a scope of None matches only tokens stored
   * with None. Sorting by the negated creation millis puts the newest first, so tokens created at
   * 1000 and 2000 ms come out as 2000, 1000. With no match the Future fails.
   */
  def latestTokenOf(userId: UserId, clientId: String, scope: Option[String])(implicit io: IOContext): Future[OAuth2AccessToken] = Future {
    data.values.filter(t => t.userId == userId && t.clientId == clientId && t.scope == scope)
      .sortBy(-_.createdAt.getTime).headOption.getOrElse(throw new NoSuchElementException("No stored access token."))
  }(io.executor)

  def store(token: OAuth2AccessToken)(implicit io: IOContext): Future[OAuth2AccessToken] = Future(data.put(token.token, token))(io.executor)

  /**
   * The removal's result is mapped to Unit, so callers learn only whether it completed or failed.
   */
  def remove(token: String)(implicit io: IOContext): Future[Unit] = Future(data.remove(token))(io.executor).map(_ => ())(io.executor)
}

@Singleton
class OAuth2AuthCodeRepository {
  private val data = new InMemoryStore[String, OAuth2AuthCode]

  def codeOf(code: String)(implicit io: IOContext): Future[OAuth2AuthCode] = data.find(code, "authorization code")

  def store(code: OAuth2AuthCode)(implicit io: IOContext): Future[OAuth2AuthCode] = Future(data.put(code.code, code))(io.executor)

  /**
   * codeOf leaves a code in the store; this call is what takes it out.
   */
  def remove(code: String)(implicit io: IOContext): Future[Unit] = Future(data.remove(code))(io.executor).map(_ => ())(io.executor)
}
