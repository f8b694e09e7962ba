/*
 * Writes pull requests and their comments as JSON, with users through UserWrites and times as
 * ISO-8601 text. The status is written inline as id and name. An absent assignee or linked issue
 * becomes null.
 */
package backlog.infrastructure.json

import backlog.domain.model.UserContext
import backlog.domain.model.file.StoredFile
import backlog.domain.model.pullrequest.{PullRequest, PullRequestComment}
import backlog.infrastructure.json.DefaultSpaceWrites.UserWrites
import backlog.infrastructure.json.JsonConverter.date
import play.api.libs.json._

object DefaultPullRequestWrites {

  /**
   * The temporary files' attachment writer is offered as an implicit here, so code that imports
   * this object's members writes attachments in the same shape.
   */
  implicit val AttachmentWrites: WritesWithContext[StoredFile] = DefaultTemporaryWrites.AttachmentWrites

  implicit object PullRequestWrites extends WritesWithContext[PullRequest] {
    def writes(o: PullRequest)(implicit context: UserContext): JsValue = Json.obj(
      "id" -> o.id.value,
      "projectId" -> o.projectId.value,
      "repositoryId" -> o.repositoryId.value,
      "number" -> o.number,
      "summary" -> o.summary,
      "description" -> o.description,
      "base" -> o.base,
      "branch" -> o.branch,
      "status" -> Json.obj("id" -> o.status.id, "name" -> o.status.name),
      "assignee" -> o.assignee.map(UserWrites.writes(_)),
      "issueId" -> o.issueId.map(_.value),
      "createdUser" -> UserWrites.writes(o.createdUser),
      "created" -> date(o.created),
      "updatedUser" -> UserWrites.writes(o.updatedUser),
      "updated" -> date(o.updated))
  }

  /**
   * A comment carries its creating user and both times, but no updating user.
   */
  implicit object PullRequestCommentWrites extends WritesWithContext[PullRequestComment] {
    def writes(o: PullRequestComment)(implicit context: UserContext): JsValue = Json.obj(
      "id" -> o.id.value,
      "content" -> o.content,
      "createdUser" -> UserWrites.writes(o.createdUser),
      "created" -> date(o.created),
      "updated" -> date(o.updated))
  }
}
