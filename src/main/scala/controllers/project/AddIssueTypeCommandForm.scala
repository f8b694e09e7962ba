/*
 * Binds name and color into an AddIssueTypeCommand. The name must be non-empty and within
 * IssueTypeValidator's length bounds, and the color must be exactly seven characters and appear in
 * IssueTypeValidator.colorList.
 */
package controllers.project

import play.api.data.Form
import play.api.data.Forms._
import backlog.application.api.project._
import backlog.domain.model.project.IssueTypeValidator
import controllers.support.FormSupport

object AddIssueTypeCommandForm extends FormSupport[AddIssueTypeCommand] {
  override val parameterSet = Set(
    "name",
    "color"
  )

  val form = Form(
    mapping(
      "name"  -> nonEmptyText(IssueTypeValidator.minNameLength, IssueTypeValidator.maxNameLength),
      "color" -> text(minLength = 7, maxLength = 7).verifying(IssueTypeValidator.colorList.contains(_: String))
    )(AddIssueTypeCommand.apply)(AddIssueTypeCommand.unapply)
  )
}
