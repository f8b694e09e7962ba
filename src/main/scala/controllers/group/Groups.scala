/*
 * Exposes group operations over HTTP. Each action runs inside secured.baseAction, builds a user
 * context from the request and passes it to GroupApplicationService. The returned payload becomes
 * a JSON 200 response through the imported implicit writes. Futures are mapped on Play's default
 * execution context.
 */
package controllers.group

import javax.inject.Inject

import backlog.application.api.group.GroupApplicationService
import backlog.domain.model.group.GroupId
import backlog.infrastructure.json.DefaultGroupWrites._
import backlog.infrastructure.json.JsonConverter._
import controllers.builder.Secured
import controllers.support.{ControllerSupport, OffsetPaginationForm}
import play.api.libs.concurrent.Execution.Implicits._
import play.api.libs.json.Json
import play.api.mvc._

class Groups @Inject() (
    private[this] val secured: Secured,
    private[this] val groupApplicationService: GroupApplicationService
) extends Controller with ControllerSupport {

  def list() = secured.baseAction.async { implicit request =>
    // If the pagination parameters fail to parse, the action answers with a bad request and never
    // calls the service.
    OffsetPaginationForm.fromRequest(20, 100).fold(
      errors => responseBadRequestAsync(errors),
      pagination => {
        groupApplicationService.allGroups(pagination)(userContext(request)).map { list =>
          Ok(Json.toJson(list))
        }
      }
    )
  }

  def add() = secured.baseAction.async { implicit request =>
    executeAsync(AddGroupCommandForm.fromRequest) { command =>
      groupApplicationService.addGroup(command)(userContext(request)).map { p =>
        Ok(Json.toJson(p))
      }
    }
  }

  def index(groupId: Int) = secured.baseAction.async { implicit request =>
    // The raw path integer is wrapped in GroupId before the lookup.
    groupApplicationService.groupOfId(GroupId(groupId))(userContext(request)).map { p =>
      Ok(Json.toJson(p))
    }
  }

  def update(groupId: Int) = secured.baseAction.async { implicit request =>
    executeAsync(UpdateGroupCommandForm.fromRequest) { command =>
      groupApplicationService.updateGroup(GroupId(groupId), command)(userContext(request)).map { p =>
        Ok(Json.toJson(p))
      }
    }
  }

  def delete(groupId: Int) = secured.baseAction.async { implicit request =>
    // The group is fetched first so its payload can still be returned after deletion. Because the
    // for-comprehension chains the futures, a failed lookup skips the delete. The delete uses the
    // id from the loaded payload.
    for {
      payload <- groupApplicationService.groupOfId(GroupId(groupId))(userContext(request))
      _ <- groupApplicationService.deleteGroup(payload.group.id)(userContext(request))
    } yield Ok(Json.toJson(payload))
  }

}
