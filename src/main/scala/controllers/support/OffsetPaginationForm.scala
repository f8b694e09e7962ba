/*
 * Binds offset and count from a request into an OffsetPagination, with the caller's default and
 * largest count and largest offset.
 */
package controllers.support

import backlog.support.OffsetPagination
import play.api.data.{Form, FormError}
import play.api.data.Forms._
import play.api.mvc.Request

object OffsetPaginationForm {

  def fromRequest(defaultPageSize: Int = 20, maxPageSize: Int = 100, maxOffset: Int = Int.MaxValue)(implicit request: Request[_]): Either[Seq[FormError], OffsetPagination] =
    Form(mapping(
      "offset" -> default(number(min = 0, max = maxOffset), 0),
      "count" -> default(number(min = 1, max = maxPageSize), defaultPageSize)
    )(OffsetPagination.apply)(OffsetPagination.unapply)).bindFromRequest()(request).fold(
      errors => Left(errors.errors),
      pagination => Right(pagination))
}
