/*
 * Defines a space's projects, their members, recently viewed projects and the per-project settings
 * (versions, categories and issue types), along with the fixed status, priority and resolution
 * lists and the validation limits. Each kind has an in-memory repository. Members are keyed by the
 * pair of project and user, so memberOf needs a single lookup. Versions, categories and issue
 * types share ProjectSettingRepository. It is given functions that build an id from a number, read
 * the number back, take a value's id and take its project, and it answers a value only for the
 * project that owns it. List queries sort by a numeric id, so their order is stable.
 */
package backlog.domain.model.project

import java.time.{LocalDate, ZonedDateTime}
import javax.inject.Singleton

import backlog.domain.model.space.{RecentlyViewedRepository, SpaceId, User, UserId}
import backlog.support.{IOContext, InMemoryStore}

import scala.concurrent.Future

/** Written as its number, as the controllers hand it on where a project's id or key is taken. */
case class ProjectId(value: Long) {
  /**
   * Replaces the case-class form ProjectId(7) with just 7, so interpolating a ProjectId yields the
   * bare number.
   */
  override def toString: String = value.toString
}

case class Project(
  id: ProjectId,
  spaceId: SpaceId,
  projectKey: String,
  name: String,
  chartEnabled: Boolean,
  useResolvedForChart: Boolean,
  subtaskingEnabled: Boolean,
  projectLeaderCanEditProjectLeader: Boolean,
  useWikiTreeView: Boolean,
  textFormattingRule: String,
  archived: Boolean)

/** A result that belongs to a project, answered with the project's id in a header. */
case class ProjectResource[T](project: Project, data: T)

/** @param leader whether the member administers the project */
case class ProjectUser(projectId: ProjectId, userId: UserId, leader: Boolean)

/** A member of a project, with whether he administers it. */
case class ProjectMember(user: User, administrator: Boolean)

case class RecentlyViewedProject(userId: UserId, projectId: ProjectId, updated: ZonedDateTime)

case class VersionId(value: Long)

case class Version(
  id: VersionId,
  projectId: ProjectId,
  name: String,
  description: Option[String],
  startDate: Option[LocalDate],
  releaseDueDate: Option[LocalDate],
  archived: Boolean)

case class CategoryId(value: Long)

case class Category(id: CategoryId, projectId: ProjectId, name: String)

case class IssueTypeId(value: Long)

case class IssueType(id: IssueTypeId, projectId: ProjectId, name: String, color: String)

/** The fixed states of an issue. */
case class Status(id: Int, name: String)

object Status {
  val all = List(Status(1, "Open"), Status(2, "In Progress"), Status(3, "Resolved"), Status(4, "Closed"))
}

case class Priority(id: Int, name: String)

object Priority {
  /**
   * Ids start at 2; no priority has id 1.
   */
  val all = List(Priority(2, "High"), Priority(3, "Normal"), Priority(4, "Low"))
}

case class Resolution(id: Int, name: String)

object Resolution {
  /**
   * Unlike Status, resolution ids start at 0.
   */
  val all = List(Resolution(0, "Fixed"), Resolution(1, "Won't Fix"), Resolution(2, "Invalid"), Resolution(3, "Duplication"),
    Resolution(4, "Cannot Reproduce"))
}

object ProjectValidator {
  val minNameLength = 1
  val maxNameLength = 255
  val minKeyLength = 1
  val maxKeyLength = 10
  /** A key starts with a capital letter, so that it never reads as a project's id. */
  val keyPattern = "[A-Z][A-Z0-9_]*"
}

object VersionValidator {
  val minNameLength = 1
  val maxNameLength = 255
  val minDescriptionLength = 0
  val maxDescriptionLength = 1000
}

object CategoryValidator {
  val minNameLength = 1
  val maxNameLength = 255
}

object IssueTypeValidator {
  val minNameLength = 1
  val maxNameLength = 255
  /**
   * The ten colors an issue type may take, each written as a lowercase #rrggbb string.
   */
  val colorList = List("#d32f2f", "#c2185b", "#7b1fa2", "#303f9f", "#1976d2", "#0097a7", "#388e3c", "#fbc02d", "#f57c00", "#5d4037")
}

@Singleton
class ProjectRepository {
  private val data = new InMemoryStore[ProjectId, Project]

  /**
   * Ids come from the store's counter, so a caller takes one before building the Project that it
   * then stores.
   */
  def nextId(): ProjectId = ProjectId(data.nextId())

