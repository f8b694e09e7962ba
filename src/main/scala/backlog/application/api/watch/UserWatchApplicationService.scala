/*
 * Keeps users' watchings of issues and answers each one with the issue's payload.
 * visibleWatchingsOf is the shared read path: it joins a user's watchings with the space's issues
 * and with the projects the requesting user may see, then builds each issue payload.
 * Single-watching reads and changes go through userWatchOfId, which only looks among the
 * requesting user's own watchings. A watching carries two flags: alreadyRead, which markAsChecked
 * sets, and resourceAlreadyRead, which markAsRead sets.
 */
package backlog.application.api.watch

import javax.inject.{Inject, Singleton}

import backlog.application.api.ApplicationService
import backlog.application.api.issue.{IssueAccess, IssueApplicationService, IssuePayload}
import backlog.application.api.project.ProjectAccess
import backlog.domain.model.UserContext
import backlog.domain.model.issue.IssueRepository
import backlog.domain.model.project.ProjectResource
import backlog.domain.model.space.{DateTimes, UserId}
import backlog.domain.model.watch._
import backlog.support.{IOContextProvider, Order}

import scala.concurrent.Future

case class AddUserWatchCommand(issueIdOrKey: String, note: Option[String])

case class UpdateUserWatchCommand(note: Option[String])

/** A watching as answered: with the issue watched. */
case class UserWatchPayload(userWatch: UserWatch, issue: IssuePayload)

/**
 * The issues that users watch; a change or comment on a watched issue makes its watchings unread.
 */
