/*
 * Serves three kinds of project setting, versions, categories and issue types, through one generic
 * base class. A read needs a readable project and a change needs an administrable one. Every add,
 * update or delete is stored first and then recorded as an activity, using the matching entry of
 * the (added, updated, deleted) triple and the value serialized by the given writes. Each subclass
 * passes its repository, triple and writes, and builds or changes values through closures.
 * Deleting an issue type also moves its issues to a substitute type.
 */
package backlog.application.api.project

import backlog.application.api.ApplicationService
import java.time.LocalDate
import javax.inject.{Inject, Singleton}

import backlog.application.api.activity.ActivityApplicationService
import backlog.domain.model.UserContext
import backlog.domain.model.activity.ActivityType
import backlog.domain.model.issue.IssueRepository
import backlog.domain.model.project._
import backlog.infrastructure.json.DefaultProjectWrites.{CategoryWrites, IssueTypeWrites, VersionWrites}
import backlog.infrastructure.json.WritesWithContext
import backlog.support.IOContextProvider

import scala.concurrent.Future

/**
 * A new version always starts with archived = false.
 */
case class AddVersionCommand(name: String, description: Option[String], startDate: Option[LocalDate], releaseDueDate: Option[LocalDate])

/**
 * The nested options tell apart keep, clear and set. None keeps the stored value, Some(None)
 * clears it, and Some(Some(d)) sets it to d.
 */
case class UpdateVersionCommand(
  name: Option[String],
  description: Option[Option[String]],
  startDate: Option[Option[LocalDate]],
  releaseDueDate: Option[Option[LocalDate]],
  archived: Option[Boolean])

case class AddCategoryCommand(name: String)

case class UpdateCategoryCommand(name: String)

/**
 * The color is stored as the command gives it.
 */
case class AddIssueTypeCommand(name: String, color: String)

/**
 * A None keeps the stored name or color.
 */
case class UpdateIssueTypeCommand(name: Option[String], color: Option[String])

/**
 * The substitute must be another issue type of the same project.
 */
case class DeleteIssueTypeCommand(substituteIssueTypeId: IssueTypeId)

/**
 * What the project's settings share: members read them, project administrators change them, and
 * each change is recorded with its activity type (added, updated, deleted).
 */
abstract class ProjectSettingApplicationService[K, V](protected val ioContextProvider: IOContextProvider, access: ProjectAccess,
    repository: ProjectSettingRepository[K, V], activities: ActivityApplicationService, types: (ActivityType, ActivityType, ActivityType),
    writes: WritesWithContext[V]) extends ApplicationService {

  /**
   * Reading needs only a readable project, so any member or space administrator may list.
   */
  protected def all(projectIdOrKey: String)(implicit context: UserContext): Future[ProjectResource[List[V]]] =
    for {
      project <- access.readable(projectIdOrKey)
      values <- repository.allOf(project.id)
    } yield ProjectResource(project, values)

  protected def ofId(projectIdOrKey: String, id: K)(implicit context: UserContext): Future[ProjectResource[V]] =
    // The project is checked before the setting is looked up, and the lookup is scoped to that
    // project's id.
    for {
      project <- access.readable(projectIdOrKey)
      value <- repository.ofId(project.id, id)
    } yield ProjectResource(project, value)

  protected def add(projectIdOrKey: String)(create: (K, Project) => V)(implicit context: UserContext): Future[ProjectResource[V]] =
    for {
      project <- access.administrable(projectIdOrKey)
      // The id is taken from repository.nextId() and passed to the subclass's builder together
      // with the project.
      value <- repository.store(create(repository.nextId(), project))
      // The first entry of the triple marks the addition.
      resource <- recorded(project, types._1, value)
    } yield resource

  protected def update(projectIdOrKey: String, id: K)(change: V => V)(implicit context: UserContext): Future[ProjectResource[V]] =
    for {
      project <- access.administrable(projectIdOrKey)
      // The change closure receives the stored value, so fields the command leaves unset keep
      // their stored values.
      value <- repository.ofId(project.id, id)
      updated <- repository.store(change(value))
      // The second entry of the triple marks the update.
      resource <- recorded(project, types._2, updated)
    } yield resource

  protected def delete(projectIdOrKey: String, id: K)(implicit context: UserContext): Future[ProjectResource[V]] =
    for {
      project <- access.administrable(projectIdOrKey)
      // The value is read before removal, so the recorded activity carries the deleted value.
      // remove runs only once this lookup within the project has succeeded.
      value <- repository.ofId(project.id, id)
      _ <- repository.remove(id)
      // The third entry of the triple marks the deletion.
      resource <- recorded(project, types._3, value)
    } yield resource

  /** Records the change of the value with its activity type. */
  protected def recorded(project: Project, activityType: ActivityType, value: V)(implicit context: UserContext): Future[ProjectResource[V]] =
    // The resource is answered only after the activity is recorded; a recording failure fails the
    // whole call even though the store already happened.
    activities.record(project, activityType, writes.writes(value)).map(_ => ProjectResource(project, value))
}

