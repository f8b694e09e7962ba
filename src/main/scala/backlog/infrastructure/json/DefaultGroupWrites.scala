/*
 * Writes a group and its members as JSON. Each member, the creating user and the updating user are
 * shaped by the space writers' UserWrites, and both timestamps are ISO-8601 text. The request's
 * context passes to every nested writer.
 */
package backlog.infrastructure.json

import backlog.application.api.group.GroupPayload
import backlog.domain.model.UserContext
import backlog.infrastructure.json.DefaultSpaceWrites.UserWrites
import backlog.infrastructure.json.JsonConverter.date
import play.api.libs.json._

object DefaultGroupWrites {

  implicit object GroupPayloadWrites extends WritesWithContext[GroupPayload] {
    def writes(o: GroupPayload)(implicit context: UserContext): JsValue = Json.obj(
      "id" -> o.group.id.value,
      "name" -> o.group.name,
      "members" -> o.members.map(UserWrites.writes(_)),
      "createdUser" -> UserWrites.writes(o.group.createdUser),
      "created" -> date(o.group.created),
      "updatedUser" -> UserWrites.writes(o.group.updatedUser),
      "updated" -> date(o.group.updated))
  }
}
