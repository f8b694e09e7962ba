/*
 * Binds a request's "name" field into an AddCustomFieldItemCommand, rejecting empty values;
 * parameterSet lists the single accepted parameter for FormSupport.
 */
package controllers.customfield

import play.api.data._
import play.api.data.Forms._
import controllers.support._
import backlog.application.api.customfield._

object AddCustomFieldItemCommandForm extends FormSupport[AddCustomFieldItemCommand] {
  override val parameterSet = Set("name")
  val form = Form(
    mapping(
      "name" -> nonEmptyText
    )(AddCustomFieldItemCommand.apply)(AddCustomFieldItemCommand.unapply)
  )
}