@Singleton
class VersionApplicationService @Inject() (ioContextProvider: IOContextProvider, access: ProjectAccess, repository: VersionRepository,
    activities: ActivityApplicationService) extends ProjectSettingApplicationService[VersionId, Version](ioContextProvider, access, repository, activities,
    (ActivityType.VersionCreated, ActivityType.VersionUpdated, ActivityType.VersionDeleted), VersionWrites) {

  /**
   * All versions of the project, read through the shared base.
   */
  def allVersions(projectIdOrKey: String)(implicit context: UserContext) = all(projectIdOrKey)

  def addVersion(projectIdOrKey: String, command: AddVersionCommand)(implicit context: UserContext) =
    // The repository supplies the id; the new version belongs to the resolved project.
    add(projectIdOrKey)((id, project) =>
      Version(id, project.id, command.name, command.description, command.startDate, command.releaseDueDate, archived = false))

  def updateVersion(projectIdOrKey: String, id: VersionId, command: UpdateVersionCommand)(implicit context: UserContext) =
    // Each nested option follows the keep, clear or set rule of UpdateVersionCommand.
    update(projectIdOrKey, id)(version => version.copy(
      name = command.name.getOrElse(version.name),
      description = command.description.getOrElse(version.description),
      startDate = command.startDate.getOrElse(version.startDate),
      releaseDueDate = command.releaseDueDate.getOrElse(version.releaseDueDate),
      archived = command.archived.getOrElse(version.archived)))

  /**
   * Recorded as VersionDeleted, with the version's last state.
   */
  def deleteVersion(projectIdOrKey: String, id: VersionId)(implicit context: UserContext) = delete(projectIdOrKey, id)
}

@Singleton
class CategoryApplicationService @Inject() (ioContextProvider: IOContextProvider, access: ProjectAccess, repository: CategoryRepository,
    activities: ActivityApplicationService) extends ProjectSettingApplicationService[CategoryId, Category](ioContextProvider, access, repository, activities,
    (ActivityType.CategoryCreated, ActivityType.CategoryUpdated, ActivityType.CategoryDeleted), CategoryWrites) {

  def allCategory(projectIdOrKey: String)(implicit context: UserContext) = all(projectIdOrKey)

  def categoryOfId(projectIdOrKey: String, id: CategoryId)(implicit context: UserContext) = ofId(projectIdOrKey, id)

  def addCategory(projectIdOrKey: String, command: AddCategoryCommand)(implicit context: UserContext) =
    // A category holds only its id, project and name.
    add(projectIdOrKey)((id, project) => Category(id, project.id, command.name))

  def updateCategory(projectIdOrKey: String, id: CategoryId, command: UpdateCategoryCommand)(implicit context: UserContext) =
    // The name is always replaced, since the command requires it.
    update(projectIdOrKey, id)(_.copy(name = command.name))

  def deleteCategory(projectIdOrKey: String, id: CategoryId)(implicit context: UserContext) = delete(projectIdOrKey, id)
}

@Singleton
class IssueTypeApplicationService @Inject() (ioContextProvider: IOContextProvider, access: ProjectAccess, repository: IssueTypeRepository,
    activities: ActivityApplicationService, issueRepository: IssueRepository) extends ProjectSettingApplicationService[IssueTypeId, IssueType](ioContextProvider, access, repository, activities,
    (ActivityType.IssueTypeCreated, ActivityType.IssueTypeUpdated, ActivityType.IssueTypeDeleted), IssueTypeWrites) {

  def allIssueType(projectIdOrKey: String)(implicit context: UserContext) = all(projectIdOrKey)

  def issueTypeOfId(projectIdOrKey: String, id: IssueTypeId)(implicit context: UserContext) = ofId(projectIdOrKey, id)

  def addIssueType(projectIdOrKey: String)(command: AddIssueTypeCommand)(implicit context: UserContext) =
    // The name and color are stored as the command gives them.
    add(projectIdOrKey)((id, project) => IssueType(id, project.id, command.name, command.color))

  def updateIssueType(projectIdOrKey: String, id: IssueTypeId)(command: UpdateIssueTypeCommand)(implicit context: UserContext) =
    // Fields the command leaves unset keep their stored values.
    update(projectIdOrKey, id)(issueType => issueType.copy(name = command.name.getOrElse(issueType.name), color = command.color.getOrElse(issueType.color)))

  /** Deletes the issue type; its issues take the substitute, another issue type of the project. */
  def deleteIssueType(projectIdOrKey: String, id: IssueTypeId)(command: DeleteIssueTypeCommand)(implicit context: UserContext) =
    // The order of the steps matters. The access check and the substitute checks run before
    // delete, so a bad substitute leaves the issue type in place. Issues are moved only after the
    // deletion and its activity have succeeded.
    for {
      project <- access.administrable(projectIdOrKey)
      // Naming the deleted type itself as its substitute is refused; for example, deleting type 3
      // with substitute 3 fails.
      _ = if (command.substituteIssueTypeId == id) throw new IllegalArgumentException("The substitute is the issue type deleted.")
      // The substitute is looked up in the same project. A NoSuchElementException becomes an
      // IllegalArgumentException, and other failures pass through unchanged.
      substitute <- repository.ofId(project.id, command.substituteIssueTypeId).recover {
        case _: NoSuchElementException => throw new IllegalArgumentException(s"No such substitute issue type. (${command.substituteIssueTypeId.value})")
      }
      // delete repeats the administrable check, reads the type, removes it, and records
      // IssueTypeDeleted.
      deleted <- delete(projectIdOrKey, id)
      issues <- issueRepository.issuesOfSpace(context.space.id)
      // Every issue of the space is loaded and only those of the deleted type are rewritten.
      // Future.traverse stores them concurrently, and the call fails if any store fails.
      _ <- Future.traverse(issues.filter(_.issueType.id == id))(issue => issueRepository.store(issue.copy(issueType = substitute)))
    } yield deleted
}
