/*
 * Writes a custom field's definition as JSON. The common keys come first, and the setting's own
 * keys are merged in at the same level, chosen by the setting's kind. Date bounds and initial
 * dates are written as their text.
 */
package backlog.infrastructure.json

import backlog.domain.model.UserContext
import backlog.domain.model.customfield.definition._
import play.api.libs.json._

object DefaultCustomFieldWrites {

  implicit object CustomFieldWrites extends WritesWithContext[CustomField] {
    def writes(o: CustomField)(implicit context: UserContext): JsValue = Json.obj(
      "id" -> o.id.value,
      "typeId" -> o.customFieldType.id,
      "name" -> o.name,
      "description" -> o.description,
      "required" -> o.required,
      "applicableIssueTypes" -> o.applicableIssueTypes.map(_.value)) ++ (o.setting match {
      // A text field has no setting keys, so nothing is added to the common ones.
      case TextSetting => Json.obj()
      case s: NumericSetting => Json.obj("min" -> s.min, "max" -> s.max, "initialValue" -> s.initialValue, "unit" -> s.unit)
      case s: DateSetting => Json.obj("min" -> s.min.map(_.toString), "max" -> s.max.map(_.toString), "initialValueType" -> s.initialValueType,
        "initialDate" -> s.initialDate.map(_.toString), "initialShift" -> s.initialShift)
      case s: ListSetting => Json.obj("items" -> s.items.map(item => Json.obj("id" -> item.id, "name" -> item.name)),
        "allowInput" -> s.allowInput, "allowAddItem" -> s.allowAddItem)
    })
  }
}
