/*
 * Writes a webhook as JSON. The activity types it listens to become a list of their ids, and
 * allEvent is written beside that list as stored. Users go through UserWrites, and times go
 * through the shared date format.
 */
package backlog.infrastructure.json

import backlog.domain.model.UserContext
import backlog.domain.model.webhook.Webhook
import backlog.infrastructure.json.DefaultSpaceWrites.UserWrites
import backlog.infrastructure.json.JsonConverter.date
import play.api.libs.json._

object DefaultWebhookWrites {

  implicit object WebhookPayloadWrites extends WritesWithContext[Webhook] {
    def writes(o: Webhook)(implicit context: UserContext): JsValue = Json.obj(
      "id" -> o.id.value,
      "name" -> o.name,
      "description" -> o.description,
      "hookUrl" -> o.hookUrl,
      "allEvent" -> o.allEvent,
      "activityTypeIds" -> o.activityTypes.map(_.id),
      "createdUser" -> UserWrites.writes(o.createdUser),
      "created" -> date(o.created),
      "updatedUser" -> UserWrites.writes(o.updatedUser),
      "updated" -> date(o.updated))
  }
}
