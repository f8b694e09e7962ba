/*
 * Writes a project activity as JSON. It holds the project in full, the activity type as its id,
 * the content as it stands and the creating user, with the time as ISO-8601 text.
 */
package backlog.infrastructure.json

import backlog.domain.model.UserContext
import backlog.domain.model.activity.ProjectActivity
import backlog.infrastructure.json.DefaultProjectWrites.ProjectWrites
import backlog.infrastructure.json.DefaultSpaceWrites.UserWrites
import backlog.infrastructure.json.JsonConverter.date
import play.api.libs.json._

object DefaultProjectActivityWrites {

  implicit object ProjectActivityWrites extends WritesWithContext[ProjectActivity] {
    def writes(o: ProjectActivity)(implicit context: UserContext): JsValue = Json.obj(
      "id" -> o.id.value,
      "project" -> ProjectWrites.writes(o.project),
      "type" -> o.activityType.id,
      "content" -> o.content,
      "createdUser" -> UserWrites.writes(o.createdUser),
      "created" -> date(o.created))
  }
}
