/*
 * Writes issues, their comments and the recently viewed issue entries as JSON. An issue's nested
 * parts go through the project, space and attachment writers. Its custom field values are joined
 * with their definitions from the payload, so that each value carries the field's id, type and
 * name.
 */
package backlog.infrastructure.json

import backlog.application.api.issue.{CommentPayload, IssuePayload}
import backlog.domain.model.UserContext
import backlog.domain.model.customfield._
import backlog.domain.model.customfield.definition.{CustomField, ListSetting}
import backlog.domain.model.issue.RecentlyViewedIssue
import backlog.infrastructure.json.DefaultProjectWrites._
import backlog.infrastructure.json.DefaultSpaceWrites.UserWrites
import backlog.infrastructure.json.JsonConverter.date
import play.api.libs.json._

object DefaultIssueWrites {

  /**
   * Reuses the temporary files' attachment writer, so issue attachments have the same shape as
   * uploaded files.
   */
  implicit val AttachmentWrites: WritesWithContext[backlog.domain.model.file.StoredFile] = DefaultTemporaryWrites.AttachmentWrites

  implicit object IssuePayloadWrites extends WritesWithContext[IssuePayload] {
    def writes(o: IssuePayload)(implicit context: UserContext): JsValue = {
      val i = o.issue
      // The issue key is built with the payload's project. A custom field value whose definition
      // is not among the payload's fields is dropped. A field with no value keeps only its id,
      // type and name.
      Json.obj(
        "id" -> i.id.value,
        "projectId" -> i.projectId.value,
        "issueKey" -> i.key(o.project),
        "keyId" -> i.keyId,
        "issueType" -> IssueTypeWrites.writes(i.issueType),
        "summary" -> i.summary,
        "description" -> i.description,
        "resolution" -> i.resolution.map(ResolutionWrites.writes(_)),
        "priority" -> PriorityWrites.writes(i.priority),
        "status" -> StatusWrites.writes(i.status),
        "assignee" -> i.assignee.map(UserWrites.writes(_)),
        "category" -> i.categories.map(CategoryWrites.writes(_)),
        "versions" -> i.versions.map(VersionWrites.writes(_)),
        "milestone" -> i.milestones.map(VersionWrites.writes(_)),
        "startDate" -> i.startDate.map(_.toString),
        "dueDate" -> i.dueDate.map(_.toString),
        "estimatedHours" -> i.estimatedHours,
        "actualHours" -> i.actualHours,
        "parentIssueId" -> i.parentIssueId.map(_.value),
        "createdUser" -> UserWrites.writes(i.createdUser),
        "created" -> date(i.created),
        "updatedUser" -> UserWrites.writes(i.updatedUser),
        "updated" -> date(i.updated),
        "customFields" -> i.customFields.flatMap(p => o.fields.find(_.id == p.customFieldId).map(field =>
          Json.obj("id" -> field.id.value, "fieldTypeId" -> field.customFieldType.id, "name" -> field.name) ++ p.value.fold(Json.obj())(valueOf(field, _)))),
        "attachments" -> o.attachments.map(AttachmentWrites.writes(_)),
        "sharedFiles" -> o.sharedFiles.map(SharedFileWrites.writes(_)))
    }

    /** A custom field's value: a list field's as its items, with the text given besides them. */
    private def valueOf(field: CustomField, value: CustomFieldValue): JsObject = value match {
      case TextValue(text) => Json.obj("value" -> text)
      case NumericValue(number) => Json.obj("value" -> number)
      case DateValue(day) => Json.obj("value" -> day.toString)
      // List values hold item ids, and each id is looked up among the field's list items. Ids no
      // longer in the list yield nothing, and so does a field whose setting is not a list. With
      // items 1 "A" and 2 "B" and ids {2, 9}, the value is [{id 2, name "B"}], in the list's
      // order.
      case ItemsValue(ids, other) =>
        val items = field.setting match {
          case list: ListSetting => list.items.filter(item => ids.contains(item.id))
          case _ => Nil
        }
        Json.obj("value" -> items.map(item => Json.obj("id" -> item.id, "name" -> item.name)), "otherValue" -> other)
    }
  }

  /**
   * Writes a comment together with the users it notified, through the notified-user writer.
   */
  implicit object CommentPayloadWrites extends WritesWithContext[CommentPayload] {
    def writes(o: CommentPayload)(implicit context: UserContext): JsValue = Json.obj(
      "id" -> o.comment.id.value,
      "content" -> o.comment.content,
      "createdUser" -> UserWrites.writes(o.comment.createdUser),
      "created" -> date(o.comment.created),
      "updated" -> date(o.comment.updated),
      "notifications" -> o.notifications.map(DefaultNotifiedUserWrites.NotifiedUserWrites.writes(_)))
  }

  /**
   * Pairs an issue with the user's viewed entry. Here "updated" is the entry's time, not the
   * issue's.
   */
  implicit object RecentlyViewedIssueWrites extends WritesWithContext[(IssuePayload, RecentlyViewedIssue)] {
    def writes(o: (IssuePayload, RecentlyViewedIssue))(implicit context: UserContext): JsValue =
      Json.obj("issue" -> IssuePayloadWrites.writes(o._1), "updated" -> date(o._2.updated))
  }
}
