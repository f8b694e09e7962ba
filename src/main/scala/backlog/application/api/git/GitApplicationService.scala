/*
 * Lists a project's Git repositories by asking the Git host for the entries under the project's
 * key and giving each the id that GitRepositoryRepository holds for that project and name. The
 * repository data itself comes from the host; only the id is stored here. A single repository is
 * found by building the full list and searching it.
 */
package backlog.application.api.git

import backlog.application.api.ApplicationService
import javax.inject.{Inject, Singleton}

import backlog.application.api.project.ProjectAccess
import backlog.domain.model.UserContext
import backlog.domain.model.git._
import backlog.domain.model.project.ProjectResource
import backlog.support.IOContextProvider

import scala.concurrent.Future

@Singleton
class GitApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    access: ProjectAccess,
    host: GitHost,
    gitRepositoryRepository: GitRepositoryRepository) extends ApplicationService {

  /** The project's repositories on the Git host, by name. */
  def allRepositoriesOfProject(projectIdOrKey: String)(implicit context: UserContext): Future[ProjectResource[List[GitRepository]]] =
    // The user must be able to read the project before the host is asked.
    for {
      project <- access.readable(projectIdOrKey)
      // Future.sequence keeps the host's order; each entry costs one idOf call, and any failing
      // call fails the whole list.
      repositories <- Future.sequence(host.repositories(project.projectKey).map { entry =>
        gitRepositoryRepository.idOf(project.id, entry.name).map(GitRepository(_, project.id, entry.name, entry.description, entry.pushedAt))
      })
    } yield ProjectResource(project, repositories)

  /** One repository of the project, by its id or its name. */
  def repositoryOfId(projectIdOrKey: String, repoIdOrName: String)(implicit context: UserContext): Future[ProjectResource[GitRepository]] =
    allRepositoriesOfProject(projectIdOrKey).map { resource =>
      // The first repository in host order whose name equals the string, or whose numeric id
      // prints as it, wins. E.g. "12" matches a repository named 12 or one with id 12, whichever
      // comes first.
      ProjectResource(resource.project, resource.data.find(r => r.name == repoIdOrName || r.id.value.toString == repoIdOrName)
        .getOrElse(throw new NoSuchElementException(s"No such repository. ($repoIdOrName)")))
    }
}
