/*
 * Reads and administers the users of the request's space. userOfId is the gate that most reads and
 * writes pass through. It fetches a user by id and reports a user of another space as not found.
 * Writes need a space administrator, checked first in each chain. addUser stores the user, then
 * his settings, then his account, each step starting only after the one before has succeeded.
 */
package backlog.application.api.space

import backlog.application.api.ApplicationService
import javax.inject.{Inject, Singleton}

import backlog.application.api.Permissions
import backlog.domain.model.UserContext
import backlog.domain.model.space._
import backlog.support.{FlagQuery, IOContextProvider, ImageResource, LocalImageResource}

import scala.concurrent.Future

case class AddUserCommand(userId: String, password: String, name: String, mailAddress: String, roleType: RoleType)

/**
 * Each None keeps the user's current value.
 */
case class UpdateUserCommand(password: Option[String], name: Option[String], mailAddress: Option[String], roleType: Option[RoleType])

@Singleton
class UserApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    userRepository: UserRepository,
    userSettingRepository: UserSettingRepository,
    accountService: AccountService,
    imageStorage: ImageStorage) extends ApplicationService {

  /** A user of the request's space; active Some(true) takes only users not removed. */
  def userOfId(id: UserId, active: Option[Boolean])(implicit context: UserContext): Future[User] =
    userRepository.userOfId(id, FlagQuery(active)).map { user =>
      // A user of another space fails the same way as a missing one.
      if (user.spaceId != context.space.id) throw new NoSuchElementException(s"No such user. (${id.value})")
      user
    }

  def allUsers(active: Option[Boolean])(implicit context: UserContext): Future[List[User]] =
    userRepository.allUsers(context.space.id, FlagQuery(active))

  /** The user's icon, or the blank placeholder when none was stored. */
  def icon(id: UserId)(implicit context: UserContext): Future[ImageResource] =
    // Passing None lets removed users' icons still be served.
    userOfId(id, None).map { user =>
      // The name comes from the numeric id: id 42 gives "user-42.png".
      val name = s"user-${user.id.value}.png"
      LocalImageResource(name, imageStorage.imageOf(name).getOrElse(ImageStorage.placeholder))
    }

  def addUser(command: AddUserCommand)(implicit context: UserContext): Future[User] =
    for {
      _ <- Future(Permissions.requireAdministrator())
      taken <- userRepository.userOfUserId(context.space.id, command.userId)
      // A userId already taken in the space is rejected before anything is stored.
      _ = if (taken.isDefined) throw new IllegalArgumentException(s"The userId is already used. (${command.userId})")
      user <- userRepository.store(User(userRepository.nextId(), context.space.id, command.userId, command.name,
        command.roleType, None, command.mailAddress, active = true))
      // The settings and the account are only created once the user has been stored, since both
      // take his id or userId from the stored user.
      _ <- userSettingRepository.store(UserSetting(user.id, DateTimes.now()))
      _ <- accountService.register(context.space.id, user.userId, command.password)
    } yield user

  def updateUser(id: UserId, command: UpdateUserCommand)(implicit context: UserContext): Future[User] =
    for {
      _ <- Future(Permissions.requireAdministrator())
      // Some(true) makes a removed user unchangeable, and such a user fails as not found.
      user <- userOfId(id, Some(true))
      // With no password given, the step completes at once. Otherwise the password changes before
      // the other fields are stored.
      _ <- command.password.fold(Future.successful(()))(accountService.changePassword(context.space.id, user.userId, _))
      updated <- userRepository.store(user.copy(
        name = command.name.getOrElse(user.name),
        mailAddress = command.mailAddress.getOrElse(user.mailAddress),
        roleType = command.roleType.getOrElse(user.roleType)))
    } yield updated

  /** Marks the user removed; what refers to him keeps him. */
  def deleteUser(id: UserId)(implicit context: UserContext): Future[User] =
    for {
      _ <- Future(Permissions.requireAdministrator())
      // Some(true) means a second delete of the same user fails as not found.
      user <- userOfId(id, Some(true))
      deleted <- userRepository.store(user.copy(active = false))
    } yield deleted

  def profileOfUser(id: UserId)(implicit context: UserContext): Future[UserProfile] =
    for {
      // None keeps the profiles of removed users readable.
      user <- userOfId(id, None)
      setting <- userSettingRepository.userSettingOfUserId(user.id)
    } yield UserProfile(user, setting)
}
