/*
 * Binds the "name" field into an UpdateCustomFieldItemCommand, failing validation when it is
 * missing or empty; parameterSet names the only expected parameter.
 */
package controllers.customfield

import play.api.data._
import play.api.data.Forms._
import controllers.support._
import backlog.application.api.customfield._

object UpdateCustomFieldItemCommandForm extends FormSupport[UpdateCustomFieldItemCommand] {
  override val parameterSet = Set("name")
  val form = Form(
    mapping(
      "name" -> nonEmptyText
    )(UpdateCustomFieldItemCommand.apply)(UpdateCustomFieldItemCommand.unapply)
  )
}
