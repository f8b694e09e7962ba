/*
 * Binds the name parameter into an AddCategoryCommand, rejecting empty names and lengths outside
 * CategoryValidator's bounds; parameterSet lists that single key.
 */
package controllers.project

import play.api.data.Form
import play.api.data.Forms._
import backlog.application.api.project._
import backlog.domain.model.project.CategoryValidator
import controllers.support.FormSupport

object AddCategoryCommandForm extends FormSupport[AddCategoryCommand] {
  override val parameterSet = Set(
    "name"
  )

  val form = Form(
    mapping(
      "name" -> nonEmptyText(CategoryValidator.minNameLength, CategoryValidator.maxNameLength)
    )(AddCategoryCommand.apply)(AddCategoryCommand.unapply)
  )
}
