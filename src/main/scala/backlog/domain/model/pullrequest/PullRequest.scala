/*
 * Models pull requests on a project's Git repository, their comments, the commands that add or
 * update them, and their validation limits, with in-memory repositories for pull requests and
 * comments. A pull request has two ids: a store-wide id from nextId and a number counted within
 * its repository. add assigns that number while holding the store's monitor, as one more than the
 * repository's highest number. Lookups by number go through the repository's list. Comment lookups
 * can be tied to one pull request, so a comment of another pull request is reported as missing.
 */
package backlog.domain.model.pullrequest

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.file.StoredFileId
import backlog.domain.model.git.GitRepositoryId
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.{User, UserId}
import backlog.domain.model.temp.TemporaryAttachmentId
import backlog.support.{IOContext, InMemoryStore}

import scala.concurrent.Future

case class PullRequestId(value: Long)

case class PullRequestAttachmentId(value: Long) {
  /**
   * Reuses the attachment's number as the stored file's id, so attachment 12 is stored file 12.
   */
  def fileId: StoredFileId = StoredFileId(value)
}

case class PullRequestCommentId(value: Long)

sealed abstract class PullRequestStatus(val id: Int, val name: String)

object PullRequestStatus {
  case object Open extends PullRequestStatus(1, "Open")
  case object Closed extends PullRequestStatus(2, "Closed")
  case object Merged extends PullRequestStatus(3, "Merged")

  /**
   * An id other than 1, 2 or 3 gives None.
   */
  def of(id: Int): Option[PullRequestStatus] = List(Open, Closed, Merged).find(_.id == id)
}

/**
 * A request to merge a branch of a repository into its base branch, holding its users as they were
 * when it last changed.
 *
 * @param number the pull request's number in its repository
 */
case class PullRequest(
  id: PullRequestId,
  projectId: ProjectId,
  repositoryId: GitRepositoryId,
  number: Long,
  summary: String,
  description: String,
  base: String,
  branch: String,
  status: PullRequestStatus,
  assignee: Option[User],
  issueId: Option[IssueId],
  createdUser: User,
  created: ZonedDateTime,
  updatedUser: User,
  updated: ZonedDateTime)

case class PullRequestComment(id: PullRequestCommentId, pullRequestId: PullRequestId, content: String, createdUser: User, created: ZonedDateTime,
  updated: ZonedDateTime)

case class AddPullRequestCommand(summary: String, description: String, base: String, branch: String, issueId: Option[IssueId],
  assigneeId: Option[UserId], notifiedUserId: List[UserId], attachmentId: List[TemporaryAttachmentId])

/** What a pull request's update changes: None leaves a field as it is, Some(None) clears it. */
case class UpdatePullRequestCommand(summary: Option[String], description: Option[String], assigneeId: Option[Option[UserId]],
  issueId: Option[Option[IssueId]], notifiedUserId: List[UserId], comment: Option[String])

object PullRequestValidator {
  val minSummaryLength = 1
  val maxSummaryLength = 255
  val maxDescriptionLength = 100000
}

@Singleton
class PullRequestRepository {
  private val data = new InMemoryStore[PullRequestId, PullRequest]

  def nextId(): PullRequestId = PullRequestId(data.nextId())

  def pullRequestOfId(id: PullRequestId)(implicit io: IOContext): Future[PullRequest] = data.find(id, "pull request")

  /** The repository's pull requests, newest first. */
  def pullRequestsOf(repositoryId: GitRepositoryId)(implicit io: IOContext): Future[List[PullRequest]] =
    // Negating the number sorts in descending order, so numbers 1, 3 and 2 come out as 3, 2, 1.
    Future(data.values.filter(_.repositoryId == repositoryId).sortBy(-_.number))(io.executor)

  def pullRequestOfNumber(repositoryId: GitRepositoryId, number: Long)(implicit io: IOContext): Future[PullRequest] =
    // Loads the repository's whole list and then searches it. A missing number fails the Future
    // with NoSuchElementException naming the number.
    pullRequestsOf(repositoryId).map(_.find(_.number == number)
      .getOrElse(throw new NoSuchElementException(s"No such pull request. ($number)")))(io.executor)

  /** Stores a new pull request of the repository with the repository's next number. */
  def add(repositoryId: GitRepositoryId)(create: Long => PullRequest)(implicit io: IOContext): Future[PullRequest] = Future {
    // Reading the highest number and storing the new pull request both happen under the store's
    // monitor, so two add calls cannot read the same maximum.
    data.synchronized {
      // The fold from 0 gives 0 for a repository without pull requests, so its first pull request
      // is number 1. With 1, 2 and 5 present the next is 6, and gaps are not filled. create
      // receives this number and is expected to return a pull request of the same repository.
      val pullRequest = create(data.values.filter(_.repositoryId == repositoryId).map(_.number).foldLeft(0L)(math.max) + 1)
      // The stored value is the block's result, so the Future completes with the new pull request.
      data.put(pullRequest.id, pullRequest)
    }
  }(io.executor)

  /**
   * Writes a pull request under its id with the number it already carries; no new number is
   * assigned here.
   */
  def store(pullRequest: PullRequest)(implicit io: IOContext): Future[PullRequest] = Future(data.put(pullRequest.id, pullRequest))(io.executor)
}

@Singleton
class PullRequestCommentRepository {
  private val data = new InMemoryStore[PullRequestCommentId, PullRequestComment]

  def nextId(): PullRequestCommentId = PullRequestCommentId(data.nextId())

  def commentOfId(id: PullRequestCommentId)(implicit io: IOContext): Future[PullRequestComment] = data.find(id, "comment")

  def commentsOf(pullRequestId: PullRequestId)(implicit io: IOContext): Future[List[PullRequestComment]] =
    // The pull request's comments in ascending id order.
    Future(data.values.filter(_.pullRequestId == pullRequestId).sortBy(_.id.value))(io.executor)

  /**
   * Overloads the lookup by id alone. A comment that exists but belongs to another pull request
   * fails the same way as a missing one.
   */
  def commentOfId(pullRequestId: PullRequestId, id: PullRequestCommentId)(implicit io: IOContext): Future[PullRequestComment] =
    Future(data.get(id).filter(_.pullRequestId == pullRequestId)
      .getOrElse(throw new NoSuchElementException(s"No such comment. (${id.value})")))(io.executor)

  def store(comment: PullRequestComment)(implicit io: IOContext): Future[PullRequestComment] = Future(data.put(comment.id, comment))(io.executor)
}
