package backlog.domain.model.project

import javax.inject.Singleton

import backlog.domain.model.space.{SpaceId, User, UserId}
import backlog.support.{IOContext, InMemoryStore}

import scala.concurrent.Future

case class ProjectId(value: Long)

case class Project(id: ProjectId, spaceId: SpaceId, projectKey: String, name: String)

/** A result that belongs to a project, answered with the project's id in a header. */
case class ProjectResource[T](project: Project, data: T)

/** @param leader whether the member administers the project */
case class ProjectUser(projectId: ProjectId, userId: UserId, leader: Boolean)

@Singleton
class ProjectUserRepository {
  private val data = new InMemoryStore[(ProjectId, UserId), ProjectUser]

  def hasProjectLeaderRole(user: User)(implicit io: IOContext): Future[Boolean] =
    Future(data.values.exists(member => member.userId == user.id && member.leader))(io.executor)
}
