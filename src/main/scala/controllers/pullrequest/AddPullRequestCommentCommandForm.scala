/*
 * Binds a pull request comment's content, notified users and attachment ids into an
 * AddPullRequestCommentCommand.
 */
package controllers.pullrequest

import backlog.application.api.pullrequest.AddPullRequestCommentCommand
import backlog.commons.play.data.BacklogForms
import controllers.support.FormSupport
import play.api.data.Form
import play.api.data.Forms._

object AddPullRequestCommentCommandForm extends FormSupport[AddPullRequestCommentCommand] {

  override val parameterSet = Set("content", "notifiedUserId[]", "attachmentId[]")

  /**
   * Empty content fails binding, while missing notifiedUserId or attachmentId parameters bind to
   * empty lists; field order follows the command's apply.
   */
  val form = Form(
    mapping(
      "content"        -> text(minLength = 1),
      "notifiedUserId" -> list(BacklogForms.userIdValue),
      "attachmentId"   -> list(BacklogForms.temporaryAttachmentIdValue)
    )(AddPullRequestCommentCommand.apply)(AddPullRequestCommentCommand.unapply)
  )

}
