/*
 * Binds an add-comment request into an AddCommentCommand. Content defaults to an empty string when
 * it is absent, and notified user ids and attachment ids are read as lists.
 */
package controllers.issue

import play.api.data.Forms._
import play.api.data._
import backlog.application.api.issue._
import backlog.commons.play.data.BacklogForms._
import controllers.support.FormSupport

object AddCommentCommandForm extends FormSupport[AddCommentCommand] {

  override val parameterSet = Set(
    "content",
    "notifiedUserId[]",
    "attachmentId[]"
  )

  val form = Form(
    mapping(
      "content" -> default(text, ""),
      "notifiedUserId" -> list(userIdValue),
      "attachmentId" -> list(temporaryAttachmentIdValue)
    )(AddCommentCommand.apply)(AddCommentCommand.unapply)
  )

}
