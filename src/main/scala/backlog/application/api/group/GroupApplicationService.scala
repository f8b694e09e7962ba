/*
 * Keeps a space's groups of users: lists, reads, adds, changes and deletes them, and every change
 * requires an administrator. Each answer is a GroupPayload built by payloadOf, which matches the
 * stored member ids against the space's active users. Before storing, membersOf checks the given
 * members and checkName checks that no other group of the space uses the name.
 */
package backlog.application.api.group

import javax.inject.{Inject, Singleton}

import backlog.application.api.{ApplicationService, Permissions}
import backlog.domain.model.UserContext
import backlog.domain.model.group._
import backlog.domain.model.space.{DateTimes, User, UserId, UserRepository}
import backlog.support.{FlagQuery, IOContextProvider, OffsetPagination}

import scala.concurrent.Future

/**
 * Members are user ids; duplicates are removed and each id must be an active user of the space.
 */
case class AddGroupCommand(name: String, members: List[UserId])

/**
 * None keeps the name or the members; a given member list replaces the old one entirely.
 */
case class UpdateGroupCommand(name: Option[String], members: Option[List[UserId]])

/** A group as answered: it holds its members that are still active. */
case class GroupPayload(group: Group, members: List[User])

/**
 * The space's groups of users, which its administrators keep.
 */
@Singleton
class GroupApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    groupRepository: GroupRepository,
    userRepository: UserRepository) extends ApplicationService {

  def allGroups(pagination: OffsetPagination)(implicit context: UserContext): Future[List[GroupPayload]] =
    // Pages the groups before building payloads, so the active users are loaded only for the
    // groups on the page, once per group.
    groupRepository.allGroups(context.space.id).flatMap(groups => Future.sequence(pagination.page(groups).map(payloadOf)))

  def groupOfId(id: GroupId)(implicit context: UserContext): Future[GroupPayload] =
    groupRepository.groupOfId(context.space.id, id).flatMap(payloadOf)

  def addGroup(command: AddGroupCommand)(implicit context: UserContext): Future[GroupPayload] =
    for {
      // The check runs inside the Future, so a non-administrator gets a failed future rather than
      // an exception thrown from the method.
      _ <- Future(Permissions.requireAdministrator())
      // No group id is excluded, since the new group has none yet.
      _ <- checkName(command.name, None)
      members <- membersOf(command.members)
      now = DateTimes.now()
      // The creating user and time also fill the updated user and time.
      group <- groupRepository.store(Group(groupRepository.nextId(), context.space.id, command.name, members, context.user, now, context.user, now))
      payload <- payloadOf(group)
    } yield payload

  def updateGroup(id: GroupId, command: UpdateGroupCommand)(implicit context: UserContext): Future[GroupPayload] =
    for {
      _ <- Future(Permissions.requireAdministrator())
      group <- groupRepository.groupOfId(context.space.id, id)
      // The name is checked only when given; the group's own id is excluded, so resending its
      // current name passes.
      _ <- command.name.fold(Future.successful(()))(checkName(_, Some(id)))
      // Members given are validated and replace the old list; without them the stored members
      // stay, even any that are no longer active.
      members <- command.members.fold(Future.successful(group.members))(membersOf)
      updated <- groupRepository.store(group.copy(name = command.name.getOrElse(group.name), members = members,
        updatedUser = context.user, updated = DateTimes.now()))
      payload <- payloadOf(updated)
    } yield payload

  def deleteGroup(id: GroupId)(implicit context: UserContext): Future[Group] =
    for {
      // Deleting also requires an administrator; the group is read first, so an unknown id fails
      // before remove.
      _ <- Future(Permissions.requireAdministrator())
      group <- groupRepository.groupOfId(context.space.id, id)
      _ <- groupRepository.remove(id)
    } yield group

  private def payloadOf(group: Group)(implicit context: UserContext): Future[GroupPayload] =
    // Members no longer among the active users are left out of the answer, in stored order; the
    // stored group keeps them.
    userRepository.allUsers(context.space.id, FlagQuery.True).map(users => GroupPayload(group, group.members.flatMap(id => users.find(_.id == id))))

  /** The members given, each an active user of the space. */
  private def membersOf(ids: List[UserId])(implicit context: UserContext): Future[List[UserId]] =
    userRepository.allUsers(context.space.id, FlagQuery.True).map { users =>
      // Duplicates are removed first, keeping the first occurrence; any unknown or inactive id
      // fails the whole command.
      ids.distinct.map(id => users.find(_.id == id).getOrElse(throw new IllegalArgumentException(s"No such user. (${id.value})")).id)
    }

  private def checkName(name: String, of: Option[GroupId])(implicit context: UserContext): Future[Unit] =
    groupRepository.allGroups(context.space.id).map { groups =>
      // Names are compared exactly, so two names that differ only in case can both be used.
      if (groups.exists(g => g.name == name && !of.contains(g.id))) throw new IllegalArgumentException(s"The group name is already used. ($name)")
    }
}
