package backlog.domain.model.watch

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId
import backlog.support.{IOContext, InMemoryStore, Order}

import scala.concurrent.Future

case class WatchId(value: Long)

/**
 * A user's watching of an issue.
 *
 * @param alreadyRead         whether the user has seen it among his watchings since the issue last changed
 * @param resourceAlreadyRead whether the user has read the issue since it last changed
 */
case class UserWatch(
  id: WatchId,
  userId: UserId,
  projectId: ProjectId,
  issueId: IssueId,
  note: Option[String],
  created: ZonedDateTime,
  updated: ZonedDateTime,
  alreadyRead: Boolean,
  resourceAlreadyRead: Boolean)

/** Which of a user's watchings to answer: sort is issueUpdated, created or updated. */
case class UserWatchQuery(issueId: List[IssueId], resourceAlreadyRead: Option[Boolean], sort: String, order: Order, offset: Option[Int], count: Int)

object WatchValidator {
  val maxNoteLength = 1000
}

@Singleton
class UserWatchRepository {
  private val data = new InMemoryStore[WatchId, UserWatch]

  def nextId(): WatchId = WatchId(data.nextId())

  def watchingsOf(userId: UserId)(implicit io: IOContext): Future[List[UserWatch]] =
    Future(data.values.filter(_.userId == userId).sortBy(_.id.value))(io.executor)

  def store(watch: UserWatch)(implicit io: IOContext): Future[UserWatch] = Future(data.put(watch.id, watch))(io.executor)

  def remove(id: WatchId)(implicit io: IOContext): Future[Unit] = Future(data.remove(id))(io.executor).map(_ => ())(io.executor)

  /** Marks the watchings of the issue unread: the issue has changed. */
  def issueChanged(issueId: IssueId)(implicit io: IOContext): Future[Unit] =
    Future(data.values.filter(_.issueId == issueId).foreach(w => data.put(w.id, w.copy(alreadyRead = false, resourceAlreadyRead = false))))(io.executor)
}
