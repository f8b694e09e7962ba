/*
 * Binds paging parameters from a request into a PaginationQuery, giving the binding errors on the
 * left or the query on the right.
 */
package controllers.support

import backlog.commons.play.data.BacklogForms._
import backlog.support.{Order, PaginationQuery}
import play.api.data.{Form, FormError}
import play.api.data.Forms._
import play.api.mvc.Request

object PaginationQueryForm {

  /**
   * A missing order becomes descending and a missing count becomes 20; a negative id or a count
   * outside 0 to 100 fails binding.
   */
  val form = Form(
    mapping(
      "maxId" -> optional(longNumber(min = 0)),
      "minId" -> optional(longNumber(min = 0)),
      "order" -> default(orderValue, Order.Descending),
      "count" -> default(number(min = 0, max = 100), 20)
    )(PaginationQuery.apply)(PaginationQuery.unapply)
  )

  def fromRequest(request: Request[_]): Either[Seq[FormError], PaginationQuery] = form.bindFromRequest()(request).fold(
    errors => Left(errors.errors),
    query => Right(query)
  )
}
