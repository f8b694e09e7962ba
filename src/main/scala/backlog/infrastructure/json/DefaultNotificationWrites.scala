/*
 * Writes notifications as JSON in two shapes. One is for the receiver: it has the project, the
 * sender and the notification's content. The other is an entry listed under a comment, which names
 * the notified user.
 */
package backlog.infrastructure.json

import backlog.domain.model.UserContext
import backlog.domain.model.notification.Notification
import backlog.infrastructure.json.DefaultProjectWrites.ProjectWrites
import backlog.infrastructure.json.DefaultSpaceWrites.UserWrites
import backlog.infrastructure.json.JsonConverter.date
import play.api.libs.json._

object DefaultNotificationWrites {

  /** A notification with what it tells of. */
  implicit object NotificationPayloadWrites extends WritesWithContext[Notification] {
    /**
     * The content object is merged in last, so any of its keys that match the fixed ones above
     * replace them.
     */
    def writes(o: Notification)(implicit context: UserContext): JsValue = Json.obj(
      "id" -> o.id.value,
      "alreadyRead" -> o.alreadyRead,
      "reason" -> o.reason.id,
      "resourceAlreadyRead" -> o.resourceAlreadyRead,
      "project" -> ProjectWrites.writes(o.project),
      "sender" -> UserWrites.writes(o.sender),
      "created" -> date(o.created)) ++ o.content
  }
}

object DefaultNotifiedUserWrites {

  /** A notification as the user notified. */
  implicit object NotifiedUserWrites extends WritesWithContext[Notification] {
    /**
     * Carries the notified user but no project, sender or content. CommentPayloadWrites lists
     * these entries under each comment.
     */
    def writes(o: Notification)(implicit context: UserContext): JsValue = Json.obj(
      "id" -> o.id.value,
      "alreadyRead" -> o.alreadyRead,
      "reason" -> o.reason.id,
      "user" -> UserWrites.writes(o.user),
      "resourceAlreadyRead" -> o.resourceAlreadyRead)
  }
}
