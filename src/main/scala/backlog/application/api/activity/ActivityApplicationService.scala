package backlog.application.api.activity

import javax.inject.{Inject, Singleton}

import backlog.application.api.ApplicationService
import backlog.application.api.project.ProjectAccess
import backlog.application.api.webhook.WebhookApplicationService
import backlog.domain.model.UserContext
import backlog.domain.model.activity._
import backlog.domain.model.project.{Project, ProjectResource}
import backlog.domain.model.space.{DateTimes, UserId}
import backlog.support.{IOContextProvider, Order, PaginationQuery}
import play.api.libs.json.JsValue

import scala.concurrent.Future

/** Which activities to answer: of the types listed, a page of them by id. */
case class ActivityQuery(activityTypeId: List[ActivityType], maxId: Option[Long], minId: Option[Long], order: Order, count: Int) {
  def page(activities: List[ProjectActivity]): List[ProjectActivity] =
    PaginationQuery(maxId, minId, order, count).page(activities.filter(a => activityTypeId.contains(a.activityType)))(_.id.value)
}

@Singleton
class ActivityApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    access: ProjectAccess,
    activityRepository: ActivityRepository,
    webhookApplicationService: WebhookApplicationService) extends ApplicationService {

  /** Records a change made in the project, and sends it to the project's webhooks that take it. */
  def record(project: Project, activityType: ActivityType, content: JsValue)(implicit context: UserContext): Future[ProjectActivity] =
    activityRepository.store(ProjectActivity(activityRepository.nextId(), project, activityType, content, context.user, DateTimes.now())).map { activity =>
      webhookApplicationService.deliver(activity)
      activity
    }

  /** The activities of the projects that the user may see. */
  def allActivitiesOfSpace(query: ActivityQuery)(implicit context: UserContext): Future[List[ProjectActivity]] =
    readableActivities(query)(_ => true)

  def allActivitiesOfProject(projectIdOrKey: String, query: ActivityQuery)(implicit context: UserContext): Future[ProjectResource[List[ProjectActivity]]] =
    for {
      project <- access.readable(projectIdOrKey)
      activities <- readableActivities(query)(_.project.id == project.id)
    } yield ProjectResource(project, activities)

  /** What the user did in the projects that the requesting user may see. */
  def allActivitiesOfUser(userId: UserId, query: ActivityQuery)(implicit context: UserContext): Future[List[ProjectActivity]] =
    readableActivities(query)(_.createdUser.id == userId)

  private def readableActivities(query: ActivityQuery)(filter: ProjectActivity => Boolean)(implicit context: UserContext) =
    for {
      projects <- access.memberProjects(all = true)
      activities <- activityRepository.activitiesOfSpace(context.space.id)
    } yield query.page(activities.filter(filter).flatMap(a => projects.find(_.id == a.project.id).map(p => a.copy(project = p))))
}
