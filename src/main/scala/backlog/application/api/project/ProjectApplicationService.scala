/*
 * Serves the projects of the request's space: listing, reading, creating, changing and deleting
 * them, and managing their members and project administrators. Each method is one chain of futures
 * that checks access first, through ProjectAccess (readable or administrable) or the
 * space-administrator requirement, then reads or writes the repositories, and for most changes
 * records an activity last. Failures are thrown inside the chain, so they fail the returned future
 * instead of escaping the call, and later steps do not run. The command classes carry request
 * fields; a None in an update keeps the stored value.
 */
package backlog.application.api.project

import backlog.application.api.ApplicationService
import javax.inject.{Inject, Singleton}

import backlog.application.api.Permissions
import backlog.application.api.activity.ActivityApplicationService
import backlog.application.api.space.{ProjectDiskUsage, UserApplicationService}
import backlog.domain.model.UserContext
import backlog.domain.model.activity.ActivityType
import backlog.domain.model.file.{FileStore, StoredFileKind}
import backlog.domain.model.project._
import backlog.domain.model.space._
import backlog.infrastructure.json.DefaultProjectWrites.ProjectWrites
import backlog.infrastructure.json.DefaultSpaceWrites.UserWrites
import backlog.support.{FlagQuery, IOContextProvider, ImageResource, LocalImageResource}

import scala.concurrent.Future

/**
 * addProject fills unset options with defaults: false for the chart, resolved-for-chart,
 * subtasking and leader-may-edit-leader flags, true for the wiki tree view, and "markdown" for the
 * formatting rule.
 */
case class AddProjectCommand(
  name: String,
  key: String,
  chartEnabled: Option[Boolean],
  useResolvedForChart: Option[Boolean],
  subtaskingEnabled: Option[Boolean],
  projectLeaderCanEditProjectLeader: Option[Boolean],
  useWikiTreeView: Option[Boolean],
  textFormattingRule: Option[String])

/**
 * Each None keeps the project's current value. A given key must match ProjectValidator.keyPattern
 * and may not be used by another project of the space.
 */
case class UpdateProjectCommand(
  name: Option[String],
  key: Option[String],
  chartEnabled: Option[Boolean],
  useResolvedForChart: Option[Boolean],
  subtaskingEnabled: Option[Boolean],
  projectLeaderCanEditProjectLeader: Option[Boolean],
  useWikiTreeView: Option[Boolean],
  textFormattingRule: Option[String],
  archived: Option[Boolean])

case class AddProjectMemberCommand(userId: UserId)

case class DeleteProjectMemberCommand(userId: UserId)

/**
 * The user must already be a member of the project. Only the stored leader flag changes.
 */
case class AddProjectAdministratorCommand(userId: UserId)

/**
 * Clearing the leader flag keeps the user a member.
 */
case class DeleteProjectAdministratorCommand(userId: UserId)

