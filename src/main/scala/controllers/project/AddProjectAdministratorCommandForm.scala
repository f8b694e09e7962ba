/*
 * Binds the single userId parameter into an AddProjectAdministratorCommand, using the userIdValue
 * mapping from BacklogForms to convert the field.
 */
package controllers.project

import play.api.data.Form
import play.api.data.Forms._
import backlog.application.api.project._
import backlog.commons.play.data.BacklogForms._
import controllers.support.FormSupport

object AddProjectAdministratorCommandForm extends FormSupport[AddProjectAdministratorCommand] {
  override val parameterSet = Set(
    "userId"
  )

  val form = Form(
    mapping(
      "userId" -> userIdValue
    )(AddProjectAdministratorCommand.apply)(AddProjectAdministratorCommand.unapply)
  )
}
