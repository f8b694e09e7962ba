/*
 * Writes a user's watch on an issue as JSON. The full issue is embedded through the issue writer,
 * in the same shape that writer gives it elsewhere. Both read flags, the note and the times come
 * from the watch itself.
 */
package backlog.infrastructure.json

import backlog.application.api.watch.UserWatchPayload
import backlog.domain.model.UserContext
import backlog.infrastructure.json.DefaultIssueWrites.IssuePayloadWrites
import backlog.infrastructure.json.JsonConverter.date
import play.api.libs.json._

object DefaultWatchWrites {

  implicit object UserWatchPayloadWrites extends WritesWithContext[UserWatchPayload] {
    def writes(o: UserWatchPayload)(implicit context: UserContext): JsValue = Json.obj(
      "id" -> o.userWatch.id.value,
      "resourceAlreadyRead" -> o.userWatch.resourceAlreadyRead,
      "alreadyRead" -> o.userWatch.alreadyRead,
      "note" -> o.userWatch.note,
      "issue" -> IssuePayloadWrites.writes(o.issue),
      "created" -> date(o.userWatch.created),
      "updated" -> date(o.userWatch.updated))
  }
}
