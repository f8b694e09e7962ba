/*
 * Wraps every action so that failures come back as JSON error responses instead of escaping.
 * Failures of the returned future are logged and mapped by kind. Exceptions thrown while the block
 * is being called are caught separately.
 */
package controllers.builder

import controllers.BacklogApiError
import controllers.support.ApiErrorResponse
import play.api.libs.json.Json
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.mvc._
import play.api.Logger
import scala.concurrent.Future
import controllers.support.ApiErrorResponseWrites._

object ErrorHandler extends ActionBuilder[Request] {

  /**
   * Built once and shared by the fatal-error recovery and the synchronous catch path.
   */
  private val internalServerErrorResponse = Results.InternalServerError(
    Json.toJson(
      ApiErrorResponse(
        message = "InternalServerError",
        code = BacklogApiError.InternalError.code,
        moreInfo = ""
      )))

  override def invokeBlock[A](request: Request[A], block: (Request[A]) => Future[Result]): Future[Result] = {
    try {
      // recover only sees failures of the future; a throw before the future exists falls to the
      // catch below.
      block(request).recover {
        case e: Error =>
          Logger.error("致命的なエラーが発生しました", e)
          internalServerErrorResponse
        case e: Throwable =>
          Logger.error("例外が処理されませんでした", e)
          Results.BadRequest(Json.toJson(
            ApiErrorResponse(
              message = "Internal error",
              code = BacklogApiError.InternalError.code,
              moreInfo = ""
            )))
      }
    } catch {
      case e: Throwable =>
        Logger.error("例外が処理されませんでした", e)
        Future.successful(internalServerErrorResponse)
    }
  }

}
