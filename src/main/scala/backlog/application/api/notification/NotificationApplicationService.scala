/*
 * Keeps per-user notifications of project changes and their read flags in the repository. notify
 * stores one notification for each distinct user, with the context's user as author, and mails
 * that user once its notification is stored. markAsRead and markResourceAsRead later flip the read
 * flags. Every query reads only the context user's own notifications.
 */
package backlog.application.api.notification

import javax.inject.{Inject, Singleton}

import backlog.application.api.ApplicationService
import backlog.application.api.space.UserApplicationService
import backlog.domain.model.UserContext
import backlog.domain.model.issue.CommentId
import backlog.domain.model.notification._
import backlog.domain.model.project.Project
import backlog.domain.model.space.{DateTimes, UserId}
import backlog.support.{IOContextProvider, PaginationQuery}
import play.api.libs.json.JsObject

import scala.concurrent.Future

/**
 * The users' notifications: made where a change names users to notify, each mailed to its user.
 */
@Singleton
class NotificationApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    notificationRepository: NotificationRepository,
    userApplicationService: UserApplicationService,
    mailService: MailService) extends ApplicationService {

  /**
   * Notifies each of the users, active users of the space, of a change in the project, and mails
   * them the subject with the address of what changed.
   */
  def notify(project: Project, userIds: List[UserId], reason: NotificationReason, content: JsObject, comment: Option[CommentId], subject: String,
      url: String)(implicit context: UserContext): Future[List[Notification]] =
    // Duplicate ids are dropped first, so a user listed twice gets one notification and one mail.
    // Every lookup must succeed before anything is stored.
    Future.traverse(userIds.distinct) { id =>
      // A lookup failing with NoSuchElementException becomes IllegalArgumentException with the
      // same message, which fails the whole call.
      userApplicationService.userOfId(id, Some(true)).recover { case e: NoSuchElementException => throw new IllegalArgumentException(e.getMessage) }
    }.flatMap(users => Future.traverse(users) { user =>
      notificationRepository.store(Notification(notificationRepository.nextId(), user, reason, project, comment, content, context.user,
        DateTimes.now(), alreadyRead = false, resourceAlreadyRead = false)).map { notification =>
        // Mail goes out only after this user's notification is stored. The subject is prefixed
        // with the project key in brackets, e.g. "[PRJ] Issue updated".
        mailService.send(user.mailAddress, s"[${project.projectKey}] $subject", s"${context.user.name}: $subject\n$url")
        notification
      }
    })

  def allNotifications(query: PaginationQuery)(implicit context: UserContext): Future[List[Notification]] =
    // Pages the user's notifications, using each notification's id value as the paging key.
    notificationRepository.notificationsOf(context.user.id).map(query.page(_)(_.id.value))

  def countNotification(alreadyRead: Option[Boolean], resourceAlreadyRead: Option[Boolean])(implicit context: UserContext): Future[Int] =
    // None leaves a flag unchecked, so (Some(false), None) counts every unread notification
    // whatever its resource flag, and (None, None) counts all of them.
    notificationRepository.notificationsOf(context.user.id).map(_.count(n =>
      alreadyRead.forall(_ == n.alreadyRead) && resourceAlreadyRead.forall(_ == n.resourceAlreadyRead)))

  /** Marks all the user's notifications seen, and answers how many are left unseen. */
  def markAsRead()(implicit context: UserContext): Future[Int] =
    for {
      notifications <- notificationRepository.notificationsOf(context.user.id)
      // Only unread notifications are rewritten, each with its own store. The count below runs
      // only after all these stores have finished.
      _ <- Future.traverse(notifications.filterNot(_.alreadyRead))(n => notificationRepository.store(n.copy(alreadyRead = true)))
      unread <- countNotification(Some(false), None)
    } yield unread

  def markResourceAsRead(id: NotificationId)(implicit context: UserContext): Future[Unit] =
    for {
      notifications <- notificationRepository.notificationsOf(context.user.id)
      // The id is looked up among the context user's own notifications, so another user's id fails
      // with NoSuchElementException just as an unknown id does.
      notification = notifications.find(_.id == id).getOrElse(throw new NoSuchElementException(s"No such notification. (${id.value})"))
      _ <- notificationRepository.store(notification.copy(resourceAlreadyRead = true))
    } yield ()
}
