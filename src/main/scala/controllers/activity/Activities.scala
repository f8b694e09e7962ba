/*
 * Serves activity listings as JSON through three authenticated async actions wrapped by
 * secured.baseAction. Each binds an ActivityQueryForm from the request, fetches activities of the
 * space, one project or one user from ActivityApplicationService, and maps the future to Ok JSON.
 */
package controllers.activity

import javax.inject.Inject

import backlog.application.api.activity.ActivityApplicationService
import backlog.domain.model.space.UserId
import backlog.infrastructure.json.JsonConverter._
import backlog.infrastructure.json.DefaultProjectActivityWrites._
import controllers.builder.Secured
import controllers.support.ControllerSupport
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.libs.json.Json
import play.api.mvc.{Action, AnyContent, Controller}

class Activities @Inject()
  (secured: Secured, activityApplicationService: ActivityApplicationService) extends Controller with ControllerSupport {

  def list(): Action[AnyContent] = secured.baseAction.async { implicit request =>
    // A form that fails to bind gets responseBadRequestAsync, and the service is never called.
    ActivityQueryForm.fromRequest.fold(
      formWithErrors => responseBadRequestAsync(formWithErrors),
      query => {
        // Serialisation uses the imported JsonConverter and DefaultProjectActivityWrites
        // implicits.
        activityApplicationService.allActivitiesOfSpace(query).map { activities =>
          Ok(Json.toJson(activities))
        }
      }
    )
  }

  def listOfProject(projectIdOrKey: String): Action[AnyContent] = secured.baseAction.async { implicit request =>
    ActivityQueryForm.fromRequest.fold(
      formWithErrors => responseBadRequestAsync(formWithErrors),
      query => {
        activityApplicationService
          .allActivitiesOfProject(projectIdOrKey, query)
          .map { withXBacklogProjectHeader(_) { res =>
            Ok(Json.toJson(res))
          }}
      }
    )
  }

  def listOfUser(id: Int): Action[AnyContent] = secured.baseAction.async { implicit request =>
    // Binding and error handling are delegated to executeAsync instead of an explicit fold.
    executeAsync(ActivityQueryForm.fromRequest) { query =>
      activityApplicationService.allActivitiesOfUser(UserId(id), query).map { results =>
        Ok(Json.toJson(results))
      }
    }
  }

}
