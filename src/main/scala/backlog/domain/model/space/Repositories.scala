/*
 * Holds the in-memory repositories for spaces, space notifications, users, user settings and API
 * keys, a generic store of recently viewed items, and the interfaces to the account and image
 * services outside this program. User lookups and listings take a FlagQuery, which decides from
 * each user's active flag whether that user is included. Notifications are keyed by their space's
 * id and settings by their user's id.
 */
package backlog.domain.model.space

import javax.inject.Singleton

import backlog.support.{FlagQuery, IOContext, InMemoryStore}

import scala.concurrent.Future

@Singleton
class SpaceRepository {
  private val data = new InMemoryStore[SpaceId, Space]

  def nextId(): SpaceId = SpaceId(data.nextId())

  def spaceOfId(id: SpaceId)(implicit io: IOContext): Future[Space] = data.find(id, "space")

  /**
   * There is no index by key, so each call scans every space and fails the Future if none has the
   * key.
   */
  def spaceOfKey(spaceKey: String)(implicit io: IOContext): Future[Space] = Future {
    data.values.find(_.spaceKey == spaceKey).getOrElse(throw new NoSuchElementException(s"No such space. ($spaceKey)"))
  }(io.executor)

  def store(space: Space)(implicit io: IOContext): Future[Space] = Future(data.put(space.id, space))(io.executor)
}

@Singleton
class SpaceNotificationRepository {
  private val data = new InMemoryStore[SpaceId, SpaceNotification]

  /**
   * Keyed by the space's id, as store writes each notification under notification.spaceId.
   */
  def notificationOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[SpaceNotification] = data.find(spaceId, "notification")

  def store(notification: SpaceNotification)(implicit io: IOContext): Future[SpaceNotification] =
    Future(data.put(notification.spaceId, notification))(io.executor)
}

@Singleton
class UserRepository {
  private val data = new InMemoryStore[UserId, User]

  def nextId(): UserId = UserId(data.nextId())

  def userOfId(id: UserId, flag: FlagQuery)(implicit io: IOContext): Future[User] = Future {
    // A user rejected by the flag fails the same way as a missing one. For example, a removed user
    // is not found with a flag that does not accept inactive users.
    data.get(id).filter(u => flag.accepts(u.active)).getOrElse(throw new NoSuchElementException(s"No such user. (${id.value})"))
  }(io.executor)

  /**
   * Matches the login name within one space only, so the same name in another space is not found.
   * A miss gives None rather than a failure.
   */
  def userOfUserId(spaceId: SpaceId, userId: String)(implicit io: IOContext): Future[Option[User]] =
    Future(data.values.find(u => u.spaceId == spaceId && u.userId == userId))(io.executor)

  def allUsers(spaceId: SpaceId, flag: FlagQuery)(implicit io: IOContext): Future[List[User]] =
    // Keeps the space's users that the flag accepts, in ascending id order.
    Future(data.values.filter(u => u.spaceId == spaceId && flag.accepts(u.active)).sortBy(_.id.value))(io.executor)

  def store(user: User)(implicit io: IOContext): Future[User] = Future(data.put(user.id, user))(io.executor)
}

@Singleton
class UserSettingRepository {
  private val data = new InMemoryStore[UserId, UserSetting]

  def userSettingOfUserId(userId: UserId)(implicit io: IOContext): Future[UserSetting] = data.find(userId, "user setting")

  def store(setting: UserSetting)(implicit io: IOContext): Future[UserSetting] = Future(data.put(setting.userId, setting))(io.executor)
}

@Singleton
class ApiKeyRepository {
  private val data = new InMemoryStore[ApiKeyId, ApiKey]

  def apiKeyOfId(id: ApiKeyId)(implicit io: IOContext): Future[ApiKey] = data.find(id, "api key")

  def store(apiKey: ApiKey)(implicit io: IOContext): Future[ApiKey] = Future(data.put(apiKey.id, apiKey))(io.executor)
}

/**
 * What users viewed of one kind of resource: a user's latest view of each, by the user and the
 * resource's key.
 */
abstract class RecentlyViewedRepository[K, V](key: V => (UserId, K), updated: V => java.time.ZonedDateTime) {
  /**
   * Views are keyed by the user and the resource's key, which store takes from each view through
   * the key function.
   */
  private val data = new InMemoryStore[(UserId, K), V]

  /** The user's views, newest first. */
  def viewsOf(userId: UserId)(implicit io: IOContext): Future[List[V]] =
    // Negated epoch millis sort newest first, so a view at 12:00 comes before one at 11:00.
    Future(data.values.filter(key(_)._1 == userId).sortBy(-updated(_).toInstant.toEpochMilli))(io.executor)

  def store(view: V)(implicit io: IOContext): Future[V] = Future(data.put(key(view), view))(io.executor)
}

/**
 * The account sign-in service that keeps users' passwords; it lies outside this program.
 */
trait AccountService {
  def register(spaceId: SpaceId, userId: String, password: String): Future[Unit]

  def changePassword(spaceId: SpaceId, userId: String, password: String): Future[Unit]

  def authenticate(spaceId: SpaceId, userId: String, password: String): Future[Boolean]
}

/**
 * The store of space logos and user icons, by file name; it lies outside this program.
 */
trait ImageStorage {
  def imageOf(name: String): Option[java.net.URL]
}

/**
 * Reads blank.png from the classpath root; Class.getResource gives null if that file is not
 * packaged.
 */
object ImageStorage {
  /** The blank image answered for an image that was never stored. */
  val placeholder: java.net.URL = getClass.getResource("/blank.png")
}
