/*
 * Binds a partial version update into an UpdateVersionCommand, where each of the five fields in
 * parameterSet is optional.
 */
package controllers.project

import backlog.application.api.project.UpdateVersionCommand
import backlog.commons.play.data.BacklogForms._
import backlog.domain.model.project.VersionValidator
import controllers.support.FormSupport
import play.api.data.Form
import play.api.data.Forms._

object UpdateVersionCommandForm extends FormSupport[UpdateVersionCommand] {

  import VersionValidator._

  /**
   * These five names are exactly the mapping keys in form below, so a field added to or removed
   * from one set should be changed in the other as well.
   */
  override val parameterSet = Set("name", "description", "startDate", "releaseDueDate", "archived")

  /**
   * The five mapped values go to UpdateVersionCommand.apply positionally, so key order must match
   * its parameters; description and the two dates are wrapped in patch, unlike name and archived,
   * and the length limits come from VersionValidator.
   */
  val form = Form(
    mapping(
      "name"           -> optional(nonEmptyText(minNameLength, maxNameLength)),
      "description"    -> patch(optional(text(minDescriptionLength, maxDescriptionLength))),
      "startDate"      -> patch(optional(localDate)),
      "releaseDueDate" -> patch(optional(localDate)),
      "archived"       -> optional(boolean)
    )(UpdateVersionCommand.apply)(UpdateVersionCommand.unapply)
  )
}
