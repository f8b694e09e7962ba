/*
 * Binds the notified user IDs in a request into an AddNotificationCommand and declares the one
 * accepted parameter name.
 */
package controllers.issue

import play.api.data._
import play.api.data.Forms._
import backlog.commons.play.data.BacklogForms
import controllers.support.FormSupport
import backlog.application.api.issue.AddNotificationCommand

object AddNotificationCommandForm extends FormSupport[AddNotificationCommand] {

  /**
   * Clients send the bracketed key; the mapping below binds it without brackets.
   */
  override val parameterSet: Set[String] = Set(
    "notifiedUserId[]"
  )

  val form = Form(
    mapping(
      "notifiedUserId" -> list(BacklogForms.userIdValue)
    )(AddNotificationCommand.apply)(AddNotificationCommand.unapply)
  )

}
