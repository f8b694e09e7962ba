/*
 * Binds a single userId request field into an AddProjectMemberCommand through a Play form mapping,
 * and declares that field name as the form's parameter set.
 */
package controllers.project

import play.api.data._
import play.api.data.Forms._

import backlog.application.api.project._
import backlog.commons.play.data.BacklogForms._
import controllers.support.FormSupport

object AddProjectMemberCommandForm extends FormSupport[AddProjectMemberCommand] {

  override val parameterSet = Set("userId")

  val form = Form(
    mapping(
      "userId" -> userIdValue
    )(AddProjectMemberCommand.apply)(AddProjectMemberCommand.unapply)
  )
}
