/*
 * Binds request data for a partial group update into an UpdateGroupCommand, where each field may
 * be left out.
 */
package controllers.group

import backlog.application.api.group.UpdateGroupCommand
import backlog.commons.play.data.BacklogForms
import backlog.domain.model.group.GroupValidator
import controllers.support.FormSupport

import play.api.data.Form
import play.api.data.Forms._

object UpdateGroupCommandForm extends FormSupport[UpdateGroupCommand] {
  override val parameterSet: Set[String] = Set("name", "members[]")
  /**
   * name binds to None when absent or empty, otherwise to a length-checked string. members wraps
   * the same user-ID list used for adding in BacklogForms.patchList.
   */
  val form = Form[UpdateGroupCommand](mapping(
    "name" -> optional(text(GroupValidator.minNameLength, GroupValidator.maxNameLength)),
    "members" -> BacklogForms.patchList(list(BacklogForms.userIdValue))
  )((name, members) => UpdateGroupCommand(name, members))(UpdateGroupCommand.unapply _))
}