  def projectOfId(id: ProjectId)(implicit io: IOContext): Future[Project] = data.find(id, "project")

  def allProjects(spaceId: SpaceId)(implicit io: IOContext): Future[List[Project]] =
    // Scans every project and keeps those of the space in ascending id order; archived projects
    // are not filtered out.
    Future(data.values.filter(_.spaceId == spaceId).sortBy(_.id.value))(io.executor)

  def store(project: Project)(implicit io: IOContext): Future[Project] = Future(data.put(project.id, project))(io.executor)

  def remove(id: ProjectId)(implicit io: IOContext): Future[Unit] = Future(data.remove(id))(io.executor).map(_ => ())(io.executor)
}

@Singleton
class ProjectUserRepository {
  private val data = new InMemoryStore[(ProjectId, UserId), ProjectUser]

  /**
   * True if the user leads any project at all, whichever project it is. It scans every membership.
   */
  def hasProjectLeaderRole(user: User)(implicit io: IOContext): Future[Boolean] =
    Future(data.values.exists(member => member.userId == user.id && member.leader))(io.executor)

  /**
   * A direct lookup by the (project, user) key; a user who is not a member gives None rather than
   * a failure.
   */
  def memberOf(projectId: ProjectId, userId: UserId)(implicit io: IOContext): Future[Option[ProjectUser]] =
    Future(data.get((projectId, userId)))(io.executor)

  def membersOf(projectId: ProjectId)(implicit io: IOContext): Future[List[ProjectUser]] =
    Future(data.values.filter(_.projectId == projectId).sortBy(_.userId.value))(io.executor)

  def store(member: ProjectUser)(implicit io: IOContext): Future[ProjectUser] =
    // The key is built from the member's own fields, so memberOf and remove reach the member with
    // the same pair.
    Future(data.put((member.projectId, member.userId), member))(io.executor)

  def remove(projectId: ProjectId, userId: UserId)(implicit io: IOContext): Future[Unit] =
    Future(data.remove((projectId, userId)))(io.executor).map(_ => ())(io.executor)
}

/**
 * Keys views by (user, project) and orders them by updated, as RecentlyViewedRepository requires.
 */
@Singleton
class RecentlyViewedProjectRepository extends RecentlyViewedRepository[ProjectId, RecentlyViewedProject](view => (view.userId, view.projectId), _.updated)

/**
 * One repository for each of a project's settings: versions, categories and issue types.
 */
abstract class ProjectSettingRepository[K, V](id: Long => K, number: K => Long, idOf: V => K, projectOf: V => ProjectId, what: String) {
  /**
   * Each subclass instance holds its own store, so versions, categories and issue types are kept
   * and numbered apart.
   */
  private val data = new InMemoryStore[K, V]

  /**
   * Wraps the store's next number in the constructor given, e.g. VersionId for versions.
   */
  def nextId(): K = id(data.nextId())

  /**
   * Looks the key up, then drops the value if it belongs to another project. A category of another
   * project therefore fails the same way as a missing one, with a message built from what and the
   * key.
   */
  def ofId(projectId: ProjectId, key: K)(implicit io: IOContext): Future[V] = Future {
    data.get(key).filter(projectOf(_) == projectId).getOrElse(throw new NoSuchElementException(s"No such $what. ($key)"))
  }(io.executor)

  def allOf(projectId: ProjectId)(implicit io: IOContext): Future[List[V]] =
    // K has no ordering, so values sort by the number read through number(idOf(v)): VersionId 3
    // and VersionId 1 come out as 1, 3.
    Future(data.values.filter(projectOf(_) == projectId).sortBy(v => number(idOf(v))))(io.executor)

  def store(value: V)(implicit io: IOContext): Future[V] = Future(data.put(idOf(value), value))(io.executor)

  /**
   * Unlike ofId, this does not check which project the value belongs to.
   */
  def remove(key: K)(implicit io: IOContext): Future[Unit] = Future(data.remove(key))(io.executor).map(_ => ())(io.executor)
}

@Singleton
class VersionRepository extends ProjectSettingRepository[VersionId, Version](VersionId, _.value, _.id, _.projectId, "version")

@Singleton
class CategoryRepository extends ProjectSettingRepository[CategoryId, Category](CategoryId, _.value, _.id, _.projectId, "category")

@Singleton
class IssueTypeRepository extends ProjectSettingRepository[IssueTypeId, IssueType](IssueTypeId, _.value, _.id, _.projectId, "issue type")
