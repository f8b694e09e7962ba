/*
 * Writes wiki pages, their histories and the recently viewed entries as JSON. A page's attachments
 * use the temporary files' writer and its shared files use the project writer's, so both match the
 * issue JSON. A recently viewed entry wraps the page writer under "page".
 */
package backlog.infrastructure.json

import backlog.application.api.wiki.WikiPayload
import backlog.domain.model.UserContext
import backlog.domain.model.file.StoredFile
import backlog.domain.model.wiki.{RecentlyViewedWiki, WikiHistory}
import backlog.infrastructure.json.DefaultProjectWrites.SharedFileWrites
import backlog.infrastructure.json.DefaultSpaceWrites.UserWrites
import backlog.infrastructure.json.JsonConverter.date
import play.api.libs.json._

object DefaultWikiWrites {

  /**
   * Kept implicit, so importers resolve attachments with this same writer.
   */
  implicit val AttachmentWrites: WritesWithContext[StoredFile] = DefaultTemporaryWrites.AttachmentWrites

  implicit object WikiPayloadWrites extends WritesWithContext[WikiPayload] {
    def writes(o: WikiPayload)(implicit context: UserContext): JsValue = {
      val w = o.wiki
      Json.obj(
        "id" -> w.id.value,
        "projectId" -> w.projectId.value,
        "name" -> w.name,
        "content" -> w.content,
        "tags" -> w.tags,
        "attachments" -> o.attachments.map(AttachmentWrites.writes(_)),
        "sharedFiles" -> o.sharedFiles.map(SharedFileWrites.writes(_)),
        "createdUser" -> UserWrites.writes(w.createdUser),
        "created" -> date(w.created),
        "updatedUser" -> UserWrites.writes(w.updatedUser),
        "updated" -> date(w.updated))
    }
  }

  /**
   * A history entry names its page by wikiId and carries that version's name and content, with no
   * updating user.
   */
  implicit object WikiHistoryWrites extends WritesWithContext[WikiHistory] {
    def writes(o: WikiHistory)(implicit context: UserContext): JsValue = Json.obj(
      "wikiId" -> o.wikiId.value,
      "version" -> o.version,
      "name" -> o.name,
      "content" -> o.content,
      "createdUser" -> UserWrites.writes(o.createdUser),
      "created" -> date(o.created))
  }

  /**
   * Here "updated" is the viewed entry's time, not the page's own.
   */
  implicit object RecentlyViewedWikiWrites extends WritesWithContext[(WikiPayload, RecentlyViewedWiki)] {
    def writes(o: (WikiPayload, RecentlyViewedWiki))(implicit context: UserContext): JsValue =
      Json.obj("page" -> WikiPayloadWrites.writes(o._1), "updated" -> date(o._2.updated))
  }
}
