/*
 * Writes a star as JSON: its title and url, the presenter shaped by UserWrites, and its creation
 * time as ISO-8601 text.
 */
package backlog.infrastructure.json

import backlog.domain.model.UserContext
import backlog.domain.model.star.Star
import backlog.infrastructure.json.DefaultSpaceWrites.UserWrites
import backlog.infrastructure.json.JsonConverter.date
import play.api.libs.json._

object DefaultStarWrites {

  implicit object StarWrites extends WritesWithContext[Star] {
    def writes(o: Star)(implicit context: UserContext): JsValue = Json.obj(
      "id" -> o.id.value,
      "title" -> o.title,
      "url" -> o.url,
      "presenter" -> UserWrites.writes(o.presenter),
      "created" -> date(o.created))
  }
}
