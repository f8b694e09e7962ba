/*
 * Binds and validates the five fields of a request that adds a user into an AddUserCommand. Every
 * text field is required and length-checked against UserValidator's limits.
 */
package controllers.space

import play.api.data._
import play.api.data.Forms._
import controllers.support.FormSupport
import backlog.application.api.space.AddUserCommand
import backlog.commons.play.data.BacklogForms._
import backlog.domain.model.space.UserValidator

object AddUserCommandForm extends FormSupport[AddUserCommand] {
  /**
   * Lists the same five keys that the mapping below binds.
   */
  override val parameterSet = Set("userId", "password", "name", "mailAddress", "roleType")

  /**
   * A missing or empty text field fails, as does one outside its min and max length; roleType is
   * bound by roleValue from BacklogForms.
   */
  val form = Form(
    mapping(
      "userId" -> nonEmptyText(UserValidator.minUserIdLength, UserValidator.maxUserIdLength),
      "password" -> nonEmptyText(UserValidator.minPasswordLength, UserValidator.maxPasswordLength),
      "name" -> nonEmptyText(UserValidator.minNameLength, UserValidator.maxNameLength),
      "mailAddress" -> nonEmptyText(UserValidator.minMailAddressLength, UserValidator.maxMailAddressLength),
      "roleType" -> roleValue
    )(AddUserCommand.apply)(AddUserCommand.unapply)
  )

}
