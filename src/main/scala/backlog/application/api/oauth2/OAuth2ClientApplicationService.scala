/*
 * Lets a space administrator, identified by API key, register, update and disable OAuth2 clients.
 * Each call first resolves the key to an administrator. Clients are then confined to that
 * administrator's space, and a new client records that administrator as its owner.
 */
package backlog.application.api.oauth2

import backlog.application.api.ApplicationService
import java.time.ZonedDateTime
import javax.inject.{Inject, Singleton}

import backlog.domain.model.error.UnauthorizedOperationException
import backlog.domain.model.oatuth2._
import backlog.domain.model.space.{ApiKeyId, ApiKeyRepository, User, UserRepository}
import backlog.support.{FlagQuery, IOContextProvider}

import scala.concurrent.Future

/**
 * Field values for both adding and updating a client. On update, clientId selects the client
 * rather than changing it.
 */
case class AddOAuth2ClientCommand(
  clientId: String,
  clientType: OAuth2ClientType,
  clientSecret: String,
  grantType: String,
  redirectUri: String,
  defaultLang: String,
  iconUrl: String,
  disabled: Boolean,
  descriptions: List[OAuth2ClientDescription],
  created: ZonedDateTime,
  updated: ZonedDateTime)

/**
 * Registers OAuth2 clients for a space, on the API key of one of its administrators, who becomes
 * the user of the client's own (client_credentials) tokens.
 */
@Singleton
class OAuth2ClientApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    apiKeyRepository: ApiKeyRepository,
    userRepository: UserRepository,
    clientRepository: OAuth2ClientRepository) extends ApplicationService {

  def addClient(command: AddOAuth2ClientCommand, apiKey: String): Future[OAuth2Client] =
    for {
      admin <- administratorOf(apiKey)
      // Only NoSuchElementException counts as absent. Any other lookup failure fails the call.
      exists <- clientRepository.clientOfId(OAuth2ClientId(command.clientId)).map(_ => true).recover { case _: NoSuchElementException => false }
      // A duplicate id fails with IllegalArgumentException before anything is stored.
      _ = if (exists) throw new IllegalArgumentException(s"The client is already registered. (${command.clientId})")
      // The space and owner come from the administrator, not from the command.
      client <- clientRepository.store(OAuth2Client(OAuth2ClientId(command.clientId), command.clientType, command.clientSecret,
        command.grantType, command.redirectUri, command.defaultLang, command.iconUrl, command.disabled, command.descriptions,
        admin.spaceId, admin.id, command.created, command.updated))
    } yield client

  def updateClient(command: AddOAuth2ClientCommand, apiKey: String): Future[OAuth2Client] =
    for {
      client <- clientOfAdministrator(OAuth2ClientId(command.clientId), apiKey)
      // The id, space and owner are kept. Every other field, created included, is replaced with
      // the command's value.
      updated <- clientRepository.store(client.copy(clientType = command.clientType, clientSecret = command.clientSecret,
        grantType = command.grantType, redirectUri = command.redirectUri, defaultLang = command.defaultLang, iconUrl = command.iconUrl,
        disabled = command.disabled, descriptions = command.descriptions, created = command.created, updated = command.updated))
    } yield updated

  /** The client stays, refused from now on. */
  def disableClient(clientId: OAuth2ClientId, apiKey: String): Future[OAuth2Client] =
    clientOfAdministrator(clientId, apiKey).flatMap(client => clientRepository.store(client.copy(disabled = true)))

  private def clientOfAdministrator(clientId: OAuth2ClientId, apiKey: String): Future[OAuth2Client] =
    for {
      admin <- administratorOf(apiKey)
      client <- clientRepository.clientOfId(clientId)
      // A client of another space fails the same way as a missing one.
      _ = if (client.spaceId != admin.spaceId) throw new NoSuchElementException(s"No such client. (${clientId.value})")
    } yield client

  private def administratorOf(apiKey: String): Future[User] =
    for {
      key <- apiKeyRepository.apiKeyOfId(ApiKeyId(apiKey))
      user <- userRepository.userOfId(key.userId, FlagQuery.True)
      // The key's user must be found with FlagQuery.True and must be an administrator; otherwise
      // UnauthorizedOperationException is thrown.
      _ = if (!user.isAdmin) throw new UnauthorizedOperationException("Only administrators can register clients.")
    } yield user
}
