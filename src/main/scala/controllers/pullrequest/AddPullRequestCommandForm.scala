/*
 * Binds creation parameters for a pull request into an AddPullRequestCommand, with the summary and
 * description lengths bounded by PullRequestValidator; parameterSet names the list fields with a
 * [] suffix.
 */
package controllers.pullrequest

import backlog.commons.play.data.BacklogForms
import backlog.domain.model.pullrequest.{ AddPullRequestCommand, PullRequestValidator }
import controllers.support.FormSupport
import play.api.data.Form
import play.api.data.Forms._

object AddPullRequestCommandForm extends FormSupport[AddPullRequestCommand] {

  override val parameterSet = Set("summary", "description", "base", "branch", "issueId", "assigneeId", "notifiedUserId[]", "attachmentId[]")

  /**
   * Fields map by position onto AddPullRequestCommand's apply and unapply, so their order must
   * match; an empty base or branch fails binding, and an absent issueId or assigneeId gives None.
   */
  val form = Form(
    mapping(
      "summary"        -> text(PullRequestValidator.minSummaryLength, PullRequestValidator.maxSummaryLength),
      "description"    -> text(maxLength = PullRequestValidator.maxDescriptionLength),
      "base"           -> text(minLength = 1),
      "branch"         -> text(minLength = 1),
      "issueId"        -> optional(BacklogForms.issueIdValue),
      "assigneeId"     -> optional(BacklogForms.userIdValue),
      "notifiedUserId" -> list(BacklogForms.userIdValue),
      "attachmentId"   -> list(BacklogForms.temporaryAttachmentIdValue)
    )(AddPullRequestCommand.apply)(AddPullRequestCommand.unapply)
  )

}
