/*
 * Binds the single request field `content` into an `UpdateCommentCommand`, rejecting empty text.
 */
package controllers.issue

import play.api.data.Form
import play.api.data.Forms._
import controllers.support._
import backlog.application.api.issue.UpdateCommentCommand

object UpdateCommentCommandForm extends FormSupport[UpdateCommentCommand] {

  override val parameterSet = Set("content")

  val form = Form(
    mapping("content" -> nonEmptyText(1))(UpdateCommentCommand.apply)(UpdateCommentCommand.unapply)
  )

}
