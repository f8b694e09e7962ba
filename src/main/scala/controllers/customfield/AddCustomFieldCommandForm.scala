/*
 * Turns an add-custom-field HTTP request into a typed command. The request is first bound only for
 * its typeId, which must be an integer from 1 to 8. That value picks one of four forms (text,
 * numeric, date or list), which binds the whole request again and yields either its form errors or
 * the command. Each form also overrides FormSupport's parameterSet with the request parameter
 * names it declares.
 */
package controllers.customfield

import backlog.application.api.customfield._
import backlog.domain.model.customfield.definition.{CustomFieldType, CustomFieldValidator}
import backlog.commons.play.data.BacklogForms._
import controllers.support.FormSupport
import play.api.data.Form
import play.api.data.Forms._
import play.api.data.FormError
import play.api.data.format.Formats._
import play.api.mvc.Request

object AddCustomFieldCommandForm {
  /**
   * Only typeId is read here and other parameters are ignored, so a missing name, for example, is
   * reported by the chosen sub-form rather than by this form.
   */
  val AddCustomFieldRequest = Form(single("typeId" -> number(1, 8)))

  // Binds the type id first, then delegates to the form for that kind of custom field
  def fromRequest(request: Request[_]): Either[Seq[FormError], AddCustomFieldCommand] = {
    // A missing, non-numeric or out-of-range typeId such as 9 fails here and returns its errors,
    // and no sub-form runs.
    AddCustomFieldRequest.bindFromRequest()(request).fold(
      formWithErrors => Left(formWithErrors.errors),
      typeId => typeId match {
        case CustomFieldType.InputTextFieldType.id | CustomFieldType.TextAreaFieldType.id => AddTextCustomFieldCommandForm.fromRequest(request)
        case CustomFieldType.NumericFieldType.id => AddNumericCustomFieldCommandForm.fromRequest(request)
        case CustomFieldType.DateFieldType.id => AddDateCustomFieldCommandForm.fromRequest(request)
        case CustomFieldType.SingleListFieldType.id | CustomFieldType.MultiListFieldType.id | CustomFieldType.CheckBoxFieldType.id |
             CustomFieldType.RadioFieldType.id => AddListCustomFieldCommandForm.fromRequest(request)
      }
    )
  }
}

object AddTextCustomFieldCommandForm extends FormSupport[AddTextCustomFieldCommand] {
  /**
   * The names use the bracketed request form applicableIssueTypes[], while the mapping key has no
   * brackets; Play's bindFromRequest rewrites repeated foo[] values into the indexed keys foo[0],
   * foo[1] that list() reads.
   */
  override val parameterSet: Set[String] =
    Set("typeId", "name", "applicableIssueTypes[]", "description", "required")

  val form = Form(
    mapping(
      "typeId" -> customFieldTypeValue,
      "name" -> nonEmptyText(CustomFieldValidator.minNameLength, CustomFieldValidator.maxNameLength),
      "applicableIssueTypes" -> list(issueTypeIdValue),
      "description" -> default(text(maxLength = CustomFieldValidator.maxDescriptionLength), ""),
      "required" -> default(boolean, false)
    )(AddTextCustomFieldCommand.apply)(AddTextCustomFieldCommand.unapply)
  )
}

object AddNumericCustomFieldCommandForm extends FormSupport[AddNumericCustomFieldCommand] {
  override val parameterSet: Set[String] =
    Set("typeId", "name", "applicableIssueTypes[]", "description", "required", "min", "max", "initialValue", "unit")

  val form = Form(
    mapping(
      "name" -> nonEmptyText(CustomFieldValidator.minNameLength, CustomFieldValidator.maxNameLength),
      "applicableIssueTypes" -> list(issueTypeIdValue),
      "description" -> default(text(maxLength = CustomFieldValidator.maxDescriptionLength), ""),
      "required" -> default(boolean, false),
      "min" -> optional(of[Double]),
      "max" -> optional(of[Double]),
      "initialValue" -> optional(of[Double]),
      "unit" -> optional(text)
    )(AddNumericCustomFieldCommand.apply)(AddNumericCustomFieldCommand.unapply)
  )
}

object AddDateCustomFieldCommandForm extends FormSupport[AddDateCustomFieldCommand] {
  override val parameterSet: Set[String] =
    Set("typeId", "name", "applicableIssueTypes[]", "description", "required", "min", "max", "initialValueType", "initialDate", "initialShift")

  val form = Form(
    mapping(
      "name" -> nonEmptyText(CustomFieldValidator.minNameLength, CustomFieldValidator.maxNameLength),
      "applicableIssueTypes" -> list(issueTypeIdValue),
      "description" -> default(text(maxLength = CustomFieldValidator.maxDescriptionLength), ""),
      "required" -> default(boolean, false),
      "min" -> optional(localDate),
      "max" -> optional(localDate),
      "initialValueType" -> optional(number(min = 1, max = 3)),
      "initialDate" -> optional(localDate),
      "initialShift" -> optional(number)
    )(AddDateCustomFieldCommand.apply)(AddDateCustomFieldCommand.unapply)
  )
}

object AddListCustomFieldCommandForm extends FormSupport[AddListCustomFieldCommand] {
  override val parameterSet: Set[String] =
    Set("typeId", "name", "applicableIssueTypes[]", "description", "required", "items[]", "allowInput", "allowAddItem")

  val form = Form(
    mapping(
      "typeId" -> customFieldTypeValue,
      "name" -> nonEmptyText(CustomFieldValidator.minNameLength, CustomFieldValidator.maxNameLength),
      "applicableIssueTypes" -> list(issueTypeIdValue),
      "description" -> default(text(maxLength = CustomFieldValidator.maxDescriptionLength), ""),
      "required" -> default(boolean, false),
      "items" -> list(nonEmptyText),
      "allowInput" -> default(boolean, false),
      "allowAddItem" -> default(boolean, false)
    )(AddListCustomFieldCommand.apply)(AddListCustomFieldCommand.unapply)
  )
}
