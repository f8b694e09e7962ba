/*
 * Maps the substituteIssueTypeId request field into a DeleteIssueTypeCommand via a Play form whose
 * apply/unapply pair binds requests and refills the form from commands.
 */
package controllers.project

import play.api.data._
import play.api.data.Forms._

import backlog.application.api.project._
import backlog.commons.play.data.BacklogForms._
import controllers.support.FormSupport

object DeleteIssueTypeCommandForm extends FormSupport[DeleteIssueTypeCommand] {

  override val parameterSet = Set("substituteIssueTypeId")

  val form = Form(
    mapping(
      "substituteIssueTypeId" -> issueTypeIdValue
    )(DeleteIssueTypeCommand.apply)(DeleteIssueTypeCommand.unapply)
  )
}
