/*
 * Defines groups of a space's users and keeps them in memory, each read and write running as a
 * Future on the IOContext's executor. A caller takes an id from nextId before building a Group,
 * then stores it under that id. A lookup answers only for the space asked for, so a group of
 * another space fails with the same NoSuchElementException as an absent one.
 */
package backlog.domain.model.group

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.space.{SpaceId, User, UserId}
import backlog.support.{IOContext, InMemoryStore}

import scala.concurrent.Future

case class GroupId(value: Long)

/**
 * A named set of the space's users; its name is unique in the space.
 */
case class Group(
  id: GroupId,
  spaceId: SpaceId,
  name: String,
  members: List[UserId],
  createdUser: User,
  created: ZonedDateTime,
  updatedUser: User,
  updated: ZonedDateTime)

object GroupValidator {
  val minNameLength = 1
  val maxNameLength = 255
}

@Singleton
class GroupRepository {
  private val data = new InMemoryStore[GroupId, Group]

  def nextId(): GroupId = GroupId(data.nextId())

  def groupOfId(spaceId: SpaceId, id: GroupId)(implicit io: IOContext): Future[Group] = Future {
    data.get(id).filter(_.spaceId == spaceId).getOrElse(throw new NoSuchElementException(s"No such group. (${id.value})"))
  }(io.executor)

  def allGroups(spaceId: SpaceId)(implicit io: IOContext): Future[List[Group]] =
    Future(data.values.filter(_.spaceId == spaceId).sortBy(_.id.value))(io.executor)

  def store(group: Group)(implicit io: IOContext): Future[Group] = Future(data.put(group.id, group))(io.executor)

  /**
   * The removed value is dropped, so callers learn only that the removal finished.
   */
  def remove(id: GroupId)(implicit io: IOContext): Future[Unit] = Future(data.remove(id))(io.executor).map(_ => ())(io.executor)
}
