/*
 * Lists the kinds of project change under fixed numeric ids and records each change as a
 * ProjectActivity. A singleton repository stores the records in memory and lists those of one
 * space. Its reads and writes run as Futures on the executor of the IOContext passed in
 * implicitly.
 */
package backlog.domain.model.activity

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.project.Project
import backlog.domain.model.space.{SpaceId, User}
import backlog.support.{IOContext, InMemoryStore}
import play.api.libs.json.JsValue

import scala.concurrent.Future

case class ActivityId(value: Long)

/** What a change did, with its id in requests and answers. */
sealed abstract class ActivityType(val id: Int)

/**
 * The numbers 1 to 29 are what requests and answers carry, so renumbering a type changes what
 * clients send and receive.
 */
object ActivityType {
  case object IssueCreated extends ActivityType(1)
  case object IssueUpdated extends ActivityType(2)
  case object IssueCommented extends ActivityType(3)
  case object IssueDeleted extends ActivityType(4)
  case object WikiCreated extends ActivityType(5)
  case object WikiUpdated extends ActivityType(6)
  case object WikiDeleted extends ActivityType(7)
  case object CommentNotificationAdded extends ActivityType(8)
  case object PullRequestCreated extends ActivityType(9)
  case object PullRequestUpdated extends ActivityType(10)
  case object PullRequestCommented extends ActivityType(11)
  case object ProjectCreated extends ActivityType(12)
  case object ProjectUpdated extends ActivityType(13)
  case object ProjectUserAdded extends ActivityType(14)
  case object ProjectUserRemoved extends ActivityType(15)
  case object ProjectAdministratorAdded extends ActivityType(16)
  case object ProjectAdministratorRemoved extends ActivityType(17)
  case object VersionCreated extends ActivityType(18)
  case object VersionUpdated extends ActivityType(19)
  case object VersionDeleted extends ActivityType(20)
  case object CategoryCreated extends ActivityType(21)
  case object CategoryUpdated extends ActivityType(22)
  case object CategoryDeleted extends ActivityType(23)
  case object IssueTypeCreated extends ActivityType(24)
  case object IssueTypeUpdated extends ActivityType(25)
  case object IssueTypeDeleted extends ActivityType(26)
  case object CustomFieldCreated extends ActivityType(27)
  case object CustomFieldUpdated extends ActivityType(28)
  case object CustomFieldDeleted extends ActivityType(29)

  /**
   * of searches only this list, so a type left out of it could never be read from an id; all 29
   * types are listed now.
   */
  val all = List(IssueCreated, IssueUpdated, IssueCommented, IssueDeleted, WikiCreated, WikiUpdated, WikiDeleted,
    CommentNotificationAdded, PullRequestCreated, PullRequestUpdated, PullRequestCommented, ProjectCreated, ProjectUpdated,
    ProjectUserAdded, ProjectUserRemoved, ProjectAdministratorAdded, ProjectAdministratorRemoved, VersionCreated, VersionUpdated,
    VersionDeleted, CategoryCreated, CategoryUpdated, CategoryDeleted, IssueTypeCreated, IssueTypeUpdated, IssueTypeDeleted,
    CustomFieldCreated, CustomFieldUpdated, CustomFieldDeleted)

  /**
   * A linear search; an unknown id such as 99 yields None, which BacklogForms turns into
   * "error.activityType".
   */
  def of(id: Int): Option[ActivityType] = all.find(_.id == id)
}

/**
 * A change made in a project: its type, who made it and when, and the changed resource as JSON.
 *
 * @param project the project as it was; listings answer it as it is now
 */
case class ProjectActivity(id: ActivityId, project: Project, activityType: ActivityType, content: JsValue, createdUser: User, created: ZonedDateTime)

/**
 * The records live only in this instance's store, so Singleton makes every injection share the
 * same activities.
 */
@Singleton
class ActivityRepository {
  private val data = new InMemoryStore[ActivityId, ProjectActivity]

  /**
   * Ids come from the store, and callers take one here before building the activity they pass to
   * store.
   */
  def nextId(): ActivityId = ActivityId(data.nextId())

  def activitiesOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[List[ProjectActivity]] =
    // Activities are matched by the spaceId of the project saved with them, and the filtering runs
    // on io.executor rather than the caller's thread.
    Future(data.values.filter(_.project.spaceId == spaceId))(io.executor)

  /**
   * The activity is put under its own id, on io.executor.
   */
  def store(activity: ProjectActivity)(implicit io: IOContext): Future[ProjectActivity] = Future(data.put(activity.id, activity))(io.executor)
}
