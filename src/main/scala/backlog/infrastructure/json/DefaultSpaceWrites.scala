/*
 * Writes a space, its notice, its disk usage and its users as JSON. The other writers take
 * UserWrites from here, so its keys fix the shape of a user across all of them.
 */
package backlog.infrastructure.json

import backlog.application.api.space.SpaceDiskUsage
import backlog.domain.model.UserContext
import backlog.domain.model.space._
import backlog.infrastructure.json.JsonConverter.date
import play.api.libs.json._

object DefaultSpaceWrites {

  implicit object SpaceWrites extends WritesWithContext[Space] {
    def writes(o: Space)(implicit context: UserContext): JsValue = Json.obj(
      "id" -> o.id.value,
      "spaceKey" -> o.spaceKey,
      "name" -> o.name,
      "ownerId" -> o.ownerId.map(_.value),
      "lang" -> o.lang.tag,
      "created" -> date(o.created),
      "updated" -> date(o.updated))
  }

  implicit object SpaceNotificationWrites extends WritesWithContext[SpaceNotification] {
    def writes(o: SpaceNotification)(implicit context: UserContext): JsValue =
      Json.obj("content" -> o.content, "updated" -> date(o.updated))
  }

  /** The notice of a space that has none. */
  object EmptySpaceInformationJson {
    /**
     * Gives the same keys as SpaceNotificationWrites, with empty content and a null time.
     */
    def apply(): JsValue = Json.obj("content" -> "", "updated" -> JsNull)
  }

  implicit object SpaceDiskUsageWrites extends WritesWithContext[SpaceDiskUsage] {
    def writes(o: SpaceDiskUsage)(implicit context: UserContext): JsValue =
      // Space-wide usage kinds sit flat beside capacity. Each project's detail repeats that flat
      // shape under "details", as ProjectDiskUsageWrites does.
      Json.obj("capacity" -> o.capacity) ++ JsObject(o.usage.mapValues(JsNumber(_)).toSeq) ++ Json.obj(
        "details" -> o.details.map(d => Json.obj("projectId" -> d.projectId.value) ++ JsObject(d.usage.mapValues(JsNumber(_)).toSeq)))
  }

  implicit object UserWrites extends WritesWithContext[User] {
    def writes(o: User)(implicit context: UserContext): JsValue = Json.obj(
      "id" -> o.id.value,
      "userId" -> o.userId,
      "name" -> o.name,
      "roleType" -> o.roleType.value,
      "lang" -> o.lang.map(_.tag),
      "mailAddress" -> o.mailAddress)
  }

  implicit object UserProfileWrites extends WritesWithContext[UserProfile] {
    def writes(o: UserProfile)(implicit context: UserContext): JsValue =
      // A profile is the user's JSON with "created" added, taken from the user's setting rather
      // than the user.
      UserWrites.writes(o.user).as[JsObject] + ("created" -> date(o.setting.created))
  }
}
