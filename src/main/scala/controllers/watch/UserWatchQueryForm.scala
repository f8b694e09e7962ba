/*
 * Binds watch listing query parameters into UserWatchQuery, filling defaults when they are absent:
 * sort issueUpdated, descending order, count 20.
 */
package controllers.watch

import play.api.data._, Forms._
import backlog.commons.play.data.BacklogForms._
import backlog.support.Order
import backlog.domain.model.watch.UserWatchQuery
import controllers.support.FormSupport

object UserWatchQueryForm extends FormSupport[UserWatchQuery] {
  override val parameterSet = Set("issueId[]", "resourceAlreadyRead", "sort", "order", "offset", "count")

  /**
   * offset is optional but must be at least 0; a count outside 1 to 100, such as 150, fails
   * binding rather than being clamped.
   */
  val form = Form(
    mapping(
      "issueId" -> list(issueIdValue),
      "resourceAlreadyRead" -> optional(boolean),
      "sort" -> default(text, "issueUpdated"),
      "order" -> default(orderValue, Order.Descending),
      "offset" -> optional(number(min = 0)),
      "count" -> default(number(min = 1, max = 100), 20)
    )(UserWatchQuery.apply)(UserWatchQuery.unapply)
  )
}
