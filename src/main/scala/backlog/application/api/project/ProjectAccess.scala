package backlog.application.api.project

import backlog.application.api.ApplicationService
import javax.inject.{Inject, Singleton}

import backlog.domain.model.UserContext
import backlog.domain.model.error.UnauthorizedOperationException
import backlog.domain.model.project._
import backlog.support.IOContextProvider

import scala.concurrent.Future

/**
 * Finds a project of the request's space by its id or its key, for a user who may see it (a member
 * or a space administrator) or administer it (a project administrator or a space administrator).
 */
@Singleton
class ProjectAccess @Inject() (
    protected val ioContextProvider: IOContextProvider,
    projectRepository: ProjectRepository,
    projectUserRepository: ProjectUserRepository) extends ApplicationService {

  def projectOf(projectIdOrKey: String)(implicit context: UserContext): Future[Project] =
    projectRepository.allProjects(context.space.id).map { projects =>
      projects.find(p => p.projectKey == projectIdOrKey || p.id.value.toString == projectIdOrKey)
        .getOrElse(throw new NoSuchElementException(s"No such project. ($projectIdOrKey)"))
    }

  /** The projects of the space that the user is a member of, and with all every one for an administrator. */
  def memberProjects(all: Boolean)(implicit context: UserContext): Future[List[Project]] =
    for {
      projects <- projectRepository.allProjects(context.space.id)
      members <- Future.sequence(projects.map(p => projectUserRepository.memberOf(p.id, context.user.id)))
    } yield projects.zip(members).collect { case (project, member) if member.isDefined || all && context.user.isAdmin => project }

  def readable(projectIdOrKey: String)(implicit context: UserContext): Future[Project] =
    withMember(projectIdOrKey)(_.isDefined)

  def administrable(projectIdOrKey: String)(implicit context: UserContext): Future[Project] =
    withMember(projectIdOrKey)(_.exists(_.leader))

  private def withMember(projectIdOrKey: String)(allowed: Option[ProjectUser] => Boolean)(implicit context: UserContext): Future[Project] =
    for {
      project <- projectOf(projectIdOrKey)
      member <- projectUserRepository.memberOf(project.id, context.user.id)
    } yield {
      if (!context.user.isAdmin && !allowed(member))
        throw new UnauthorizedOperationException(s"The user may not do this in the project. (${project.projectKey})")
      project
    }
}
