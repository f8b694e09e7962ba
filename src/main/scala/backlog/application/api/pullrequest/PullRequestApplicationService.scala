/*
 * Serves the pull requests of a project's Git repositories and their comments. Every call first
 * resolves the project and repository through gitApplicationService.repositoryOfId, then the pull
 * request by its number within that repository. Changes check the referenced branches, users and
 * issues, store the result, attach temporary files, and then call recorded, which writes one
 * activity and sends one notification with the same JSON content. PullRequestQuery filters and
 * pages in memory. The comment service reuses pullRequestOf, usersOf and recorded from the pull
 * request service.
 */
package backlog.application.api.pullrequest

import java.io.{ByteArrayInputStream, InputStream}
import javax.inject.{Inject, Singleton}

import backlog.application.api.ApplicationService
import backlog.application.api.activity.ActivityApplicationService
import backlog.application.api.git.GitApplicationService
import backlog.application.api.issue.IssueAccess
import backlog.application.api.notification.NotificationApplicationService
import backlog.application.api.space.UserApplicationService
import backlog.domain.model.{BacklogUrl, UserContext}
import backlog.domain.model.activity.ActivityType
import backlog.domain.model.file.{FileStore, StoredFile, StoredFileKind}
import backlog.domain.model.git.{GitHost, GitRepository}
import backlog.domain.model.issue.IssueId
import backlog.domain.model.notification.NotificationReason
import backlog.domain.model.project.{Project, ProjectResource}
import backlog.domain.model.pullrequest._
import backlog.domain.model.space.{DateTimes, User, UserId}
import backlog.domain.model.temp.TemporaryAttachmentId
import backlog.infrastructure.json.DefaultPullRequestWrites.PullRequestWrites
import backlog.support.{IOContextProvider, OffsetPagination, PaginationQuery}
import play.api.libs.json.{JsObject, Json}

import scala.concurrent.Future

/** Which pull requests to answer: those with one of the values of each list that is not empty, a page of them. */
case class PullRequestQuery(statusId: List[PullRequestStatus], assigneeId: List[UserId], issueId: List[IssueId], createdUserId: List[UserId],
    offset: Option[Int], count: Int) {

  /**
   * Each empty list places no restriction. A non-empty list requires a match, so a pull request
   * with no assignee or no issue fails a non-empty assigneeId or issueId list. For example,
   * statusId = List(Open) with the other lists empty accepts every open pull request.
   */
  def accepts(p: PullRequest): Boolean =
    (statusId.isEmpty || statusId.contains(p.status)) && (assigneeId.isEmpty || p.assignee.exists(u => assigneeId.contains(u.id))) &&
      (issueId.isEmpty || p.issueId.exists(issueId.contains)) && (createdUserId.isEmpty || createdUserId.contains(p.createdUser.id))

  /**
   * A missing offset starts at 0, and count is the page size.
   */
  def page(pullRequests: List[PullRequest]): List[PullRequest] = OffsetPagination(offset.getOrElse(0), count).page(pullRequests)
}

/**
 * Each temporary attachment's fileId is attached to the pull request itself, not to the comment.
 */
case class AddPullRequestCommentCommand(content: String, notifiedUserId: List[UserId], attachmentId: List[TemporaryAttachmentId])

/**
 * Only the content changes, together with the updated time.
 */
case class UpdatePullRequestCommentCommand(content: String)

