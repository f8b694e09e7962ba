/*
 * Serves notification endpoints over HTTP. Each action runs through secured.baseAction
 * asynchronously, hands its work to the injected NotificationApplicationService, and maps the
 * returned future into a JSON or empty response. The only state the actions share is that service
 * and the implicit UTF-8 codec.
 */
package controllers.notification

import javax.inject.Inject

import backlog.application.api.notification.NotificationApplicationService
import backlog.domain.model.notification.NotificationId
import backlog.infrastructure.json.DefaultNotificationWrites.NotificationPayloadWrites
import backlog.infrastructure.json.JsonConverter._
import controllers.builder.Secured
import controllers.support.{ControllerSupport, PaginationQueryForm}
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.libs.json.Json
import play.api.mvc._

class Notifications @Inject()(secured:Secured, notificationApplicationService:NotificationApplicationService)
  extends Controller with ControllerSupport {

  /**
   * Picked up implicitly when response bodies are encoded.
   */
  implicit val myCustomCharset = Codec.utf_8

  def list() = secured.baseAction.async { implicit request =>
    // A malformed pagination query short-circuits to a bad-request response without calling the
    // service.
    PaginationQueryForm.fromRequest(request).fold(
      errors =>
        responseBadRequestAsync(errors),
      paginationQuery =>
        notificationApplicationService.allNotifications(paginationQuery).map {
          results => Ok(Json.toJson(results))
        }
    )
  }

  def count(alreadyRead:Option[Boolean], resourceAlreadyRead:Option[Boolean]) = secured.baseAction.async { implicit request =>
    notificationApplicationService.countNotification(alreadyRead, resourceAlreadyRead).map { count =>
      Ok(Json.obj("count" -> count)).as(JSON)
    }
  }

  def markAsRead() = secured.baseAction.async { implicit request =>
    // The count from the service is passed through unchanged in a JSON object.
    notificationApplicationService.markAsRead.map { count =>
      Ok(Json.obj("count" -> count))
    }
  }

  def markResourceAsRead(id:Long) = secured.baseAction.async { implicit request =>
    // The service's result is discarded, so success always yields 204 with no body.
    notificationApplicationService.markResourceAsRead(NotificationId(id)).map { _ =>
      NoContent
    }
  }
}
