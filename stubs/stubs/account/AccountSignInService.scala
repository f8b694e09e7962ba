/*
 * Stand-in for the account sign-in service, which lies outside this program: it keeps the
 * password given when a user is added (as a salted hash, in memory) and checks sign-ins against it.
 */
package stubs.account

import java.security.{MessageDigest, SecureRandom}
import java.util.concurrent.ConcurrentHashMap

import backlog.domain.model.space.{AccountService, SpaceId}

import scala.concurrent.Future

class AccountSignInService extends AccountService {
  private val passwords = new ConcurrentHashMap[(SpaceId, String), (Array[Byte], Array[Byte])]()
  private val random = new SecureRandom()

  def register(spaceId: SpaceId, userId: String, password: String): Future[Unit] =
    changePassword(spaceId, userId, password)

  def changePassword(spaceId: SpaceId, userId: String, password: String): Future[Unit] = Future.successful {
    val salt = new Array[Byte](16)
    random.nextBytes(salt)
    passwords.put((spaceId, userId), (salt, hash(salt, password)))
  }

  def authenticate(spaceId: SpaceId, userId: String, password: String): Future[Boolean] = Future.successful {
    Option(passwords.get((spaceId, userId))).exists { case (salt, stored) => MessageDigest.isEqual(stored, hash(salt, password)) }
  }

  private def hash(salt: Array[Byte], password: String): Array[Byte] = {
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update(salt)
    digest.digest(password.getBytes("UTF-8"))
  }
}
