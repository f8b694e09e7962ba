/*
 * Binds request data for creating a group into an AddGroupCommand. The name must be non-empty and
 * within GroupValidator's length bounds. Members become a list of user IDs, each checked by
 * BacklogForms.userIdValue, and the list is empty when no entries are sent.
 */
package controllers.group

import backlog.application.api.group.AddGroupCommand
import backlog.commons.play.data.BacklogForms
import backlog.domain.model.group.GroupValidator
import controllers.support.FormSupport

import play.api.data.Form
import play.api.data.Forms._

object AddGroupCommandForm extends FormSupport[AddGroupCommand] {
  override val parameterSet: Set[String] = Set(
    "name",
    "members[]"
  )
  val form = Form[AddGroupCommand](mapping(
    "name" -> nonEmptyText(GroupValidator.minNameLength, GroupValidator.maxNameLength),
    "members" -> list(BacklogForms.userIdValue)
  )((name, members) => AddGroupCommand(name, members))(AddGroupCommand.unapply _))
}
