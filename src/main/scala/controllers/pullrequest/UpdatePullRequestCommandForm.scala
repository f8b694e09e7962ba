/*
 * Binds and validates the fields for updating a pull request into an UpdatePullRequestCommand.
 * Length limits come from PullRequestValidator, and the patch and id mappings come from
 * BacklogForms.
 */
package controllers.pullrequest

import backlog.commons.play.data.BacklogForms
import play.api.data.Form
import backlog.domain.model.pullrequest.PullRequestValidator
import backlog.domain.model.pullrequest.UpdatePullRequestCommand
import controllers.support.FormSupport

object UpdatePullRequestCommandForm extends FormSupport[UpdatePullRequestCommand] {
  import play.api.data.Forms._
  import PullRequestValidator._
  import BacklogForms._

  /**
   * "notifiedUserId[]" carries brackets because repeated list values arrive under that key. The
   * mapping below names the field "notifiedUserId" and reads it as a list.
   */
  override val parameterSet =
    Set("summary", "description", "assigneeId", "issueId", "notifiedUserId[]", "comment")

  val form = Form(
    mapping(
      "summary" -> optional(text(minLength = minSummaryLength, maxLength = maxSummaryLength)),
      "description" -> optional(text(maxLength = maxDescriptionLength)),
      "assigneeId" -> patch(optional(userIdValue)),
      "issueId" -> patch(optional(issueIdValue)),
      "notifiedUserId" -> list(userIdValue),
      "comment" -> optional(text))(UpdatePullRequestCommand.apply)(UpdatePullRequestCommand.unapply))
}
