/*
 * Binds the userId request field, through the shared userIdValue mapping, into a
 * DeleteProjectMemberCommand; parameterSet names the same single field the mapping reads.
 */
package controllers.project

import play.api.data._
import play.api.data.Forms._

import backlog.application.api.project._
import backlog.commons.play.data.BacklogForms._
import controllers.support.FormSupport

object DeleteProjectMemberCommandForm extends FormSupport[DeleteProjectMemberCommand] {

  override val parameterSet = Set("userId")

  val form = Form(
    mapping(
      "userId" -> userIdValue
    )(DeleteProjectMemberCommand.apply)(DeleteProjectMemberCommand.unapply)
  )
}
