/*
 * Turns failures of an action's Future into JSON error responses with a status and an error code
 * chosen by the exception's type. invokeBlock accepts only BacklogRequest, runs the action block,
 * and maps each failure through recover; errorMessage adds the request's identity to every log
 * line. The fixed 500 response is built once and shared, so no per-request state is kept.
 */
package controllers.builder

import java.util.NoSuchElementException

import backlog.domain.model.error._
import controllers.BacklogApiError._
import controllers.support.ApiErrorResponse
import controllers.support.ApiErrorResponseWrites._
import play.api.Logger
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.libs.json.Json
import play.api.mvc.Results._
import play.api.mvc._

import scala.concurrent.Future

/**
 * アクション実行時のエラーをBacklog API のフォーマットのエラーJSONにして返却する<br/>
 * PlayのアクションBuilderを使用して共通処理を記述している<br/>
 *
 * Bad Request (400)
 * Forbidden (403)
 * Not Found (404)
 * Internal Server Error(500)
 */
object ExceptionHandler extends ActionBuilder[Request] {

  // 500を返却する場合のレスポンス
  private val internalServerErrorResponse = InternalServerError(
    Json.toJson(ApiErrorResponse(
      message = "InternalServerError",
      code = InternalError.code,
      moreInfo = ""
    ))
  )

  /**
   * A successful Future passes through recover unchanged. Only a failed Future is rewritten, so
   * the caller always gets a Result unless the request is of the wrong type.
   */
  override def invokeBlock[A](request: Request[A], block: (Request[A]) => Future[Result]): Future[Result] = {
    request match {
      // The cast is needed because errorMessage reads userContext and host, which the plain
      // Request type lacks.
      case backlogRequest: BacklogRequest[A] =>
        // エラー内容に応じてステータスコードを出し分ける
        block(backlogRequest) recover {
          // Uses the prebuilt response with a fixed message, so e.getMessage never reaches the
          // client in this case.
          case e: UnsupportedOperationException =>
            // 未実装エラー(500)
            Logger.error(errorMessage(backlogRequest), e)
            internalServerErrorResponse
          // This is the only handled case that writes no log line before responding.
          case e: UnauthorizedOperationException =>
            // 認可エラー(403)
            Forbidden(Json.toJson(ApiErrorResponse(
              message = e.getMessage,
              code = UnauthorizedOperationError.code,
              moreInfo = ""
            )))
          // The cases are tried from top to bottom and the first type match wins. A subclass must
          // sit above any superclass it extends, or its own case will never run.
          case e: NoCustomFieldLicenceException =>
            // 有償プランエラー(400)
            Logger.warn(errorMessage(backlogRequest), e)
            BadRequest(Json.toJson(ApiErrorResponse(
              message = e.getMessage,
              code = LicenceError.code,
              moreInfo = ""
            )))
          case e: TooLargeFileException =>
            // ファイルサイズが大きすぎる場合
            Logger.warn(errorMessage(backlogRequest), e)
            BadRequest(Json.toJson(ApiErrorResponse(
              message = e.getMessage,
              code = TooLargeFileError.code,
              moreInfo = ""
            )))
          case e: ResourceOverflowException =>
            // Resource Overflow(400)
            Logger.warn(errorMessage(backlogRequest), e)
            BadRequest(Json.toJson(ApiErrorResponse(
              message = e.getMessage,
              code = ResourceOverflowError.code,
              moreInfo = ""
            )))
          case e: StorageLimitException =>
            // SPACE_OVER_CAPACITY(400)
            Logger.warn(errorMessage(backlogRequest), e)
            BadRequest(Json.toJson(ApiErrorResponse(
              message = e.getMessage,
              code = SpaceOverCapacityError.code,
              moreInfo = ""
            )))
          // Three unrelated exception types share InvalidRequestError and all give the same 400
          // body; only e.getMessage differs.
          case e: IllegalArgumentException =>
            // Bad Request(400)
            Logger.warn(errorMessage(backlogRequest), e)
            BadRequest(Json.toJson(ApiErrorResponse(
              message = e.getMessage,
              code = InvalidRequestError.code,
              moreInfo = ""
            )))
          case e: NoUpdateException =>
            // Bad Request(400)
            Logger.warn(errorMessage(backlogRequest), e)
            BadRequest(Json.toJson(ApiErrorResponse(
              message = e.getMessage,
              code = InvalidRequestError.code,
              moreInfo = ""
            )))
          case e: IllegalStateException =>
            // Bad Request(400)
            Logger.warn(errorMessage(backlogRequest), e)
            BadRequest(Json.toJson(ApiErrorResponse(
              message = e.getMessage,
              code = InvalidRequestError.code,
              moreInfo = ""
            )))
          // This is the only case that returns a 404.
          case e: NoSuchElementException =>
            // 対象リソースが存在しない場合(404)
            Logger.warn(errorMessage(backlogRequest), e)
            NotFound(Json.toJson(ApiErrorResponse(
              message = e.getMessage,
              code = NoResourceError.code,
              moreInfo = ""
            )))
          // It must stay last, since it matches every remaining failure. It logs at error level
          // like the 500 case, yet it replies 400 with InternalError.code.
          case e: Throwable =>
            // BadRequest(400)以外に一致しなかった場合は、不正なリクエストとして扱う
            Logger.error(errorMessage(backlogRequest), e)
            BadRequest(Json.toJson(ApiErrorResponse(
              message = e.getMessage,
              code = InternalError.code,
              moreInfo = ""
            )))
        }
      // The fully qualified java.lang.InternalError keeps this thrown error apart from the
      // imported InternalError whose code is used above.
      case _ =>
        // BacklogRequest以外のリクエストは想定外のため失敗させる
        Future.failed(new java.lang.InternalError())
    }
  }

  /**
   * Builds one log context line, for example host "h", path "/p", requestId "r1" and userId 7 give
   * "requestId:r1, userId:7, path:h/p". The host and path are joined with no scheme or separator.
   */
  private def errorMessage[A](request: BacklogRequest[A]): String = {
    val path = request.host + request.path
    val requestId = request.userContext.requestId
    val userId = request.userContext.user.userId
    s"requestId:${requestId}, userId:${userId}, path:${path}"
  }
}
