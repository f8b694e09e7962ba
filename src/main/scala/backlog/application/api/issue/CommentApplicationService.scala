/*
 * Reads, adds and edits comments on issues and notifies chosen users of them. Every method first
 * resolves the issue through IssueAccess.issueOf, which also requires that the user may read its
 * project; a comment is then found by scanning the issue's comments. Adding a comment stores it,
 * attaches the uploads, queues the issue for indexing, records an activity, marks the issue's
 * watches changed and notifies, in that order within one for-comprehension, so a failing step
 * stops the steps after it. The activity and the notification share one JSON built by contentOf
 * from the issue payload plus the comment.
 */
package backlog.application.api.issue

import javax.inject.{Inject, Singleton}

import backlog.application.api.ApplicationService
import backlog.application.api.activity.ActivityApplicationService
import backlog.application.api.notification.NotificationApplicationService
import backlog.application.job.IndexingIssueJob
import backlog.domain.model.{BacklogUrl, UserContext}
import backlog.domain.model.activity.ActivityType
import backlog.domain.model.error.UnauthorizedOperationException
import backlog.domain.model.file.{FileStore, StoredFileKind}
import backlog.domain.model.issue._
import backlog.domain.model.notification.{Notification, NotificationReason, NotificationRepository}
import backlog.domain.model.project.{Project, ProjectResource}
import backlog.domain.model.space.{DateTimes, UserId}
import backlog.domain.model.temp.TemporaryAttachmentId
import backlog.domain.model.watch.UserWatchRepository
import backlog.infrastructure.json.DefaultIssueWrites.IssuePayloadWrites
import backlog.support.{IOContextProvider, PaginationQuery}
import play.api.libs.json.{JsObject, Json}

import scala.concurrent.Future

/**
 * attachmentId names temporary uploads that are attached to the issue, not to the comment.
 */
case class AddCommentCommand(content: String, notifiedUserId: List[UserId], attachmentId: List[TemporaryAttachmentId])

/**
 * The new content replaces the old; unlike adding, blank content is not rejected here.
 */
case class UpdateCommentCommand(content: String)

/**
 * The users named are notified with the reason CommentNotified.
 */
case class AddNotificationCommand(notifiedUserId: List[UserId])

/** A comment as answered: with the notifications made of it. */
case class CommentPayload(comment: Comment, notifications: List[Notification])

/**
 * The comments on issues; those named in a comment are notified of it.
 */
