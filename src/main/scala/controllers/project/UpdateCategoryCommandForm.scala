/*
 * Binds a request's name field into an UpdateCategoryCommand, requiring it to be present,
 * non-empty and within CategoryValidator's length bounds.
 */
package controllers.project

import backlog.application.api.project.UpdateCategoryCommand
import backlog.domain.model.project.CategoryValidator
import controllers.support.FormSupport
import play.api.data.Form
import play.api.data.Forms.{mapping, nonEmptyText}

object UpdateCategoryCommandForm extends FormSupport[UpdateCategoryCommand] {

  import CategoryValidator._

  override val parameterSet = Set("name")

  /**
   * Name is not optional here, so an absent or empty value fails binding.
   */
  val form = Form(
    mapping(
      "name" -> nonEmptyText(minNameLength, maxNameLength)
    )(UpdateCategoryCommand.apply)(UpdateCategoryCommand.unapply)
  )
}
