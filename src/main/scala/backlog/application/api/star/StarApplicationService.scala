/*
 * Gives and lists stars. addStar turns the command into one StarTarget and refuses a second star
 * by the same user on the same target. It then finds the target's project, title and address
 * through the issue, wiki and git services, and stores them with the star. A target that cannot be
 * found there fails as an invalid argument. Listings read all the stars of the space and filter
 * them in memory, by presenter or target and by the projects that the requesting user may see.
 */
package backlog.application.api.star

import javax.inject.{Inject, Singleton}

import backlog.application.api.ApplicationService
import backlog.application.api.git.GitApplicationService
import backlog.application.api.issue.IssueAccess
import backlog.application.api.project.ProjectAccess
import backlog.application.api.space.UserApplicationService
import backlog.application.api.wiki.WikiApplicationService
import backlog.domain.model.{BacklogUrl, UserContext}
import backlog.domain.model.issue.{CommentId, CommentRepository, IssueId}
import backlog.domain.model.project.{Project, ProjectResource}
import backlog.domain.model.pullrequest._
import backlog.domain.model.space.{DateTimes, UserId}
import backlog.domain.model.star._
import backlog.domain.model.star.StarTarget._
import backlog.domain.model.wiki.WikiId
import backlog.support.{IOContextProvider, PaginationQuery}

import scala.concurrent.Future

/** Names what is starred: exactly one of its fields. */
case class AddStarCommand(issueId: Option[IssueId], commentId: Option[CommentId], wikiId: Option[WikiId], pullRequestId: Option[PullRequestId],
    pullRequestCommentId: Option[PullRequestCommentId]) {

  /**
   * The options are joined and the target is chosen by count. Only wikiId = Some(7) gives
   * List(OfWiki(7)), while none set or two set falls to the error.
   */
  def target: StarTarget = (issueId.map(OfIssue) ++ commentId.map(OfComment) ++ wikiId.map(OfWiki) ++ pullRequestId.map(OfPullRequest) ++
    pullRequestCommentId.map(OfPullRequestComment)).toList match {
    case List(target) => target
    case _ => throw new IllegalArgumentException("A star names exactly one of issueId, commentId, wikiId, pullRequestId and pullRequestCommentId.")
  }
}

/**
 * The stars that users give to issues, comments, wiki pages, pull requests and their comments, each
 * once.
 */
@Singleton
class StarApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    projectAccess: ProjectAccess,
    issueAccess: IssueAccess,
    commentRepository: CommentRepository,
    wikiApplicationService: WikiApplicationService,
    gitApplicationService: GitApplicationService,
    pullRequestRepository: PullRequestRepository,
    pullRequestCommentRepository: PullRequestCommentRepository,
    userApplicationService: UserApplicationService,
    starRepository: StarRepository) extends ApplicationService {

  def addStar(command: AddStarCommand)(implicit context: UserContext): Future[Star] =
    for {
      // Wrapping in Future turns a command that names zero or several targets into a failed Future
      // before any read.
      target <- Future(command.target)
      stars <- starRepository.starsOfSpace(context.space.id)
      // The check runs over the whole space's stars, matching both presenter and target.
      _ = if (stars.exists(s => s.presenter.id == context.user.id && s.target == target)) throw new IllegalArgumentException("The star is already given.")
      (project, title, url) <- starred(target).recover { case e: NoSuchElementException => throw new IllegalArgumentException(e.getMessage) }
      // The project comes from the resolved target, and the title and address are kept as they
      // were at the time of starring.
      star <- starRepository.store(Star(starRepository.nextId(), context.space.id, project.id, target, title, url, context.user, DateTimes.now()))
    } yield star

  /** The stars that the user gave in the projects that the requesting user may see, a page of them. */
  def allStarsOfUser(userId: UserId, query: PaginationQuery)(implicit context: UserContext): Future[List[Star]] =
    // The page is cut by star id.
    starsOfUser(userId).map(query.page(_)(_.id.value))

  /**
   * The count covers every visible star of the user, not one page.
   */
  def countStarsOfUser(userId: UserId)(implicit context: UserContext): Future[Int] = starsOfUser(userId).map(_.size)

  def allStarsOfWiki(id: WikiId)(implicit context: UserContext): Future[ProjectResource[List[Star]]] =
    for {
      (project, _) <- wikiApplicationService.wikiOf(id)
      // Only stars whose target equals OfWiki(id) are kept, whoever gave them.
      stars <- starRepository.starsOfSpace(context.space.id)
    } yield ProjectResource(project, stars.filter(_.target == OfWiki(id)))

  private def starsOfUser(userId: UserId)(implicit context: UserContext): Future[List[Star]] =
    for {
      // None keeps the stars of removed users listable, while a user of another space fails as not
      // found.
      user <- userApplicationService.userOfId(userId, None)
      // With all = true, a space administrator sees stars in every project of the space, and
      // anyone else only in the projects he is a member of.
      projects <- projectAccess.memberProjects(all = true)
      stars <- starRepository.starsOfSpace(context.space.id)
    } yield stars.filter(s => s.presenter.id == user.id && projects.exists(_.id == s.projectId))

  /** The project, title and address of what is starred, which the user must be able to see. */
  private def starred(target: StarTarget)(implicit context: UserContext): Future[(Project, String, String)] = target match {
    // The numeric id is passed as a string because issueOf takes an id or a key. The title is the
    // issue's key followed by its summary.
    case OfIssue(id) => issueAccess.issueOf(id.value.toString).map { case (project, issue) =>
      (project, s"${issue.key(project)} ${issue.summary}", BacklogUrl.issueUrl(context.baseUrl, project, issue))
    }
    case OfComment(id) =>
      for {
        // A comment's star takes its project and title from the comment's issue, and the
        // visibility check is made on that issue.
        comment <- commentRepository.commentOfId(id)
        (project, issue) <- issueAccess.issueOf(comment.issueId.value.toString)
      } yield (project, s"${issue.key(project)} ${issue.summary}", BacklogUrl.commentUrl(context.baseUrl, project, issue, comment))
    case OfWiki(id) => wikiApplicationService.wikiOf(id).map { case (project, wiki) => (project, wiki.name, BacklogUrl.wikiUrl(context.baseUrl, wiki)) }
    // A pull request's own star gets its address with no fragment.
    case OfPullRequest(id) => pullRequestRepository.pullRequestOfId(id).flatMap(pullRequestStarred(_, ""))
    case OfPullRequestComment(id) =>
      for {
        comment <- pullRequestCommentRepository.commentOfId(id)
        pullRequest <- pullRequestRepository.pullRequestOfId(comment.pullRequestId)
        // The comment's address is the pull request's address with "#comment-" and the id
        // appended, so comment 15 gives "#comment-15".
        starred <- pullRequestStarred(pullRequest, s"#comment-${id.value}")
      } yield starred
  }

  private def pullRequestStarred(pullRequest: PullRequest, fragment: String)(implicit context: UserContext) =
    // The project comes from the repository lookup. The title is "#" followed by the number and
    // the summary, so pull request 3 named "Fix" gives "#3 Fix".
    gitApplicationService.repositoryOfId(pullRequest.projectId.toString, pullRequest.repositoryId.value.toString).map {
      case ProjectResource(project, repository) => (project, s"#${pullRequest.number} ${pullRequest.summary}",
        BacklogUrl.pullRequestUrl(context.baseUrl, project, repository, pullRequest) + fragment)
    }
}