@Singleton
class UserWatchApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    issueAccess: IssueAccess,
    projectAccess: ProjectAccess,
    issueRepository: IssueRepository,
    issueApplicationService: IssueApplicationService,
    userWatchRepository: UserWatchRepository) extends ApplicationService {

  /**
   * Each sort key maps to an ordering on epoch milliseconds, either of the issue's update time or
   * of the watching's own creation or update time.
   */
  private val sorts: Map[String, Ordering[UserWatchPayload]] = Map(
    "issueUpdated" -> Ordering.by(_.issue.issue.updated.toInstant.toEpochMilli),
    "created" -> Ordering.by(_.userWatch.created.toInstant.toEpochMilli),
    "updated" -> Ordering.by(_.userWatch.updated.toInstant.toEpochMilli))

  /** The user's watchings of the issues that the requesting user may see. */
  def allWatchingsOfUser(userId: UserId, query: UserWatchQuery)(implicit context: UserContext): Future[List[UserWatchPayload]] =
    for {
      // An unknown sort becomes a failed Future before any repository read.
      ordering <- Future(sorts.getOrElse(query.sort, throw new IllegalArgumentException(s"No such sort. (${query.sort})")))
      watchings <- visibleWatchingsOf(userId)
    } yield {
      // An empty issueId filter takes every issue, and a None resourceAlreadyRead takes both read
      // and unread watchings.
      val found = watchings.filter(w => (query.issueId.isEmpty || query.issueId.contains(w.userWatch.issueId)) &&
        query.resourceAlreadyRead.forall(_ == w.userWatch.resourceAlreadyRead))
      // Descending reverses the ordering, and the slice starts at the offset, which defaults to 0.
      // Offset 20 with count 10 gives positions 20 to 29, and a slice past the end gives fewer
      // results or none.
      found.sorted(if (query.order == Order.Ascending) ordering else ordering.reverse).slice(query.offset.getOrElse(0), query.offset.getOrElse(0) + query.count)
    }

  def countWatchingsOfUser(userId: UserId, alreadyRead: Option[Boolean], resourceAlreadyRead: Option[Boolean])(implicit context: UserContext): Future[Int] =
    // Each None flag matches both values of its flag.
    visibleWatchingsOf(userId).map(_.count(w => alreadyRead.forall(_ == w.userWatch.alreadyRead) && resourceAlreadyRead.forall(_ == w.userWatch.resourceAlreadyRead)))

  def addUserWatch(command: AddUserWatchCommand)(implicit context: UserContext): Future[ProjectResource[UserWatchPayload]] =
    for {
      (project, issue) <- issueAccess.issueOf(command.issueIdOrKey)
      watchings <- userWatchRepository.watchingsOf(context.user.id)
      // A user may watch an issue only once.
      _ = if (watchings.exists(_.issueId == issue.id)) throw new IllegalArgumentException(s"The issue is already watched. (${command.issueIdOrKey})")
      now = DateTimes.now()
      watch <- userWatchRepository.store(UserWatch(userWatchRepository.nextId(), context.user.id, project.id, issue.id, command.note, now, now,
        alreadyRead = true, resourceAlreadyRead = true))
      payload <- issueApplicationService.payloadOf(project, issue)
    } yield ProjectResource(project, UserWatchPayload(watch, payload))

  def userWatchOfId(id: WatchId)(implicit context: UserContext): Future[UserWatchPayload] =
    // Only the requesting user's visible watchings are searched, so another user's watching, or
    // one whose issue can no longer be seen, fails as not found.
    visibleWatchingsOf(context.user.id).map(_.find(_.userWatch.id == id).getOrElse(throw new NoSuchElementException(s"No such watching. (${id.value})")))

  def updateUserWatch(id: WatchId, command: UpdateUserWatchCommand)(implicit context: UserContext): Future[UserWatchPayload] =
    // The note is replaced even by None, which clears it, and updated is stamped now.
    changed(id)(_.copy(note = command.note, updated = DateTimes.now()))

  def deleteWatch(id: WatchId)(implicit context: UserContext): Future[Unit] =
    // The lookup first confirms that the watching exists and can be seen, and only then removes
    // it.
    userWatchOfId(id).flatMap(_ => userWatchRepository.remove(id))

  /**
   * Unlike a note update, this leaves updated unchanged.
   */
  def markAsRead(id: WatchId)(implicit context: UserContext): Future[UserWatchPayload] = changed(id)(_.copy(resourceAlreadyRead = true))

  /** Marks all the user's watchings seen. */
  def markAsChecked(userId: UserId)(implicit context: UserContext): Future[Unit] =
    for {
      // Only the requesting user may mark his own watchings, and any other id fails as not found.
      _ <- Future(if (userId != context.user.id) throw new NoSuchElementException(s"No watchings of the user. (${userId.value})"))
      watchings <- userWatchRepository.watchingsOf(userId)
      // Every stored watching of the user is marked, including those whose issue he can no longer
      // see, and the stores run in parallel.
      _ <- Future.traverse(watchings)(w => userWatchRepository.store(w.copy(alreadyRead = true)))
    } yield ()

  private def changed(id: WatchId)(change: UserWatch => UserWatch)(implicit context: UserContext): Future[UserWatchPayload] =
    for {
      payload <- userWatchOfId(id)
      // The answer keeps the issue payload read before the change and swaps in only the stored
      // watching.
      changed <- userWatchRepository.store(change(payload.userWatch))
    } yield payload.copy(userWatch = changed)

  private def visibleWatchingsOf(userId: UserId)(implicit context: UserContext): Future[List[UserWatchPayload]] =
    for {
      projects <- projectAccess.memberProjects(all = true)
      watchings <- userWatchRepository.watchingsOf(userId)
      issues <- issueRepository.issuesOfSpace(context.space.id)
      // Watchings whose issue is missing from the space, or whose project the requesting user
      // cannot see, are dropped. The payloads keep the order of the watchings.
      payloads <- Future.traverse(watchings.flatMap(w => issues.find(_.id == w.issueId).flatMap(i => projects.find(_.id == i.projectId).map((w, _, i))))) {
        case (watch, project, issue) => issueApplicationService.payloadOf(project, issue).map(UserWatchPayload(watch, _))
      }
    } yield payloads
}
