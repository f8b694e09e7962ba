/*
 * Binds the repeated fileId parameter into a LinkSharedFileCommand for linking shared files, with
 * FormSupport using parameterSet and form.
 */
package controllers.issue

import backlog.application.api.issue.LinkSharedFileCommand
import backlog.commons.play.data.BacklogForms
import controllers.support.FormSupport
import infrastructure.Constraints
import play.api.data.Form

object LinkSharedFileCommandForm extends FormSupport[LinkSharedFileCommand] {
  import play.api.data.Forms._

  override val parameterSet: Set[String] = Set(
    "fileId[]"
  )
  override val form: Form[LinkSharedFileCommand] = {
    Form(
      mapping(
        "fileId" -> list(BacklogForms.sharedFileIdValue).verifying(Constraints.nonEmptyList)
      )(LinkSharedFileCommand.apply)(LinkSharedFileCommand.unapply)
    )
  }
}
