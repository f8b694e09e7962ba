package backlog.domain.model.notification

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.issue.CommentId
import backlog.domain.model.project.Project
import backlog.domain.model.space.{User, UserId}
import backlog.support.{IOContext, InMemoryStore}
import play.api.libs.json.JsObject

import scala.concurrent.Future

case class NotificationId(value: Long)

/** Why a user is notified. */
sealed abstract class NotificationReason(val id: Int)

object NotificationReason {
  case object IssueCreated extends NotificationReason(1)
  case object IssueUpdated extends NotificationReason(2)
  case object IssueCommented extends NotificationReason(3)
  case object CommentNotified extends NotificationReason(4)
  case object PullRequestCreated extends NotificationReason(5)
  case object PullRequestUpdated extends NotificationReason(6)
  case object PullRequestCommented extends NotificationReason(7)
}

/**
 * A notice to a user of a change that someone asked him to know of.
 *
 * @param comment             the issue's comment that it tells of, if any
 * @param content             what it tells of, as JSON: the issue, the comment, the pull request, ...
 * @param alreadyRead         whether the user has seen it among his notifications
 * @param resourceAlreadyRead whether the user has read what it tells of
 */
case class Notification(
  id: NotificationId,
  user: User,
  reason: NotificationReason,
  project: Project,
  comment: Option[CommentId],
  content: JsObject,
  sender: User,
  created: ZonedDateTime,
  alreadyRead: Boolean,
  resourceAlreadyRead: Boolean)

@Singleton
class NotificationRepository {
  private val data = new InMemoryStore[NotificationId, Notification]

  def nextId(): NotificationId = NotificationId(data.nextId())

  def notificationsOf(userId: UserId)(implicit io: IOContext): Future[List[Notification]] =
    Future(data.values.filter(_.user.id == userId).sortBy(_.id.value))(io.executor)

  def notificationsOfComment(commentId: CommentId)(implicit io: IOContext): Future[List[Notification]] =
    Future(data.values.filter(_.comment.contains(commentId)).sortBy(_.id.value))(io.executor)

  def store(notification: Notification)(implicit io: IOContext): Future[Notification] = Future(data.put(notification.id, notification))(io.executor)
}

/**
 * The mail sender: an SMTP server that the settings name.
 */
trait MailService {
  /** Sends the mail to the address; a mail that can't be sent is logged, never failing the caller. */
  def send(to: String, subject: String, text: String): Unit
}
