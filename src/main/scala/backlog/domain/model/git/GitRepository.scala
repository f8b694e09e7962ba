package backlog.domain.model.git

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.project.ProjectId
import backlog.support.{IOContext, InMemoryStore}

import scala.concurrent.Future

case class GitRepositoryId(value: Long)

/**
 * A project's Git repository.
 *
 * @param description empty where the repository has none
 * @param pushedAt    the time of its newest commit; none while nothing is pushed
 */
case class GitRepository(id: GitRepositoryId, projectId: ProjectId, name: String, description: String, pushedAt: Option[ZonedDateTime])

/** A repository as the Git host holds it. */
case class GitRepositoryEntry(name: String, description: String, pushedAt: Option[ZonedDateTime])

/**
 * The Git host: the projects' bare repositories, by project key and repository name.
 */
trait GitHost {
  /** The project's repositories, by name. */
  def repositories(projectKey: String): List[GitRepositoryEntry]

  /** The names of the repository's branches, by name. */
  def branches(projectKey: String, name: String): List[String]
}

/**
 * The ids given to the repositories' names, each name keeping its id.
 */
@Singleton
class GitRepositoryRepository {
  private val data = new InMemoryStore[(ProjectId, String), GitRepositoryId]

  def idOf(projectId: ProjectId, name: String)(implicit io: IOContext): Future[GitRepositoryId] =
    Future(data.synchronized(data.get(projectId -> name).getOrElse(data.put(projectId -> name, GitRepositoryId(data.nextId())))))(io.executor)
}
