package backlog.application.api.auth

import backlog.application.api.ApplicationService
import java.net.InetAddress
import java.nio.charset.StandardCharsets
import java.util.Base64
import javax.inject.{Inject, Singleton}

import backlog.domain.model.space._
import backlog.support.{FlagQuery, IOContextProvider}

import scala.concurrent.Future

@Singleton
class AuthenticateApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    spaceRepository: SpaceRepository,
    userRepository: UserRepository,
    apiKeyRepository: ApiKeyRepository,
    accountService: AccountService) extends ApplicationService {

  /** The active user of the space who owns the key. */
  def findUserByApiKey(spaceId: SpaceId, apiKeyId: ApiKeyId): Future[User] =
    for {
      apiKey <- apiKeyRepository.apiKeyOfId(apiKeyId)
      user <- userRepository.userOfId(apiKey.userId, FlagQuery.True)
    } yield inSpace(spaceId, user)

  /** The active user of the space named by a "Basic" Authorization header, if his password matches. */
  def authBasic(spaceId: SpaceId, authorization: String): Future[User] =
    for {
      (userId, password) <- Future {
        new String(Base64.getDecoder.decode(authorization.replaceFirst("(?i)^basic\\s+", "").trim), StandardCharsets.UTF_8).span(_ != ':')
      }
      user <- userRepository.userOfUserId(spaceId, userId)
      active = user.filter(_.active).getOrElse(throw new NoSuchElementException(s"No such user. ($userId)"))
      authenticated <- accountService.authenticate(spaceId, userId, password.drop(1))
    } yield if (authenticated) active else throw new IllegalArgumentException("Wrong password.")

  /** Whether one of the client's addresses is allowed into the space; a space that lists none allows all. */
  def validateRemoteAddress(spaceId: SpaceId, remoteIps: Seq[InetAddress]): Future[Boolean] =
    spaceRepository.spaceOfId(spaceId).map { space =>
      space.allowedAddresses.isEmpty || remoteIps.exists(ip => space.allowedAddresses.exists(allows(_, ip)))
    }

  /** An entry is an address, or an address and a prefix length such as 127.0.0.0/8. */
  private def allows(entry: String, ip: InetAddress): Boolean = entry.split('/') match {
    case Array(address, bits) =>
      val (a, b) = (InetAddress.getByName(address).getAddress, ip.getAddress)
      a.length == b.length && (0 until bits.toInt).forall(i => ((a(i / 8) ^ b(i / 8)) & (0x80 >> (i % 8))) == 0)
    case _ => InetAddress.getByName(entry) == ip
  }

  private def inSpace(spaceId: SpaceId, user: User): User =
    if (user.spaceId == spaceId) user else throw new NoSuchElementException(s"No such user. (${user.userId})")
}