@Singleton
class ProjectApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    access: ProjectAccess,
    projectRepository: ProjectRepository,
    projectUserRepository: ProjectUserRepository,
    recentlyViewedProjectRepository: RecentlyViewedProjectRepository,
    userRepository: UserRepository,
    userApplicationService: UserApplicationService,
    fileStore: FileStore,
    imageStorage: ImageStorage,
    activities: ActivityApplicationService) extends ApplicationService {

  /** The user's projects, or with all every project of the space for an administrator; archived filters when given. */
  def allProjects(archived: Option[Boolean], all: Boolean)(implicit context: UserContext): Future[List[Project]] =
    // archived None keeps every project; Some(true) keeps only archived ones and Some(false) only
    // the others.
    access.memberProjects(all).map(_.filter(project => archived.forall(_ == project.archived)))

  /** The project, counted as viewed by the user. */
  def projectOfIdOrKey(projectIdOrKey: String)(implicit context: UserContext): Future[Project] =
    for {
      // The view is stored only after the access check passes, so a refused read records nothing.
      project <- access.readable(projectIdOrKey)
      _ <- recentlyViewedProjectRepository.store(RecentlyViewedProject(context.user.id, project.id, DateTimes.now()))
    } yield project

  def recentlyViewedProjects()(implicit context: UserContext): Future[List[(Project, RecentlyViewedProject)]] =
    // Views keep the repository's order. A view whose project is no longer in the space finds no
    // project and is dropped by the flatMap.
    for {
      views <- recentlyViewedProjectRepository.viewsOf(context.user.id)
      projects <- projectRepository.allProjects(context.space.id)
    } yield views.flatMap(view => projects.find(_.id == view.projectId).map(_ -> view))

  def addProject(command: AddProjectCommand)(implicit context: UserContext): Future[Project] =
    for {
      // Future(...) runs the check inside the chain, so a refusal fails the future before the key
      // check or any write.
      _ <- Future(Permissions.requireAdministrator())
      _ <- checkKey(command.key, None)
      project <- projectRepository.store(Project(projectRepository.nextId(), context.space.id, command.key, command.name,
        command.chartEnabled.getOrElse(false), command.useResolvedForChart.getOrElse(false), command.subtaskingEnabled.getOrElse(false),
        command.projectLeaderCanEditProjectLeader.getOrElse(false), command.useWikiTreeView.getOrElse(true),
        command.textFormattingRule.getOrElse("markdown"), archived = false))
      // The creator is added as a plain member (leader = false), which makes the new project
      // readable to them through ProjectAccess.
      _ <- projectUserRepository.store(ProjectUser(project.id, context.user.id, leader = false))
      _ <- activities.record(project, ActivityType.ProjectCreated, ProjectWrites.writes(project))
    } yield project

  def updateProject(projectIdOrKey: String, command: UpdateProjectCommand)(implicit context: UserContext): Future[Project] =
    for {
      project <- access.administrable(projectIdOrKey)
      // The key is checked only when it is given. The project's own id is passed so that
      // resubmitting its current key does not count as a clash.
      _ <- command.key.fold(Future.successful(()))(checkKey(_, Some(project.id)))
      updated <- projectRepository.store(project.copy(
        name = command.name.getOrElse(project.name),
        projectKey = command.key.getOrElse(project.projectKey),
        chartEnabled = command.chartEnabled.getOrElse(project.chartEnabled),
        useResolvedForChart = command.useResolvedForChart.getOrElse(project.useResolvedForChart),
        subtaskingEnabled = command.subtaskingEnabled.getOrElse(project.subtaskingEnabled),
        projectLeaderCanEditProjectLeader = command.projectLeaderCanEditProjectLeader.getOrElse(project.projectLeaderCanEditProjectLeader),
        useWikiTreeView = command.useWikiTreeView.getOrElse(project.useWikiTreeView),
        textFormattingRule = command.textFormattingRule.getOrElse(project.textFormattingRule),
        archived = command.archived.getOrElse(project.archived)))
      _ <- activities.record(updated, ActivityType.ProjectUpdated, ProjectWrites.writes(updated))
    } yield updated

  def deleteProject(projectIdOrKey: String)(implicit context: UserContext): Future[Project] =
    for {
      // Only space administrators may delete; project administrators are refused here. No activity
      // is recorded for a deletion.
      _ <- Future(Permissions.requireAdministrator())
      project <- access.projectOf(projectIdOrKey)
      members <- projectUserRepository.membersOf(project.id)
      // Membership rows are removed concurrently, and all of them must succeed before the project
      // row is removed.
      _ <- Future.sequence(members.map(member => projectUserRepository.remove(project.id, member.userId)))
      _ <- projectRepository.remove(project.id)
    } yield project

  /** The project's icon: the blank placeholder when none was stored. */
  def projectImage(projectIdOrKey: String)(implicit context: UserContext): Future[ProjectResource[ImageResource]] =
    access.readable(projectIdOrKey).map { project =>
      // The file name comes from the numeric id, so project id 12 reads "project-12.png".
      val name = s"project-${project.id.value}.png"
      // A missing stored image falls back to ImageStorage.placeholder, so the answer always
      // carries image data.
      ProjectResource(project, LocalImageResource(name, imageStorage.imageOf(name).getOrElse(ImageStorage.placeholder)))
    }

  def diskUsageOfProject(projectIdOrKey: String)(implicit context: UserContext): Future[ProjectResource[ProjectDiskUsage]] =
    for {
      project <- access.readable(projectIdOrKey)
      // Every file of the space is loaded and then filtered in memory; files without a project id
      // never match.
      files <- fileStore.filesOfSpace(context.space.id)
    } yield {
      val projectFiles = files.filter(_.projectId.contains(project.id))
      // Each kind in StoredFileKind.all gets an entry, so a kind with no files maps to 0. For
      // example, two files of one kind with sizes 100 and 250 give 350 under that kind's name.
      ProjectResource(project, ProjectDiskUsage(project.id, StoredFileKind.all.map(kind => kind.name -> projectFiles.filter(_.kind == kind).map(_.size).sum).toMap))
    }

  def allUsersOfProject(projectIdOrKey: String)(implicit context: UserContext): Future[ProjectResource[List[User]]] =
    // Every member, administrator or not.
    membersOf(projectIdOrKey)(_ => true)

  def allProjectAdministratorsOfProject(projectIdOrKey: String)(implicit context: UserContext): Future[ProjectResource[List[User]]] =
    // Only members whose leader flag is set.
    membersOf(projectIdOrKey)(_.leader)

  def addProjectMember(projectIdOrKey: String, command: AddProjectMemberCommand)(implicit context: UserContext): Future[ProjectResource[User]] =
    for {
      project <- access.administrable(projectIdOrKey)
      // The user must be found by userApplicationService.userOfId before membership is checked.
      user <- userOfSpace(command.userId)
      member <- projectUserRepository.memberOf(project.id, user.id)
      // A second add of the same user fails with IllegalArgumentException instead of storing a
      // duplicate row.
      _ = if (member.isDefined) throw new IllegalArgumentException(s"The user is already a member. (${user.userId})")
      _ <- projectUserRepository.store(ProjectUser(project.id, user.id, leader = false))
      _ <- activities.record(project, ActivityType.ProjectUserAdded, UserWrites.writes(user))
    } yield ProjectResource(project, user)

  def deleteProjectMember(projectIdOrKey: String, command: DeleteProjectMemberCommand)(implicit context: UserContext): Future[ProjectResource[User]] =
    for {
      project <- access.administrable(projectIdOrKey)
      (user, _) <- memberOf(project, command.userId)
      // memberOf has already failed with IllegalArgumentException if the user is not a member, so
      // removal runs only for an existing member.
      _ <- projectUserRepository.remove(project.id, user.id)
      _ <- activities.record(project, ActivityType.ProjectUserRemoved, UserWrites.writes(user))
    } yield ProjectResource(project, user)

  /** Makes a member an administrator of the project. */
  def addProjectAdministrator(projectIdOrKey: String, command: AddProjectAdministratorCommand)(implicit context: UserContext): Future[ProjectResource[ProjectMember]] =
    // The member's row is stored with leader = true even if it was already set, and the activity
    // is recorded again.
    changeAdministrator(projectIdOrKey, command.userId, leader = true)

  def deleteProjectAdministrator(projectIdOrKey: String, command: DeleteProjectAdministratorCommand)(implicit context: UserContext): Future[ProjectResource[ProjectMember]] =
    changeAdministrator(projectIdOrKey, command.userId, leader = false)

  /** Project administrators change who administers the project only where the project lets them. */
  private def changeAdministrator(projectIdOrKey: String, userId: UserId, leader: Boolean)(implicit context: UserContext) =
    for {
      project <- access.administrable(projectIdOrKey)
      // administrable has already let in project administrators and space administrators. A
      // project administrator who is not a space administrator goes on only when the project's
      // projectLeaderCanEditProjectLeader flag is set; otherwise requireAdministrator refuses
      // them.
      _ = if (!context.user.isAdmin && !project.projectLeaderCanEditProjectLeader) Permissions.requireAdministrator()
      (user, member) <- memberOf(project, userId)
      // Only the leader flag changes on the existing membership row.
      _ <- projectUserRepository.store(member.copy(leader = leader))
      // The activity type follows the flag: ProjectAdministratorAdded when it is set,
      // ProjectAdministratorRemoved when it is cleared.
      _ <- activities.record(project, if (leader) ActivityType.ProjectAdministratorAdded else ActivityType.ProjectAdministratorRemoved, UserWrites.writes(user))
    } yield ProjectResource(project, ProjectMember(user, leader))

  private def membersOf(projectIdOrKey: String)(filter: ProjectUser => Boolean)(implicit context: UserContext) =
    for {
      project <- access.readable(projectIdOrKey)
      members <- projectUserRepository.membersOf(project.id)
      // The filter runs on the membership rows before any user lookup. Future.sequence keeps the
      // order of the members.
      users <- Future.sequence(members.filter(filter).map(member => userRepository.userOfId(member.userId, FlagQuery.True)))
    } yield ProjectResource(project, users)

  private def memberOf(project: Project, userId: UserId)(implicit context: UserContext): Future[(User, ProjectUser)] =
    for {
      user <- userOfSpace(userId)
      member <- projectUserRepository.memberOf(project.id, user.id)
    } yield (user, member.getOrElse(throw new IllegalArgumentException(s"The user is not a member. (${user.userId})")))

  /**
   * The user lookup shared by member additions and by memberOf.
   */
  private def userOfSpace(userId: UserId)(implicit context: UserContext): Future[User] = userApplicationService.userOfId(userId, Some(true))

  private def checkKey(key: String, of: Option[ProjectId])(implicit context: UserContext): Future[Unit] =
    // All projects of the space are loaded before the pattern check, so an invalid key also costs
    // one load.
    projectRepository.allProjects(context.space.id).map { projects =>
      if (!key.matches(ProjectValidator.keyPattern)) throw new IllegalArgumentException(s"A project key is capital letters, digits and underscores. ($key)")
      // A key clashes only with another project. Updating project 5 to "ABC" passes when project 5
      // already has "ABC", but fails when project 7 has it.
      if (projects.exists(p => p.projectKey == key && !of.contains(p.id))) throw new IllegalArgumentException(s"The project key is already used. ($key)")
    }
}
