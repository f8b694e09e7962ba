/*
 * Binds a partial project update into an UpdateProjectCommand: each of the nine fields may be
 * omitted and becomes None, while any supplied value is checked for length or boolean form.
 */
package controllers.project

import backlog.application.api.project.UpdateProjectCommand
import backlog.domain.model.project.ProjectValidator
import controllers.support.FormSupport
import play.api.data.Form
import play.api.data.Forms._

object UpdateProjectCommandForm extends FormSupport[UpdateProjectCommand] {

  import ProjectValidator._

  /**
   * Lists the same nine keys that the form below maps.
   */
  override val parameterSet: Set[String] = Set(
    "name",
    "key",
    "chartEnabled",
    "useResolvedForChart",
    "subtaskingEnabled",
    "projectLeaderCanEditProjectLeader",
    "useWikiTreeView",
    "textFormattingRule",
    "archived"
  )

  /**
   * Play's mapping passes values to apply by position, so this field order must match
   * UpdateProjectCommand's parameter order.
   */
  val form = Form(
    mapping(
      "name"                              -> optional(text(minNameLength, maxNameLength)),
      "key"                               -> optional(text(minKeyLength, maxKeyLength)),
      "chartEnabled"                      -> optional(boolean),
      "useResolvedForChart"               -> optional(boolean),
      "subtaskingEnabled"                 -> optional(boolean),
      "projectLeaderCanEditProjectLeader" -> optional(boolean),
      "useWikiTreeView"                   -> optional(boolean),
      "textFormattingRule"                -> optional(text(maxLength = 8)),
      "archived"                          -> optional(boolean)
    )(UpdateProjectCommand.apply)(UpdateProjectCommand.unapply)
  )
}
