/*
 * Models a project's issues and comments, the records of issues a user viewed, and the sorts and
 * filters of an issue search, keeping issues and comments in memory behind Futures on the
 * IOContext's executor. FindIssueQuery.accepts checks one issue against every condition but the
 * keyword, with the caller telling whether the issue is a parent and whether it has attachments.
 * IssueSort gives an Ordering over one of the issue's values, chosen by the name a request uses.
 * IssueRepository numbers new issues per project under a lock in add, while store writes an issue
 * back without touching that numbering.
 */
package backlog.domain.model.issue

import java.time.{LocalDate, ZonedDateTime}
import javax.inject.Singleton

import backlog.domain.model.customfield.{CustomFieldParameter, CustomFieldQuery}
import backlog.domain.model.file.StoredFileId
import backlog.domain.model.project._
import backlog.domain.model.sharedfile.SharedFileId
import backlog.domain.model.space.{RecentlyViewedRepository, SpaceId, User, UserId}
import backlog.support.{IOContext, InMemoryStore, Order}

import scala.concurrent.Future

case class IssueId(value: Long)

case class AttachmentId(value: Long) {
  /**
   * Maps an attachment id to the stored file of the same number, without any lookup.
   */
  def fileId: StoredFileId = StoredFileId(value)
}

/**
 * An issue of a project, holding its settings and users as they were when it last changed.
 *
 * @param customFields the values of the custom fields that have one
 * @param keyId the issue's number in its project, after the project's key in the issue's key
 */
case class Issue(
  id: IssueId,
  spaceId: SpaceId,
  projectId: ProjectId,
  keyId: Long,
  parentIssueId: Option[IssueId],
  issueType: IssueType,
  summary: String,
  description: Option[String],
  resolution: Option[Resolution],
  priority: Priority,
  status: Status,
  assignee: Option[User],
  categories: List[Category],
  versions: List[Version],
  milestones: List[Version],
  startDate: Option[LocalDate],
  dueDate: Option[LocalDate],
  estimatedHours: Option[Float],
  actualHours: Option[Float],
  customFields: List[CustomFieldParameter],
  sharedFiles: List[SharedFileId],
  createdUser: User,
  created: ZonedDateTime,
  updatedUser: User,
  updated: ZonedDateTime) {

  /**
   * Joins the given project's key and keyId, e.g. key BLG and keyId 12 give BLG-12; nothing checks
   * that the project is the issue's own.
   */
  def key(project: Project): String = s"${project.projectKey}-$keyId"
}

case class RecentlyViewedIssue(userId: UserId, issueId: IssueId, updated: ZonedDateTime)

case class CommentId(value: Long)

case class Comment(id: CommentId, issueId: IssueId, content: String, createdUser: User, created: ZonedDateTime, updated: ZonedDateTime)

/** How issues are sorted: by a value of theirs, named as the request names it. */
sealed abstract class IssueSort(val name: String, val ordering: Ordering[Issue])

object IssueSort {
  case object SortId extends IssueSort("id", Ordering.by(_.id.value))
  case object SortIssueType extends IssueSort("issueType", Ordering.by(_.issueType.name))
  case object SortSummary extends IssueSort("summary", Ordering.by(_.summary))
  case object SortStatus extends IssueSort("status", Ordering.by(_.status.id))
  case object SortPriority extends IssueSort("priority", Ordering.by(_.priority.id))
  /**
   * Option orderings put None before any value, so in ascending order unassigned issues come
   * first.
   */
  case object SortAssignee extends IssueSort("assignee", Ordering.by(_.assignee.map(_.name)))
  /**
   * Dates compare by epoch day, and an issue without a start date sorts before those with one; due
   * dates below work the same way.
   */
  case object SortStartDate extends IssueSort("startDate", Ordering.by(_.startDate.map(_.toEpochDay)))
  case object SortDueDate extends IssueSort("dueDate", Ordering.by(_.dueDate.map(_.toEpochDay)))
  case object SortEstimatedHours extends IssueSort("estimatedHours", Ordering.by(_.estimatedHours))
  case object SortActualHours extends IssueSort("actualHours", Ordering.by(_.actualHours))
  /**
   * Created and updated compare by instant in milliseconds, so the zone each time carries does not
   * change the order.
   */
  case object SortCreated extends IssueSort("created", Ordering.by(_.created.toInstant.toEpochMilli))
  case object SortCreatedUser extends IssueSort("createdUser", Ordering.by(_.createdUser.name))
  case object SortUpdated extends IssueSort("updated", Ordering.by(_.updated.toInstant.toEpochMilli))
  case object SortUpdatedUser extends IssueSort("updatedUser", Ordering.by(_.updatedUser.name))

