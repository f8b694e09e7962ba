/*
 * Binds the single content field for editing a pull request comment. text(minLength = 1) rejects a
 * missing or empty value, and parameterSet admits only that one key.
 */
package controllers.pullrequest

import backlog.application.api.pullrequest.UpdatePullRequestCommentCommand
import play.api.data.Form
import controllers.support.FormSupport

object UpdatePullRequestCommentCommandForm extends FormSupport[UpdatePullRequestCommentCommand] {
  import play.api.data.Forms._

  override val parameterSet = Set("content")

  val form = Form(
    mapping("content" -> text(minLength = 1))(
      UpdatePullRequestCommentCommand.apply)(UpdatePullRequestCommentCommand.unapply))
}
