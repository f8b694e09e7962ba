/*
 * Writes a stored file as JSON. The issue, pull request and wiki writers take this same object, so
 * uploaded and attached files share one shape. A file with no creating user gets a null
 * createdUser.
 */
package backlog.infrastructure.json

import backlog.domain.model.UserContext
import backlog.domain.model.file.StoredFile
import backlog.infrastructure.json.DefaultSpaceWrites.UserWrites
import backlog.infrastructure.json.JsonConverter.date
import play.api.libs.json._

object DefaultTemporaryWrites {

  /** A stored file, temporary or attached. */
  implicit object AttachmentWrites extends WritesWithContext[StoredFile] {
    def writes(o: StoredFile)(implicit context: UserContext): JsValue = Json.obj(
      "id" -> o.id.value,
      "name" -> o.name,
      "size" -> o.size,
      "createdUser" -> o.createdUser.map(UserWrites.writes(_)),
      "created" -> date(o.created))
  }
}
