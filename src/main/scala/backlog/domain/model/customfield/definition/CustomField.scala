package backlog.domain.model.customfield.definition

import java.time.LocalDate
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Singleton

import backlog.domain.model.project.{IssueTypeId, ProjectId, ProjectSettingRepository}

case class CustomFieldId(value: Long)

/** The kind of a custom field, by its type id. */
sealed abstract class CustomFieldType(val id: Int)

object CustomFieldType {
  case object InputTextFieldType extends CustomFieldType(1)
  case object TextAreaFieldType extends CustomFieldType(2)
  case object NumericFieldType extends CustomFieldType(3)
  case object DateFieldType extends CustomFieldType(4)
  case object SingleListFieldType extends CustomFieldType(5)
  case object MultiListFieldType extends CustomFieldType(6)
  case object CheckBoxFieldType extends CustomFieldType(7)
  case object RadioFieldType extends CustomFieldType(8)

  val all = List(InputTextFieldType, TextAreaFieldType, NumericFieldType, DateFieldType, SingleListFieldType, MultiListFieldType,
    CheckBoxFieldType, RadioFieldType)

  def of(id: Int): Option[CustomFieldType] = all.find(_.id == id)
}

/** The settings of a field's kind: none for texts, a range for numbers and dates, items for lists. */
sealed trait CustomFieldSetting

case object TextSetting extends CustomFieldSetting

case class NumericSetting(min: Option[Double], max: Option[Double], initialValue: Option[Double], unit: Option[String]) extends CustomFieldSetting

/** @param initialValueType 1 today, 2 today shifted by initialShift days, 3 initialDate */
case class DateSetting(min: Option[LocalDate], max: Option[LocalDate], initialValueType: Option[Int], initialDate: Option[LocalDate],
  initialShift: Option[Int]) extends CustomFieldSetting

/** @param allowInput whether an issue may hold a text of its own besides the items */
case class ListSetting(items: List[CustomFieldItem], allowInput: Boolean, allowAddItem: Boolean) extends CustomFieldSetting

case class CustomFieldItem(id: Int, name: String)

/** A field that the issues of a project's applicable issue types hold a value in. */
case class CustomField(
  id: CustomFieldId,
  projectId: ProjectId,
  customFieldType: CustomFieldType,
  name: String,
  description: String,
  required: Boolean,
  applicableIssueTypes: List[IssueTypeId],
  setting: CustomFieldSetting)

object CustomFieldValidator {
  val minNameLength = 1
  val maxNameLength = 255
  val maxDescriptionLength = 1000
}

@Singleton
class CustomFieldRepository extends ProjectSettingRepository[CustomFieldId, CustomField](CustomFieldId, _.value, _.id, _.projectId, "custom field") {
  private val itemIds = new AtomicInteger(0)

  def nextItemId(): Int = itemIds.incrementAndGet()
}
