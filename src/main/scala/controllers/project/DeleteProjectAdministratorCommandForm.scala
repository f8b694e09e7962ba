/*
 * Turns the userId request field into a DeleteProjectAdministratorCommand with a Play form; apply
 * builds the command on bind and unapply reads it back to fill the form.
 */
package controllers.project

import play.api.data._
import play.api.data.Forms._

import backlog.application.api.project._
import backlog.commons.play.data.BacklogForms._
import controllers.support.FormSupport

object DeleteProjectAdministratorCommandForm extends FormSupport[DeleteProjectAdministratorCommand] {

  override val parameterSet = Set("userId")

  val form = Form(
    mapping(
      "userId" -> userIdValue
    )(DeleteProjectAdministratorCommand.apply)(DeleteProjectAdministratorCommand.unapply)
  )
}
