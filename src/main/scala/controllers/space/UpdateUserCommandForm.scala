/*
 * Binds a partial user update into an UpdateUserCommand. Each of the four fields is optional, so a
 * request may change any subset of them.
 */
package controllers.space

import play.api.data._
import play.api.data.Forms._
import controllers.support.FormSupport
import backlog.application.api.space.UpdateUserCommand
import backlog.commons.play.data.BacklogForms._
import backlog.domain.model.space.UserValidator

object UpdateUserCommandForm extends FormSupport[UpdateUserCommand] {
  override val parameterSet = Set("password", "name", "mailAddress", "roleType")

  val form = Form(
    mapping(
      "password" -> optional(nonEmptyText(UserValidator.minPasswordLength, UserValidator.maxPasswordLength)),
      "name" -> optional(nonEmptyText(UserValidator.minNameLength, UserValidator.maxNameLength)),
      "mailAddress" -> optional(nonEmptyText(UserValidator.minMailAddressLength, UserValidator.maxMailAddressLength)),
      "roleType" -> optional(roleValue)
    )(UpdateUserCommand.apply)(UpdateUserCommand.unapply)
  )

}
