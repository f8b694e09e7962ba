package backlog.domain.model.customfield

import java.time.LocalDate

import backlog.domain.model.customfield.definition._

/** A condition on the value that an issue holds in a custom field. */
sealed trait CustomFieldCondition {
  /** Whether the value, None where the issue holds none, meets the condition. */
  def matches(value: Option[CustomFieldValue]): Boolean
}

/** A text that holds the keyword, in any case. */
case class TextCondition(keyword: String) extends CustomFieldCondition {
  def matches(value: Option[CustomFieldValue]): Boolean =
    value.collect { case TextValue(text) => text.toLowerCase }.exists(_.contains(keyword.toLowerCase))
}

/** A number from min to max, each included where given. */
case class NumericCondition(min: Option[Double], max: Option[Double]) extends CustomFieldCondition {
  def matches(value: Option[CustomFieldValue]): Boolean =
    value.collect { case NumericValue(number) => number }.exists(n => min.forall(_ <= n) && max.forall(n <= _))
}

/** A date from min to max, each included where given. */
case class DateCondition(min: Option[LocalDate], max: Option[LocalDate]) extends CustomFieldCondition {
  def matches(value: Option[CustomFieldValue]): Boolean =
    value.collect { case DateValue(date) => date }.exists(d => min.forall(!d.isBefore(_)) && max.forall(!d.isAfter(_)))
}

/** Any of the items chosen. */
case class ItemCondition(itemIds: List[Int]) extends CustomFieldCondition {
  def matches(value: Option[CustomFieldValue]): Boolean =
    value.collect { case ItemsValue(ids, _) => ids }.exists(_.exists(itemIds.contains))
}

/** An issue search's condition on one custom field. */
case class CustomFieldQuery(customFieldId: CustomFieldId, condition: CustomFieldCondition)

object CustomFieldQuery {
  private val Key = """customField_(\d{1,18})(?:_min|_max|\[\d*\])?""".r

  /** The ids of the fields that a search's parameters name. */
  def extractCustomFieldIds(data: Map[String, String]): List[CustomFieldId] =
    data.keys.collect { case Key(id) => CustomFieldId(id.toLong) }.toList.distinct

  /**
   * The search's conditions on the fields given: customField_{id} a keyword of a text, customField_{id}_min and
   * customField_{id}_max a range of numbers or dates, customField_{id}[] items of a list. A value that does not read
   * fails with IllegalArgumentException.
   */
  def fromMap(customFields: List[CustomField], data: Map[String, String]): List[CustomFieldQuery] =
    customFields.flatMap { field =>
      val key = CustomFieldData.key(field.id)
      def given(k: String) = data.get(k).filter(_.nonEmpty)
      def range[T](parse: String => T)(condition: (Option[T], Option[T]) => CustomFieldCondition) = {
        def bound(k: String) = given(k).map(CustomFieldData.read(k, _)(parse))
        val (min, max) = (bound(key + "_min"), bound(key + "_max"))
        if (min.isEmpty && max.isEmpty) None else Some(condition(min, max))
      }
      (field.setting match {
        case TextSetting => given(key).map(TextCondition)
        case _: NumericSetting => range(_.toDouble)(NumericCondition)
        case _: DateSetting => range(LocalDate.parse(_))(DateCondition)
        case _: ListSetting => CustomFieldData.sent(data.mapValues(Seq(_)), key).map(_.filter(_.nonEmpty).map(CustomFieldData.read(key, _)(_.toInt)))
          .filter(_.nonEmpty).map(ids => ItemCondition(ids.toList))
      }).map(CustomFieldQuery(field.id, _))
    }
}
