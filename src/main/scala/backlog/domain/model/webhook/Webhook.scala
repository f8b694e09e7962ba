/*
 * Defines a project's webhooks, the limits on their fields and their in-memory repository. takes
 * decides for each activity whether a webhook applies to it. Lookups by id also check the project,
 * so a webhook is reached only through its own project.
 */
package backlog.domain.model.webhook

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.activity.{ActivityType, ProjectActivity}
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.User
import backlog.support.{IOContext, InMemoryStore}

import scala.concurrent.Future

case class WebhookId(value: Long)

/**
 * An address that a project's activities are POSTed to: every activity with allEvent, else those
 * of the types listed.
 */
case class Webhook(
  id: WebhookId,
  projectId: ProjectId,
  name: String,
  description: String,
  hookUrl: String,
  allEvent: Boolean,
  activityTypes: List[ActivityType],
  createdUser: User,
  created: ZonedDateTime,
  updatedUser: User,
  updated: ZonedDateTime) {

  /**
   * allEvent overrides the list: with allEvent true, even an empty activityTypes takes every
   * activity. With allEvent false, only the listed types match.
   */
  def takes(activity: ProjectActivity): Boolean = allEvent || activityTypes.contains(activity.activityType)
}

object WebhookValidator {
  val minNameLength = 1
  val maxNameLength = 255
  val maxDescriptionLength = 1000
  val minHookUrlLength = 1
  val maxHookUrlLength = 2083
}

@Singleton
class WebhookRepository {
  private val data = new InMemoryStore[WebhookId, Webhook]

  def nextId(): WebhookId = WebhookId(data.nextId())

  def webhookOfId(projectId: ProjectId, id: WebhookId)(implicit io: IOContext): Future[Webhook] = Future {
    // A webhook that belongs to another project fails the same way as a missing one.
    data.get(id).filter(_.projectId == projectId).getOrElse(throw new NoSuchElementException(s"No such webhook. (${id.value})"))
  }(io.executor)

  def webhooksOf(projectId: ProjectId)(implicit io: IOContext): Future[List[Webhook]] =
    // The project's webhooks in ascending id order.
    Future(data.values.filter(_.projectId == projectId).sortBy(_.id.value))(io.executor)

  def store(webhook: Webhook)(implicit io: IOContext): Future[Webhook] = Future(data.put(webhook.id, webhook))(io.executor)

  /**
   * Unlike webhookOfId, this takes only the id and does not check the project.
   */
  def remove(id: WebhookId)(implicit io: IOContext): Future[Unit] = Future(data.remove(id))(io.executor).map(_ => ())(io.executor)
}
