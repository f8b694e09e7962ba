package backlog.domain.model.customfield

import java.time.LocalDate

import backlog.domain.model.customfield.definition._
import backlog.domain.model.customfield.definition.CustomFieldType.{RadioFieldType, SingleListFieldType}

import scala.util.control.Exception.allCatch

/** A value that an issue holds in a custom field. */
sealed trait CustomFieldValue

case class TextValue(value: String) extends CustomFieldValue

case class NumericValue(value: Double) extends CustomFieldValue

case class DateValue(value: LocalDate) extends CustomFieldValue

/** The items chosen in a list field, and the text given besides them where the field allows input. */
case class ItemsValue(itemIds: List[Int], otherValue: Option[String]) extends CustomFieldValue

/** A custom field's value that a request sends for an issue: None where it sends the field empty. */
case class CustomFieldParameter(customFieldId: CustomFieldId, value: Option[CustomFieldValue])

object CustomFieldParameter {

  /**
   * The values that the request sends for the fields given, as customField_{id} (customField_{id}[] for several
   * items, customField_{id}_otherValue for the text of a list that allows input), checked against each field's kind
   * and settings. A field not sent has no parameter; a value that does not fit fails with IllegalArgumentException.
   */
  def fromMap(customFields: List[CustomField], data: Map[String, Seq[String]]): List[CustomFieldParameter] =
    customFields.flatMap { field =>
      val key = CustomFieldData.key(field.id)
      val sent = CustomFieldData.sent(data, key)
      val otherValue = data.get(key + "_otherValue")
      if (sent.isEmpty && otherValue.isEmpty) None
      else {
        val values = sent.getOrElse(Nil).filter(_.nonEmpty)
        val value: Option[CustomFieldValue] = field.setting match {
          case TextSetting => values.headOption.map(TextValue)
          case s: NumericSetting =>
            values.headOption.map(v => within(key, NumericCondition(s.min, s.max))(NumericValue(CustomFieldData.read(key, v)(_.toDouble))))
          case s: DateSetting =>
            values.headOption.map(v => within(key, DateCondition(s.min, s.max))(DateValue(CustomFieldData.read(key, v)(LocalDate.parse(_)))))
          case s: ListSetting =>
            val itemIds = values.map(CustomFieldData.read(key, _)(_.toInt)).distinct.toList
            val other = otherValue.flatMap(_.find(_.nonEmpty))
            if (itemIds.exists(id => !s.items.exists(_.id == id)) || other.isDefined && !s.allowInput ||
              itemIds.size > 1 && Seq(SingleListFieldType, RadioFieldType).contains(field.customFieldType))
              throw CustomFieldData.refused(key, "error.invalid")
            if (itemIds.isEmpty && other.isEmpty) None else Some(ItemsValue(itemIds, other))
        }
        if (field.required && value.isEmpty) throw CustomFieldData.refused(key, "error.required")
        Some(CustomFieldParameter(field.id, value))
      }
    }

  def fromMap(customFields: List[CustomField]): Map[String, Seq[String]] => List[CustomFieldParameter] = fromMap(customFields, _)

  private def within[V <: CustomFieldValue](key: String, range: CustomFieldCondition)(value: V): V =
    if (range.matches(Some(value))) value else throw CustomFieldData.refused(key, "error.range")
}

/** The request values of custom fields, as issues send them and searches name them. */
private[customfield] object CustomFieldData {
  def key(id: CustomFieldId): String = s"customField_${id.value}"

  /** The values sent under the key alone or as a list (key[], or key[0], key[1], ... once a form has bound them). */
  def sent(data: Map[String, Seq[String]], key: String): Option[Seq[String]] = {
    val values = data.collect { case (k, v) if k == key || k.startsWith(key + "[") => v }
    if (values.isEmpty) None else Some(values.flatten.toSeq)
  }

  def read[T](key: String, value: String)(parse: String => T): T = allCatch.opt(parse(value)).getOrElse(throw refused(key, "error.invalid"))

  /** Refused as a form error of the key is answered. */
  def refused(key: String, error: String) = new IllegalArgumentException(s"$error : $key")
}
