/*
 * Turns an update request for a custom field into a typed update command, choosing the form by the
 * field's stored type rather than by anything in the request. Each per-type object pairs a set of
 * accepted parameter names with a Play form mapping, and the fromRequest the dispatcher calls on
 * them comes from FormSupport. All four forms share the name, applicableIssueTypes, description
 * and required fields with identical rules, and add only the fields of their own type. Binding
 * yields either the command or a sequence of FormErrors.
 */
package controllers.customfield

import play.api.mvc.Request
import play.api.data.{Forms, FormError}
import play.api.data.Forms.{optional, nonEmptyText}
import play.api.data.format.Formats._
import backlog.domain.model.customfield.definition.{CustomField, CustomFieldValidator}
import backlog.domain.model.customfield.definition.CustomFieldType._
import backlog.application.api.customfield._
import backlog.commons.play.data.BacklogForms._
import controllers.support.FormSupport

object UpdateCustomFieldCommandForm {

  // Binds the request with the form that fits the field's type
  def fromRequest(customField: CustomField, request: Request[_]): Either[Seq[FormError], UpdateCustomFieldCommand] = {
    // The form is chosen from the stored field, so a request cannot switch forms: a RadioFieldType
    // field is bound with the list form, whose mapping has no min or max, even if the request
    // sends them.
    customField.customFieldType match {
      case InputTextFieldType | TextAreaFieldType =>
        UpdateTextCustomFieldCommandForm.fromRequest(request)
      case NumericFieldType =>
        UpdateNumericCustomFieldCommandForm.fromRequest(request)
      case DateFieldType =>
        UpdateDateCustomFieldCommandForm.fromRequest(request)
      // These four types share one command, so items, allowInput and allowAddItem bind the same
      // way for each of them.
      case SingleListFieldType | MultiListFieldType | CheckBoxFieldType | RadioFieldType =>
        UpdateListCustomFieldCommandForm.fromRequest(request)
    }
  }
}

object UpdateTextCustomFieldCommandForm extends FormSupport[UpdateTextCustomFieldCommand] {

  /**
   * Multi-valued parameters carry "[]" here, as in applicableIssueTypes[], while the mapping below
   * uses the bare key, so a new parameter has to be added in both places.
   */
  override val parameterSet: Set[String] = Set(
    "name", "applicableIssueTypes[]", "description", "required"
  )

  /**
   * Values are passed to UpdateTextCustomFieldCommand.apply by position, so the field order must
   * match its parameters. A name sent as an empty string binds to None through optional rather
   * than failing nonEmptyText, while one outside minNameLength to maxNameLength is an error.
   */
  val form = play.api.data.Form(
    Forms.mapping(
      "name" -> optional(
        nonEmptyText(
          minLength = CustomFieldValidator.minNameLength,
          maxLength = CustomFieldValidator.maxNameLength
        )
      ),
      "applicableIssueTypes" -> patchList(Forms.list(issueTypeIdValue)),
      "description" -> patch(
        optional(Forms.text(maxLength = CustomFieldValidator.maxDescriptionLength))
      ),
      "required" -> optional(Forms.boolean)
    )(UpdateTextCustomFieldCommand.apply)(UpdateTextCustomFieldCommand.unapply)
  )
}

object UpdateNumericCustomFieldCommandForm extends FormSupport[UpdateNumericCustomFieldCommand] {

  override val parameterSet: Set[String] = Set(
    "name", "applicableIssueTypes[]", "description", "required", "min", "max", "initialValue", "unit"
  )

  /**
   * min, max and initialValue bind as Double, so "1.5" parses while "abc" yields a FormError under
   * that key.
   */
  val form = play.api.data.Form(
    Forms.mapping(
      "name" -> optional(
        nonEmptyText(
          minLength = CustomFieldValidator.minNameLength,
          maxLength = CustomFieldValidator.maxNameLength
        )
      ),
      "applicableIssueTypes" -> patchList(Forms.list(issueTypeIdValue)),
      "description" -> patch(
        optional(Forms.text(maxLength = CustomFieldValidator.maxDescriptionLength))
      ),
      "required" -> optional(Forms.boolean),
      "min" -> patch(optional(Forms.of[Double])),
      "max" -> patch(optional(Forms.of[Double])),
      "initialValue" -> patch(optional(Forms.of[Double])),
      "unit" -> patch(optional(Forms.text))
    )(UpdateNumericCustomFieldCommand.apply)(UpdateNumericCustomFieldCommand.unapply)
  )
}

object UpdateDateCustomFieldCommandForm extends FormSupport[UpdateDateCustomFieldCommand] {

  override val parameterSet: Set[String] = Set(
    "name", "applicableIssueTypes[]", "description", "required", "min", "max", "initialValueType", "initialDate", "initialShift"
  )

  /**
   * initialValueType accepts only 1 to 3, so "4" fails the max check. initialDate and initialShift
   * are plain optional values, not wrapped in patch like min and max.
   */
  val form = play.api.data.Form(
    Forms.mapping(
      "name" -> optional(
        nonEmptyText(
          minLength = CustomFieldValidator.minNameLength,
          maxLength = CustomFieldValidator.maxNameLength
        )
      ),
      "applicableIssueTypes" -> patchList(Forms.list(issueTypeIdValue)),
      "description" -> patch(
        optional(Forms.text(maxLength = CustomFieldValidator.maxDescriptionLength))
      ),
      "required" -> optional(Forms.boolean),
      "min" -> patch(optional(Forms.localDate)),
      "max" -> patch(optional(Forms.localDate)),
      "initialValueType" -> patch(optional(Forms.number(min = 1, max = 3))),
      "initialDate" -> optional(Forms.localDate),
      "initialShift" -> optional(Forms.number)
    )(UpdateDateCustomFieldCommand.apply)(UpdateDateCustomFieldCommand.unapply)
  )
}

object UpdateListCustomFieldCommandForm extends FormSupport[UpdateListCustomFieldCommand] {

  override val parameterSet: Set[String] = Set(
    "name", "applicableIssueTypes[]", "description", "required", "items[]", "allowInput", "allowAddItem"
  )

  /**
   * Each items[] value binds as free text with no length limit, and the list keeps the order in
   * which the values were sent.
   */
  val form = play.api.data.Form(
    Forms.mapping(
      "name" -> optional(
        nonEmptyText(
          minLength = CustomFieldValidator.minNameLength,
          maxLength = CustomFieldValidator.maxNameLength
        )
      ),
      "applicableIssueTypes" -> patchList(Forms.list(issueTypeIdValue)),
      "description" -> patch(
        optional(Forms.text(maxLength = CustomFieldValidator.maxDescriptionLength))
      ),
      "required" -> optional(Forms.boolean),
      "items" -> patchList(Forms.list(Forms.text)),
      "allowInput" -> optional(Forms.boolean),
      "allowAddItem" -> optional(Forms.boolean)
    )(UpdateListCustomFieldCommand.apply)(UpdateListCustomFieldCommand.unapply)
  )
}
