package backlog.domain.model.star

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.issue.{CommentId, IssueId}
import backlog.domain.model.project.ProjectId
import backlog.domain.model.pullrequest.{PullRequestCommentId, PullRequestId}
import backlog.domain.model.space.{SpaceId, User}
import backlog.domain.model.wiki.WikiId
import backlog.support.{IOContext, InMemoryStore}

import scala.concurrent.Future

case class StarId(value: Long)

/** What a star is given to. */
sealed trait StarTarget

object StarTarget {
  case class OfIssue(id: IssueId) extends StarTarget
  case class OfComment(id: CommentId) extends StarTarget
  case class OfWiki(id: WikiId) extends StarTarget
  case class OfPullRequest(id: PullRequestId) extends StarTarget
  case class OfPullRequestComment(id: PullRequestCommentId) extends StarTarget
}

/**
 * A user's star on something of a project, with the title and address that it had then.
 *
 * @param presenter the user who gave the star
 */
case class Star(id: StarId, spaceId: SpaceId, projectId: ProjectId, target: StarTarget, title: String, url: String, presenter: User, created: ZonedDateTime)

@Singleton
class StarRepository {
  private val data = new InMemoryStore[StarId, Star]

  def nextId(): StarId = StarId(data.nextId())

  def starsOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[List[Star]] =
    Future(data.values.filter(_.spaceId == spaceId).sortBy(_.id.value))(io.executor)

  def store(star: Star)(implicit io: IOContext): Future[Star] = Future(data.put(star.id, star))(io.executor)
}