@Singleton
class CommentApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    access: IssueAccess,
    issueApplicationService: IssueApplicationService,
    commentRepository: CommentRepository,
    notificationRepository: NotificationRepository,
    notificationApplicationService: NotificationApplicationService,
    activities: ActivityApplicationService,
    fileStore: FileStore,
    indexingIssueJob: IndexingIssueJob,
    userWatchRepository: UserWatchRepository) extends ApplicationService {

  def allCommentsOfIssue(issueIdOrKey: String, query: PaginationQuery)(implicit context: UserContext): Future[ProjectResource[List[CommentPayload]]] =
    for {
      (project, issue) <- access.issueOf(issueIdOrKey)
      comments <- commentRepository.commentsOf(issue.id)
      // Pages by the comment's numeric id, then loads each comment's notifications.
      payloads <- Future.traverse(query.page(comments)(_.id.value))(payloadOf)
    } yield ProjectResource(project, payloads)

  def countAllCommentsOfIssue(issueIdOrKey: String)(implicit context: UserContext): Future[ProjectResource[Int]] =
    // Counts all the issue's comments; no paging applies.
    for {
      (project, issue) <- access.issueOf(issueIdOrKey)
      comments <- commentRepository.commentsOf(issue.id)
    } yield ProjectResource(project, comments.size)

  def commentOfId(issueIdOrKey: String, id: CommentId)(implicit context: UserContext): Future[ProjectResource[CommentPayload]] =
    for {
      (project, _, comment) <- commentOf(issueIdOrKey, id)
      payload <- payloadOf(comment)
    } yield ProjectResource(project, payload)

  /** Adds the comment with its attachments to the issue, records it, makes the issue's watchings unread and notifies the users named. */
  def addComment(issueIdOrKey: String, command: AddCommentCommand)(implicit context: UserContext): Future[ProjectResource[CommentPayload]] =
    for {
      (project, issue) <- access.issueOf(issueIdOrKey)
      // The blank check comes after the issue lookup, so an unknown issue is reported first;
      // content of only spaces counts as blank.
      _ = if (command.content.trim.isEmpty) throw new IllegalArgumentException("error.required : content")
      now = DateTimes.now()
      // A new comment's created and updated times are the same instant.
      comment <- commentRepository.store(Comment(commentRepository.nextId(), issue.id, command.content, context.user, now, now))
      // The uploads are stored as files of the issue, keyed by the issue's id value.
      _ <- fileStore.attach(context.space.id, command.attachmentId.map(_.fileId), project.id, StoredFileKind.Issue, issue.id.value)
      // Adding to the queue happens at once and is not awaited, so indexing may start before the
      // activity is recorded.
      _ = indexingIssueJob.queue.add(issue.id)
      content <- contentOf(project, issue, comment)
      _ <- activities.record(project, ActivityType.IssueCommented, content)
      // Marks the issue's watches as changed for the users who watch it.
      _ <- userWatchRepository.issueChanged(issue.id)
      resource <- notified(project, issue, comment, command.notifiedUserId, NotificationReason.IssueCommented, content)
    } yield resource

  /** Changes the comment's content: its author's alone. */
  def updateComment(issueIdOrKey: String, id: CommentId, command: UpdateCommentCommand)(implicit context: UserContext): Future[ProjectResource[CommentPayload]] =
    for {
      (project, _, comment) <- commentOf(issueIdOrKey, id)
      // Only the author's id passes; being an administrator does not.
      _ = if (comment.createdUser.id != context.user.id) throw new UnauthorizedOperationException("Only the author can change a comment.")
      // Only the content and the updated time change; no activity is recorded and no one is
      // notified of the edit.
      updated <- commentRepository.store(comment.copy(content = command.content, updated = DateTimes.now()))
      _ = indexingIssueJob.queue.add(comment.issueId)
      payload <- payloadOf(updated)
    } yield ProjectResource(project, payload)

  def allNotificationOfComment(issueIdOrKey: String, id: CommentId)(implicit context: UserContext): Future[ProjectResource[List[Notification]]] =
    for {
      (project, _, comment) <- commentOf(issueIdOrKey, id)
      // Answers every notification of the comment, with no paging.
      notifications <- notificationRepository.notificationsOfComment(comment.id)
    } yield ProjectResource(project, notifications)

  /** Notifies more users of the comment. */
  def addNotificationOfComment(issueIdOrKey: String, id: CommentId, command: AddNotificationCommand)(implicit context: UserContext): Future[ProjectResource[CommentPayload]] =
    for {
      (project, issue, comment) <- commentOf(issueIdOrKey, id)
      // Rebuilds the same content as addComment, with the issue as it is now.
      content <- contentOf(project, issue, comment)
      // Records CommentNotificationAdded before notifying, so a failed record means no one is
      // notified.
      _ <- activities.record(project, ActivityType.CommentNotificationAdded, content)
      resource <- notified(project, issue, comment, command.notifiedUserId, NotificationReason.CommentNotified, content)
    } yield resource

  private def commentOf(issueIdOrKey: String, id: CommentId)(implicit context: UserContext): Future[(Project, Issue, Comment)] =
    for {
      (project, issue) <- access.issueOf(issueIdOrKey)
      comments <- commentRepository.commentsOf(issue.id)
    } yield (project, issue, comments.find(_.id == id).getOrElse(throw new NoSuchElementException(s"No such comment. (${id.value})")))

  private def payloadOf(comment: Comment)(implicit context: UserContext): Future[CommentPayload] =
    notificationRepository.notificationsOfComment(comment.id).map(CommentPayload(comment, _))

  /** The issue and the comment, as activities and notifications tell of them. */
  private def contentOf(project: Project, issue: Issue, comment: Comment)(implicit context: UserContext): Future[JsObject] =
    issueApplicationService.payloadOf(project, issue).map { payload =>
      // Writes the issue payload and adds a "comment" object with the comment's id and content.
      IssuePayloadWrites.writes(payload).as[JsObject] + ("comment" -> Json.obj("id" -> comment.id.value, "content" -> comment.content))
    }

  private def notified(project: Project, issue: Issue, comment: Comment, users: List[UserId], reason: NotificationReason, content: JsObject)(
      implicit context: UserContext): Future[ProjectResource[CommentPayload]] =
    for {
      // Splits the content again: the issue without "comment" under "issue", and the comment
      // object, which contentOf always adds, under "comment".
      _ <- notificationApplicationService.notify(project, users, reason, Json.obj("issue" -> (content - "comment"), "comment" -> (content \ "comment").get),
        Some(comment.id), s"${issue.key(project)} ${issue.summary}", BacklogUrl.commentUrl(context.baseUrl, project, issue, comment))
      // The answer includes the notifications just made, since they are read after notify
      // completes.
      payload <- payloadOf(comment)
    } yield ProjectResource(project, payload)
}
