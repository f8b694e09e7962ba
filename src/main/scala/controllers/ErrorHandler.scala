/*
 * Play error handler that turns every failure into a JSON ApiErrorResponse. All client errors come
 * back as 400: an unrouted path reports NoResourceError, and any other status reports
 * InvalidRequestError with Play's message. Server errors are logged and become 500 with InternalError,
 * exposing no exception detail.
 */
package controllers

import controllers.support.ApiErrorResponse
import controllers.support.ApiErrorResponseWrites._
import play.api.http.{ HttpErrorHandler, Status }
import play.api.libs.json.Json
import play.api.mvc.{ RequestHeader, Result, Results }
import play.api.Logger

import scala.concurrent._

class ErrorHandler extends HttpErrorHandler {

  override def onClientError(request: RequestHeader, statusCode: Int, message: String): Future[Result] = {
    statusCode match {
      case Status.NOT_FOUND =>
        // Only the not-found case logs, recording the path and raw query string.
        Logger.warn(s"HandlerNotFound: ${request.path}?${request.rawQueryString}")
        Future.successful(
          Results.BadRequest(Json.toJson(ApiErrorResponse(s"Undefined resource. ${request.path}", BacklogApiError.NoResourceError.code, "")))
        )
      // Catches every other client status and answers 400 instead of that status.
      case statusCode =>
        Future.successful(
          Results.BadRequest(Json.toJson(ApiErrorResponse(s"Invalid Request. $message", BacklogApiError.InvalidRequestError.code, "")))
        )
    }
  }

  override def onServerError(request: RequestHeader, exception: Throwable): Future[Result] = {
    Logger.error(s"ServerError: ${request.method} ${request.path}", exception)
    Future.successful(
      Results.InternalServerError(Json.toJson(ApiErrorResponse("Internal error.", BacklogApiError.InternalError.code, "")))
    )
  }
}