/** The pull requests of the projects' Git repositories, each numbered in its repository. */
@Singleton
class PullRequestApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    gitApplicationService: GitApplicationService,
    host: GitHost,
    issueAccess: IssueAccess,
    userApplicationService: UserApplicationService,
    pullRequestRepository: PullRequestRepository,
    commentRepository: PullRequestCommentRepository,
    fileStore: FileStore,
    activities: ActivityApplicationService,
    notifications: NotificationApplicationService) extends ApplicationService {

  /** The repository's pull requests that the query finds, newest first. */
  def allPullRequestsOfQuery(projectIdOrKey: String, repoIdOrName: String, query: PullRequestQuery)(
      implicit context: UserContext): Future[ProjectResource[List[PullRequest]]] =
    // Filtering runs before paging, so offset and count index the matching pull requests only.
    found(projectIdOrKey, repoIdOrName, query).map(resource => resource.copy(data = query.page(resource.data)))

  def countPullRequestsOfQuery(projectIdOrKey: String, repoIdOrName: String, query: PullRequestQuery)(
      implicit context: UserContext): Future[ProjectResource[Int]] =
    // Counts every match and ignores offset and count, so it pairs with the paged listing.
    found(projectIdOrKey, repoIdOrName, query).map(resource => resource.copy(data = resource.data.size))

  def pullRequestOfNumber(projectIdOrKey: String, repoIdOrName: String, number: Int)(implicit context: UserContext): Future[ProjectResource[PullRequest]] =
    // The repository is resolved but not returned.
    pullRequestOf(projectIdOrKey, repoIdOrName, number).map { case (project, _, pullRequest) => ProjectResource(project, pullRequest) }

  /** Adds a pull request from a branch of the repository to another one, with the repository's next number. */
  def addPullRequest(projectIdOrKey: String, repoIdOrName: String, command: AddPullRequestCommand)(
      implicit context: UserContext): Future[ProjectResource[PullRequest]] =
    for {
      ProjectResource(project, repository) <- gitApplicationService.repositoryOfId(projectIdOrKey, repoIdOrName)
      // The host is asked for the repository's branches synchronously, by project key and
      // repository name.
      branches = host.branches(project.projectKey, repository.name)
      // The first of base or branch that the host does not list throws. For example, with base
      // "main" present and branch "feature" missing, the error is "No such branch. (feature)".
      _ = List(command.base, command.branch).filterNot(branches.contains).foreach(b => throw new IllegalArgumentException(s"No such branch. ($b)"))
      // An optional assignee becomes a list of zero or one users, so an unknown id fails and no id
      // leaves the pull request unassigned.
      assignee <- usersOf(command.assigneeId.toList).map(_.headOption)
      // The linked issue is only checked; the result is discarded and the id from the command is
      // stored.
      _ <- issuesOf(command.issueId)
      // The notified users are only checked; the ids, not the users, are passed on to recorded.
      _ <- usersOf(command.notifiedUserId)
      // One timestamp serves as both the created and the updated time.
      now = DateTimes.now()
      // The id is taken before add, which supplies the number within the repository to the
      // builder.
      id = pullRequestRepository.nextId()
      pullRequest <- pullRequestRepository.add(repository.id)(number => PullRequest(id, project.id, repository.id, number, command.summary,
        command.description, command.base, command.branch, PullRequestStatus.Open, assignee, command.issueId, context.user, now, context.user, now))
      // Files are attached only after the pull request is stored, keyed by its id under the
      // PullRequest kind.
      _ <- fileStore.attach(context.space.id, command.attachmentId.map(_.fileId), project.id, StoredFileKind.PullRequest, pullRequest.id.value)
      // No comment is attached to a creation.
      _ <- recorded(project, repository, pullRequest, ActivityType.PullRequestCreated, NotificationReason.PullRequestCreated, command.notifiedUserId, None)
    } yield ProjectResource(project, pullRequest)

  /** Changes what the command gives, with the comment made with the change. */
  def updatePullRequest(projectIdOrKey: String, repoIdOrName: String, number: Int, command: UpdatePullRequestCommand)(
      implicit context: UserContext): Future[ProjectResource[PullRequest]] =
    for {
      (project, repository, pullRequest) <- pullRequestOf(projectIdOrKey, repoIdOrName, number)
      // An absent assigneeId keeps the current assignee. A given one is looked up, and one
      // carrying no user clears the assignee.
      assignee <- command.assigneeId.fold(Future.successful(pullRequest.assignee))(id => usersOf(id.toList).map(_.headOption))
      // flatten checks the issue only when the command sets one. Clearing the issue or leaving it
      // unchanged needs no lookup.
      _ <- issuesOf(command.issueId.flatten)
      _ <- usersOf(command.notifiedUserId)
      now = DateTimes.now()
      changed <- pullRequestRepository.store(pullRequest.copy(summary = command.summary.getOrElse(pullRequest.summary),
        description = command.description.getOrElse(pullRequest.description), assignee = assignee,
        issueId = command.issueId.getOrElse(pullRequest.issueId), updatedUser = context.user, updated = now))
      // A comment is stored only when the command has non-empty text. This gives a list of zero or
      // one comments, whose head is passed to recorded.
      comment <- Future.traverse(command.comment.filter(_.nonEmpty).toList) { content =>
        commentRepository.store(PullRequestComment(commentRepository.nextId(), pullRequest.id, content, context.user, now, now))
      }
      _ <- recorded(project, repository, changed, ActivityType.PullRequestUpdated, NotificationReason.PullRequestUpdated, command.notifiedUserId,
        comment.headOption)
    } yield ProjectResource(project, changed)

  def allAttachmentOfPullRequest(projectIdOrKey: String, repoIdOrName: String, number: Int)(
      implicit context: UserContext): Future[ProjectResource[List[StoredFile]]] =
    for {
      (project, _, pullRequest) <- pullRequestOf(projectIdOrKey, repoIdOrName, number)
      // The attachments are those under the PullRequest kind and this pull request's id.
      files <- fileStore.filesOf(StoredFileKind.PullRequest, pullRequest.id.value)
    } yield ProjectResource(project, files)

  def attachmentOfId(projectIdOrKey: String, repoIdOrName: String, number: Int, id: PullRequestAttachmentId)(
      implicit context: UserContext): Future[ProjectResource[StoredFile]] =
    for {
      (project, _, pullRequest) <- pullRequestOf(projectIdOrKey, repoIdOrName, number)
      // The file is looked up by kind, pull request id and file id, so the id of another pull
      // request's file does not resolve here.
      file <- fileStore.fileOf(StoredFileKind.PullRequest, pullRequest.id.value, id.fileId)
    } yield ProjectResource(project, file)

  def downloadAttachment(projectIdOrKey: String, repoIdOrName: String, number: Int, id: PullRequestAttachmentId)(
      implicit context: UserContext): Future[ProjectResource[(StoredFile, InputStream)]] =
    // The whole content is already in memory as bytes and is wrapped in a stream for the caller.
    attachmentOfId(projectIdOrKey, repoIdOrName, number, id).map(resource => resource.copy(data = (resource.data, new ByteArrayInputStream(resource.data.bytes))))

  def deleteAttachmentOfId(projectIdOrKey: String, repoIdOrName: String, number: Int, id: PullRequestAttachmentId)(
      implicit context: UserContext): Future[ProjectResource[StoredFile]] =
    for {
      resource <- attachmentOfId(projectIdOrKey, repoIdOrName, number, id)
      // Removal runs only after the lookup for this pull request has succeeded.
      _ <- fileStore.remove(resource.data.id)
    } yield resource

  /** The pull request of the number in the repository that the user may see, with its project and repository. */
  def pullRequestOf(projectIdOrKey: String, repoIdOrName: String, number: Int)(implicit context: UserContext): Future[(Project, GitRepository, PullRequest)] =
    for {
      ProjectResource(project, repository) <- gitApplicationService.repositoryOfId(projectIdOrKey, repoIdOrName)
      // The number is resolved within the repository, so the same number in another repository is
      // a different pull request.
      pullRequest <- pullRequestRepository.pullRequestOfNumber(repository.id, number)
    } yield (project, repository, pullRequest)

  /** The active users of the space of the ids; an unknown one is a bad request. */
  def usersOf(ids: List[UserId])(implicit context: UserContext): Future[List[User]] =
    // The lookups run concurrently and the results keep the order of the ids. A
    // NoSuchElementException keeps its message but becomes an IllegalArgumentException; other
    // failures pass through.
    Future.traverse(ids)(userApplicationService.userOfId(_, Some(true))).recover { case e: NoSuchElementException => throw new IllegalArgumentException(e.getMessage) }

  /** Records the change of the pull request with the comment made with it, and notifies the users of it. */
  def recorded(project: Project, repository: GitRepository, pullRequest: PullRequest, activityType: ActivityType, reason: NotificationReason,
      notifiedUserId: List[UserId], comment: Option[PullRequestComment])(implicit context: UserContext): Future[Unit] = {
    // The activity content is the pull request's JSON, plus a "comment" object with id and content
    // when a comment is given.
    val content = PullRequestWrites.writes(pullRequest).as[JsObject] ++
      JsObject(comment.map(c => "comment" -> Json.obj("id" -> c.id.value, "content" -> c.content)).toSeq)
    for {
      _ <- activities.record(project, activityType, content)
      // The notification title joins the number and summary; number 3 with summary "Fix login"
      // gives "#3 Fix login". The link is built from the context's base URL, project, repository
      // and pull request.
      _ <- notifications.notify(project, notifiedUserId, reason, content, None, s"#${pullRequest.number} ${pullRequest.summary}",
        BacklogUrl.pullRequestUrl(context.baseUrl, project, repository, pullRequest))
    } yield ()
  }

  private def found(projectIdOrKey: String, repoIdOrName: String, query: PullRequestQuery)(implicit context: UserContext) =
    for {
      ProjectResource(project, repository) <- gitApplicationService.repositoryOfId(projectIdOrKey, repoIdOrName)
      // Every pull request of the repository is loaded and then filtered with query.accepts.
      pullRequests <- pullRequestRepository.pullRequestsOf(repository.id)
    } yield ProjectResource(project, pullRequests.filter(query.accepts))

  /** The issue that a pull request links to, if any, of a project that the user may see; an unknown one is a bad request. */
  private def issuesOf(id: Option[IssueId])(implicit context: UserContext) =
    // The issue is looked up by its id as a string, so the user must be allowed to see its
    // project. A NoSuchElementException becomes an IllegalArgumentException.
    Future.traverse(id.toList)(i => issueAccess.issueOf(i.value.toString))
      .recover { case e: NoSuchElementException => throw new IllegalArgumentException(e.getMessage) }
}

