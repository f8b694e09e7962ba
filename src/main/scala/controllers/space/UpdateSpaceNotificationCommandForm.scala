/*
 * Binds a single content field into an UpdateSpaceNotificationCommand; text accepts any string,
 * including an empty one, with no length check.
 */
package controllers.space

import play.api.data._
import play.api.data.Forms._
import controllers.support.FormSupport
import backlog.application.api.space.UpdateSpaceNotificationCommand

object UpdateSpaceNotificationCommandForm extends FormSupport[UpdateSpaceNotificationCommand] {
  override val parameterSet = Set("content")

  val form = Form(
    mapping(
      "content" -> text
    )(UpdateSpaceNotificationCommand.apply)(UpdateSpaceNotificationCommand.unapply)
  )

}
