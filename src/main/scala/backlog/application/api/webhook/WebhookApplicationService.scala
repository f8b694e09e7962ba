/*
 * Adds, lists, changes and removes a project's webhooks, each behind ProjectAccess.administrable,
 * so only project leaders and space administrators can reach them. deliver runs after an activity
 * is stored. It returns at once, and the listing and every POST run on futures that the caller
 * does not wait for, so their outcomes only reach the log.
 */
package backlog.application.api.webhook

import java.net.{HttpURLConnection, URL}
import javax.inject.{Inject, Singleton}

import backlog.application.api.ApplicationService
import backlog.application.api.project.ProjectAccess
import backlog.domain.model.UserContext
import backlog.domain.model.activity.{ActivityType, ProjectActivity}
import backlog.domain.model.project.ProjectResource
import backlog.domain.model.space.DateTimes
import backlog.domain.model.webhook._
import backlog.infrastructure.json.DefaultProjectActivityWrites.ProjectActivityWrites
import backlog.support.IOContextProvider
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Future

case class AddWebhookCommand(name: String, description: String, hookUrl: String, allEvent: Boolean, activityTypeIds: List[ActivityType])

/**
 * Each None keeps the webhook's current value.
 */
case class UpdateWebhookCommand(
  name: Option[String],
  description: Option[String],
  hookUrl: Option[String],
  allEvent: Option[Boolean],
  activityTypeIds: Option[List[ActivityType]])

/**
 * A project's webhooks, which its administrators keep; and the delivery of its activities to them.
 */
@Singleton
class WebhookApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    access: ProjectAccess,
    webhookRepository: WebhookRepository) extends ApplicationService with LazyLogging {

  def webhookOfId(projectIdOrKey: String, id: WebhookId)(implicit context: UserContext): Future[ProjectResource[WebhookJson]] =
    for {
      project <- access.administrable(projectIdOrKey)
      webhook <- webhookRepository.webhookOfId(project.id, id)
    } yield ProjectResource(project, webhook)

  def allWebhooksOfProject(projectIdOrKey: String)(implicit context: UserContext): Future[ProjectResource[List[WebhookJson]]] =
    for {
      project <- access.administrable(projectIdOrKey)
      webhooks <- webhookRepository.webhooksOf(project.id)
    } yield ProjectResource(project, webhooks)

  def addWebhook(projectIdOrKey: String, command: AddWebhookCommand)(implicit context: UserContext): Future[ProjectResource[WebhookJson]] =
    for {
      project <- access.administrable(projectIdOrKey)
      now = DateTimes.now()
      // The creator and the last updater start as the same user with the same instant.
      webhook <- webhookRepository.store(Webhook(webhookRepository.nextId(), project.id, command.name, command.description, command.hookUrl,
        command.allEvent, command.activityTypeIds, context.user, now, context.user, now))
    } yield ProjectResource(project, webhook)

  def updateWebhook(projectIdOrKey: String, id: WebhookId, command: UpdateWebhookCommand)(implicit context: UserContext): Future[ProjectResource[WebhookJson]] =
    for {
      // Going through webhookOfId checks both the access and the webhook's existence before
      // anything changes.
      ProjectResource(project, webhook) <- webhookOfId(projectIdOrKey, id)
      // The command's activityTypeIds fills the webhook's activityTypes field.
      updated <- webhookRepository.store(webhook.copy(
        name = command.name.getOrElse(webhook.name),
        description = command.description.getOrElse(webhook.description),
        hookUrl = command.hookUrl.getOrElse(webhook.hookUrl),
        allEvent = command.allEvent.getOrElse(webhook.allEvent),
        activityTypes = command.activityTypeIds.getOrElse(webhook.activityTypes),
        updatedUser = context.user,
        updated = DateTimes.now()))
    } yield ProjectResource(project, updated)

  def deleteWebhook(projectIdOrKey: String, id: WebhookId)(implicit context: UserContext): Future[ProjectResource[WebhookJson]] =
    for {
      // The webhook is read, with its access checked, before removal, and that read copy is what
      // the caller gets back.
      resource <- webhookOfId(projectIdOrKey, id)
      _ <- webhookRepository.remove(id)
    } yield resource

  /** POSTs the activity's JSON to each webhook of its project that takes it; a hook that fails is logged. */
  def deliver(activity: ProjectActivity)(implicit context: UserContext): Unit =
    // Only webhooks whose takes accepts the activity are posted to, each on its own future.
    webhookRepository.webhooksOf(activity.project.id).foreach(_.filter(_.takes(activity)).foreach { webhook =>
      // Any throw inside this block, such as a malformed URL or a connection error, ends in the
      // warning logged by failed.foreach.
      Future {
        val connection = new URL(webhook.hookUrl).openConnection().asInstanceOf[HttpURLConnection]
        connection.setRequestMethod("POST")
        // setDoOutput must be set before a request body can be written.
        connection.setDoOutput(true)
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // The body is the activity as ProjectActivityWrites renders it, sent as UTF-8 bytes to
        // match the header.
        connection.getOutputStream.write(ProjectActivityWrites.writes(activity).toString.getBytes("UTF-8"))
        // getResponseCode sends the request and waits for the answer.
        val status = connection.getResponseCode
        connection.disconnect()
        // Statuses of 300 and above are only logged, and nothing is retried.
        if (status >= 300) logger.warn(s"The webhook ${webhook.id.value} answered $status. (${webhook.hookUrl})")
      }.failed.foreach(e => logger.warn(s"The webhook ${webhook.id.value} failed. (${webhook.hookUrl})", e))
    })
}