/** The comments of pull requests. */
@Singleton
class PullRequestCommentApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    pullRequests: PullRequestApplicationService,
    commentRepository: PullRequestCommentRepository,
    fileStore: FileStore) extends ApplicationService {

  def allCommentsOfPullRequest(projectIdOrKey: String, repoIdOrName: String, number: Int, pagination: PaginationQuery)(
      implicit context: UserContext): Future[ProjectResource[List[PullRequestComment]]] =
    // Paging runs on all comments of the pull request, keyed by the comment id values.
    comments(projectIdOrKey, repoIdOrName, number).map(resource => resource.copy(data = pagination.page(resource.data)(_.id.value)))

  def countAllCommentsOfPullRequest(projectIdOrKey: String, repoIdOrName: String, number: Int)(implicit context: UserContext): Future[ProjectResource[Int]] =
    // Counts every comment with no paging.
    comments(projectIdOrKey, repoIdOrName, number).map(resource => resource.copy(data = resource.data.size))

  /** Adds the comment, attaching its files to the pull request. */
  def addPullRequestComment(projectIdOrKey: String, repoIdOrName: String, number: Int, command: AddPullRequestCommentCommand)(
      implicit context: UserContext): Future[ProjectResource[PullRequestComment]] =
    for {
      (project, repository, pullRequest) <- pullRequests.pullRequestOf(projectIdOrKey, repoIdOrName, number)
      // Unknown notified users fail the call before anything is stored.
      _ <- pullRequests.usersOf(command.notifiedUserId)
      now = DateTimes.now()
      comment <- commentRepository.store(PullRequestComment(commentRepository.nextId(), pullRequest.id, command.content, context.user, now, now))
      // The comment's files are attached to the pull request under the PullRequest kind.
      _ <- fileStore.attach(context.space.id, command.attachmentId.map(_.fileId), project.id, StoredFileKind.PullRequest, pullRequest.id.value)
      // The activity and the notification carry the pull request's JSON together with the new
      // comment.
      _ <- pullRequests.recorded(project, repository, pullRequest, ActivityType.PullRequestCommented, NotificationReason.PullRequestCommented,
        command.notifiedUserId, Some(comment))
    } yield ProjectResource(project, comment)

  def updatePullRequestComment(projectIdOrKey: String, repoIdOrName: String, number: Int, id: PullRequestCommentId,
      command: UpdatePullRequestCommentCommand)(implicit context: UserContext): Future[ProjectResource[PullRequestComment]] =
    for {
      (project, _, pullRequest) <- pullRequests.pullRequestOf(projectIdOrKey, repoIdOrName, number)
      // The comment is looked up within the resolved pull request.
      comment <- commentRepository.commentOfId(pullRequest.id, id)
      // Only the content and the updated time change; no activity or notification follows an edit.
      changed <- commentRepository.store(comment.copy(content = command.content, updated = DateTimes.now()))
    } yield ProjectResource(project, changed)

  private def comments(projectIdOrKey: String, repoIdOrName: String, number: Int)(implicit context: UserContext) =
    for {
      (project, _, pullRequest) <- pullRequests.pullRequestOf(projectIdOrKey, repoIdOrName, number)
      // Returns the comments of the resolved pull request, which the listing pages and the count
      // measures.
      comments <- commentRepository.commentsOf(pullRequest.id)
    } yield ProjectResource(project, comments)
}
