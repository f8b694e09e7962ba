/*
 * Binds project-creation parameters into an AddProjectCommand, with parameterSet naming the same
 * eight keys that the mapping reads.
 */
package controllers.project

import play.api.data.Form
import play.api.data.Forms._
import backlog.application.api.project._
import backlog.domain.model.project.ProjectValidator
import controllers.support.FormSupport

object AddProjectCommandForm extends FormSupport[AddProjectCommand] {
  override val parameterSet = Set(
    "name",
    "key",
    "chartEnabled",
    "useResolvedForChart",
    "subtaskingEnabled",
    "projectLeaderCanEditProjectLeader",
    "useWikiTreeView",
    "textFormattingRule"
  )

  /**
   * Name and key are required, non-empty and bounded by ProjectValidator's limits. The five flags
   * and textFormattingRule are optional, so a missing field binds to None, and textFormattingRule
   * fails above 8 characters. Field order must match AddProjectCommand.apply.
   */
  val form = Form(
    mapping(
      "name"                              -> nonEmptyText(ProjectValidator.minNameLength, ProjectValidator.maxNameLength),
      "key"                               -> nonEmptyText(ProjectValidator.minKeyLength, ProjectValidator.maxKeyLength),
      "chartEnabled"                      -> optional(boolean),
      "useResolvedForChart"               -> optional(boolean),
      "subtaskingEnabled"                 -> optional(boolean),
      "projectLeaderCanEditProjectLeader" -> optional(boolean),
      "useWikiTreeView"                   -> optional(boolean),
      "textFormattingRule"                -> optional(text(maxLength = 8))
    )(AddProjectCommand.apply)(AddProjectCommand.unapply)
  )
}