  val all = List(SortId, SortIssueType, SortSummary, SortStatus, SortPriority, SortAssignee, SortStartDate, SortDueDate, SortEstimatedHours,
    SortActualHours, SortCreated, SortCreatedUser, SortUpdated, SortUpdatedUser)

  /**
   * The name must match exactly, case included; e.g. "Summary" fails with
   * IllegalArgumentException.
   */
  def apply(name: String): IssueSort = all.find(_.name == name).getOrElse(throw new IllegalArgumentException(s"No such sort. ($name)"))
}

/** Which issues to take by their parent and children: 0 all, 1 no child, 2 children, 3 neither, 4 parents. */
sealed abstract class ParentChildIssueCondition(val accepts: (Issue, Boolean) => Boolean)

object ParentChildIssueCondition {
  case object All extends ParentChildIssueCondition((_, _) => true)
  case object NotChild extends ParentChildIssueCondition((issue, _) => issue.parentIssueId.isEmpty)
  case object Child extends ParentChildIssueCondition((issue, _) => issue.parentIssueId.isDefined)
  /**
   * The Boolean is whether the issue is a parent, which only the caller knows; this case takes
   * issues that are neither child nor parent.
   */
  case object NotChildNotParent extends ParentChildIssueCondition((issue, parent) => issue.parentIssueId.isEmpty && !parent)
  case object Parent extends ParentChildIssueCondition((_, parent) => parent)

  /**
   * The value is an index into the list, so 0 gives All and 4 gives Parent; reordering the list
   * changes what each number means, and a value below 0 or above 4 fails because lift returns
   * None.
   */
  def apply(value: Int): ParentChildIssueCondition =
    List(All, NotChild, Child, NotChildNotParent, Parent).lift(value).getOrElse(throw new IllegalArgumentException(s"No such parentChild. ($value)"))
}

/** What an issue search asks for; an empty list asks for anything. */
case class FindIssueQuery(
  projectId: List[ProjectId],
  issueType: List[IssueTypeId],
  category: List[CategoryId],
  versionId: List[VersionId],
  milestoneId: List[VersionId],
  statusId: List[Status],
  priorityId: List[Priority],
  assigneeId: List[UserId],
  createdUserId: List[UserId],
  resolutionId: List[Resolution],
  createdSince: Option[LocalDate],
  createdUntil: Option[LocalDate],
  updatedSince: Option[LocalDate],
  updatedUntil: Option[LocalDate],
  startDateSince: Option[LocalDate],
  startDateUntil: Option[LocalDate],
  dueDateSince: Option[LocalDate],
  dueDateUntil: Option[LocalDate],
  parentChild: ParentChildIssueCondition,
  customField: List[CustomFieldQuery],
  attachment: Option[Boolean],
  sharedFile: Option[Boolean],
  sort: IssueSort,
  order: Order,
  keyword: Option[String],
  id: List[IssueId],
  parentIssueId: List[IssueId],
  offset: Option[Int],
  count: Int) {

  /**
   * Whether the issue meets every condition but the keyword, knowing whether it is a parent and
   * whether it has attachments.
   */
  def accepts(issue: Issue, parent: Boolean, attached: Boolean): Boolean = {
    // An empty condition passes; otherwise one of the issue's values must be listed, e.g. category
    // [1, 2] accepts an issue in categories [2, 5] and rejects one with no category.
    def any[A](condition: List[A])(values: List[A]) = condition.isEmpty || condition.exists(values.contains)
    // Both bounds are inclusive, and once a bound is given an issue without the date fails, e.g.
    // dueDateSince alone rejects an issue with no due date.
    def within(since: Option[LocalDate], until: Option[LocalDate])(date: Option[LocalDate]) =
      since.forall(s => date.exists(!_.isBefore(s))) && until.forall(u => date.exists(!_.isAfter(u)))
    // Created and updated compare by their local date in the zone they carry. A custom field the
    // issue holds no value in passes None to its condition, which every condition in
    // CustomFieldQuery rejects.
    any(projectId)(List(issue.projectId)) && any(issueType)(List(issue.issueType.id)) && any(category)(issue.categories.map(_.id)) &&
      any(versionId)(issue.versions.map(_.id)) && any(milestoneId)(issue.milestones.map(_.id)) && any(statusId)(List(issue.status)) &&
      any(priorityId)(List(issue.priority)) && any(assigneeId)(issue.assignee.map(_.id).toList) &&
      any(createdUserId)(List(issue.createdUser.id)) && any(resolutionId)(issue.resolution.toList) && any(id)(List(issue.id)) &&
      any(parentIssueId)(issue.parentIssueId.toList) && within(createdSince, createdUntil)(Some(issue.created.toLocalDate)) &&
      within(updatedSince, updatedUntil)(Some(issue.updated.toLocalDate)) && within(startDateSince, startDateUntil)(issue.startDate) &&
      within(dueDateSince, dueDateUntil)(issue.dueDate) && parentChild.accepts(issue, parent) && attachment.forall(_ == attached) &&
      sharedFile.forall(_ == issue.sharedFiles.nonEmpty) && customField.forall(q => q.condition.matches(issue.customFields.find(_.customFieldId == q.customFieldId).flatMap(_.value)))
  }
}

