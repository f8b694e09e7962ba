/*
 * Checks the licence status of the request's space, then either passes the request on with its
 * licence attached or ends it with a 403 JSON error. Only an Active status leads to the second
 * lookup that loads the licence. Every other status answers at once without calling getLicence.
 */
package controllers.builder

import javax.inject.Inject

import backlog.application.api.space.SpaceApplicationService
import backlog.domain.model.licence.LicenceStatus
import controllers.BacklogApiError
import controllers.support.ApiErrorResponse
import controllers.support.ApiErrorResponseWrites.ApiErrorResponseJson
import play.api.Logger
import play.api.libs.json.Json
import play.api.mvc.Results._
import play.api.mvc._

import scala.concurrent.Future
import play.api.libs.concurrent.Execution.Implicits.defaultContext

/**
 *
 * スペースのライセンスチェックを行い、ライセンス情報の付与を行う。
 * 有効なライセンスが付与されていない場合は以降のリクエスト処理は行わない。
 *
 * @param spaceService SpaceApplicationService
 *
 */
case class SpaceActivation @Inject() (
    spaceService: SpaceApplicationService) extends ActionRefiner[SpaceRequest, SpaceActivatedRequest] {

  /**
   * A Left stops the action chain with that Result. A Right hands the request, now carrying its
   * licence, to the next stage.
   */
  override protected def refine[A](request: SpaceRequest[A]): Future[Either[Result, SpaceActivatedRequest[A]]] = {
    spaceService.licenceStatusOfSpace(request.space.id).flatMap {
      case LicenceStatus.Active =>
        // If loading the licence of an active space fails, the failure becomes the same 403 as a
        // missing licence, so the chain stops instead of ending in an error.
        spaceService.getLicence(request.space.id).map(licence => Right(new SpaceActivatedRequest(licence, request))).recover {
          case e =>
            Logger.error(s"ライセンスデータがDB上に存在しません。(spaceId:${request.space.id})", e)
            Left(Forbidden(Json.toJson(ApiErrorResponse("Not Found Licence.", BacklogApiError.LicenceExpiredError.code, ""))))
        }

      // All refusals share LicenceExpiredError's code and differ only in their message text.
      case LicenceStatus.Inactive =>
        Logger.error(s"Inactive Licence.(request.url:${request.uri} spaceId:${request.space.id})")
        Future.successful(Left(Forbidden(Json.toJson(ApiErrorResponse("Inactive Licence.", BacklogApiError.LicenceExpiredError.code, "")))))

      case LicenceStatus.TrialExpired =>
        Logger.error(s"Trial Expired.(request.url:${request.uri} spaceId:${request.space.id})")
        Future.successful(Left(Forbidden(Json.toJson(ApiErrorResponse("Trial Expired.", BacklogApiError.LicenceExpiredError.code, "")))))

      case LicenceStatus.PaymentRequired =>
        Logger.error(s"Payment Required.(request.url:${request.uri} spaceId:${request.space.id})")
        Future.successful(Left(Forbidden(Json.toJson(ApiErrorResponse("Payment required.", BacklogApiError.LicenceExpiredError.code, "")))))

      // Logged only as a warning, unlike the other refusals.
      case LicenceStatus.NotFound =>
        Logger.warn(s"Not Found Licence.(request.url:${request.uri} spaceId:${request.space.id})")
        Future.successful(Left(Forbidden(Json.toJson(ApiErrorResponse("Not Found Licence.", BacklogApiError.LicenceExpiredError.code, "")))))
    }
  }

}
