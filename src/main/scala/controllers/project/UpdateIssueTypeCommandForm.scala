/*
 * Binds optional name and color fields into an UpdateIssueTypeCommand; an absent field becomes
 * None, and a present one must pass its checks.
 */
package controllers.project

import backlog.application.api.project.UpdateIssueTypeCommand
import backlog.domain.model.project.IssueTypeValidator
import controllers.support.FormSupport
import play.api.data.Form
import play.api.data.Forms.{mapping, optional, text}

object UpdateIssueTypeCommandForm extends FormSupport[UpdateIssueTypeCommand] {

  import IssueTypeValidator._

  override val parameterSet = Set("name", "color")

  val form = Form(
    mapping(
      "name"  -> optional(text(minNameLength, maxNameLength)),
      "color" -> optional(text(7, 7).verifying(colorList.contains(_)))
    )(UpdateIssueTypeCommand.apply)(UpdateIssueTypeCommand.unapply)
  )
}
