/*
 * Binds version fields into an AddVersionCommand with a Play form; only the name is required, and
 * the text lengths come from VersionValidator bounds.
 */
package controllers.project

import play.api.data._
import play.api.data.Forms._

import backlog.domain.model.project._
import backlog.application.api.project._
import controllers.support.FormSupport

object AddVersionCommandForm extends FormSupport[AddVersionCommand] {

  override val parameterSet = Set("name","description","startDate","releaseDueDate")

  /**
   * Play's optional yields None when a field is missing, so description, startDate and
   * releaseDueDate may all be left out of the request.
   */
  val form = Form(
    mapping(
      "name" -> nonEmptyText(VersionValidator.minNameLength, VersionValidator.maxNameLength),
      "description" -> optional(text(VersionValidator.minDescriptionLength, VersionValidator.maxDescriptionLength)),
      "startDate" -> optional(localDate),
      "releaseDueDate" -> optional(localDate)
    )(AddVersionCommand.apply)(AddVersionCommand.unapply)
  )
}
