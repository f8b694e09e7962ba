/*
 * Blocks requests whose client IP addresses are not allowed for the request's space, and answers
 * them with a 403 JSON error. Requests from a host in the confidential client host map pass
 * without any lookup. Otherwise the authentication service checks the addresses asynchronously.
 * The filter returns None to let the wrapped action run, or Some result to stop it.
 */
package controllers.builder

import backlog.application.api.auth.AuthenticateApplicationService
import backlog.commons.play.RequestSupport
import backlog.domain.model.space.SpaceId
import controllers.BacklogApiError
import controllers.support.ApiErrorResponse
import play.api.Logger
import play.api.libs.json.Json
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.mvc._
import infrastructure.ConfidentialClientHostMap
import javax.inject.Inject
import scala.concurrent.Future
import controllers.support.ApiErrorResponseWrites._

case class RemoteAddressFilter @Inject() (confidentialClientHostMap: ConfidentialClientHostMap,
                                          authenticateService: AuthenticateApplicationService)
    extends ActionFilter[SpaceActivatedRequest] {

  override protected def filter[A](request: SpaceActivatedRequest[A]): Future[Option[Result]] = {
    // Confidential client hosts skip the remote address check
    if (confidentialClientHostMap.testConfidentialClientHost(request)) {
      // None tells ActionFilter to carry on to the wrapped action.
      Future.successful(None)
    } else {
      val validation = validate(request.space.id, request)
      validation map { result =>
        if (result) { None } else {
          Logger.error(s"このIPアドレスからの接続は、許可されていません。(IPアドレス:${request.remoteAddress})")
          Some(
            Results.Forbidden(
              Json.toJson(
                ApiErrorResponse(
                  message = "Access from your IP Address is forbidden.",
                  code = BacklogApiError.AccessDeniedError.code,
                  moreInfo = ""
                ))))
        }
      }
    }
  }

  /**
   * Sends the addresses that RequestSupport.remoteIps extracts from the request; a true result
   * means access is allowed.
   */
  private[this] def validate(spaceId: SpaceId, request: Request[_]): Future[Boolean] = {
    authenticateService.validateRemoteAddress(spaceId, RequestSupport.remoteIps(request))
  }

}