@Singleton
class IssueRepository {
  private val data = new InMemoryStore[IssueId, Issue]
  /**
   * The last keyId given in each project, read and written only inside add's lock; remove never
   * lowers it, so a project's numbers are never reused.
   */
  private val lastKeyIds = scala.collection.mutable.Map.empty[ProjectId, Long]

  def nextId(): IssueId = IssueId(data.nextId())

  def issueOfId(id: IssueId)(implicit io: IOContext): Future[Issue] = data.find(id, "issue")

  def issuesOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[List[Issue]] =
    Future(data.values.filter(_.spaceId == spaceId).sortBy(_.id.value))(io.executor)

  /** Stores a new issue of the project with the project's next number, never one given before. */
  def add(projectId: ProjectId)(create: Long => Issue)(implicit io: IOContext): Future[Issue] = Future {
    // Locking on data keeps two adds from reading the same last number; create gets last plus one,
    // so 1 for a project's first issue.
    data.synchronized {
      val issue = create(lastKeyIds.getOrElse(projectId, 0L) + 1)
      // The number recorded is the issue's own keyId, so create should build the issue with the
      // number it was given.
      lastKeyIds(projectId) = issue.keyId
      data.put(issue.id, issue)
    }
  }(io.executor)

  /**
   * Writes under the issue's own id and leaves lastKeyIds as it is, so an issue first stored here
   * does not advance its project's numbering.
   */
  def store(issue: Issue)(implicit io: IOContext): Future[Issue] = Future(data.put(issue.id, issue))(io.executor)

  def remove(id: IssueId)(implicit io: IOContext): Future[Unit] = Future(data.remove(id))(io.executor).map(_ => ())(io.executor)
}

@Singleton
class RecentlyViewedIssueRepository extends RecentlyViewedRepository[IssueId, RecentlyViewedIssue](view => (view.userId, view.issueId), _.updated)

@Singleton
class CommentRepository {
  private val data = new InMemoryStore[CommentId, Comment]

  def nextId(): CommentId = CommentId(data.nextId())

  def commentOfId(id: CommentId)(implicit io: IOContext): Future[Comment] = data.find(id, "comment")

  /**
   * A comment of another issue is never returned; the issue's comments come sorted by id value.
   */
  def commentsOf(issueId: IssueId)(implicit io: IOContext): Future[List[Comment]] =
    Future(data.values.filter(_.issueId == issueId).sortBy(_.id.value))(io.executor)

  def store(comment: Comment)(implicit io: IOContext): Future[Comment] = Future(data.put(comment.id, comment))(io.executor)
}
