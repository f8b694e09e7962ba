/*
 * Binds activity-list query parameters into an ActivityQuery with a Play form mapping. When
 * absent, the activity types default to every known type, order defaults to descending and count
 * defaults to 20, while the ids stay optional.
 */
package controllers.activity

import backlog.application.api.activity.ActivityQuery
import backlog.commons.play.data.BacklogForms._
import backlog.support.Order
import controllers.support.FormSupport
import play.api.data.Form
import play.api.data.Forms._

object ActivityQueryForm extends FormSupport[ActivityQuery] {
  override val parameterSet: Set[String] = Set(
    "activityTypeId[]",
    "maxId",
    "minId",
    "order",
    "count"
  )

  val allActivityTypeList = backlog.domain.model.activity.ActivityType.all.toList

  /**
   * Count must be between 0 and 100 and each id at least 0. Values outside these ranges become
   * form errors instead of being clamped.
   */
  val form = Form(
    mapping(
      "activityTypeId" -> default(list(activityTypeValue).verifying(_.nonEmpty), allActivityTypeList),
      "maxId" -> optional(longNumber(min = 0)),
      "minId" -> optional(longNumber(min = 0)),
      "order" -> default(orderValue, Order.Descending),
      "count" -> default(number(min = 0, max = 100), 20)
    )(ActivityQuery.apply)(ActivityQuery.unapply))
}
