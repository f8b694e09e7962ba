/*
 * Exposes HTTP actions that list, add, update and delete the categories of a project, each run
 * asynchronously inside secured.baseAction. For add and update, AddCategoryCommandForm and
 * UpdateCategoryCommandForm parse the request into a command, and executeAsync passes that command
 * on to CategoryApplicationService. Every service result goes through withXBacklogProjectHeader
 * and is then returned as JSON with Ok. The futures are chained on Play's default execution
 * context, imported above.
 */
package controllers.project

import javax.inject.Inject

import backlog.application.api.project.CategoryApplicationService
import backlog.domain.model.project.CategoryId
import backlog.infrastructure.json.DefaultProjectWrites._
import backlog.infrastructure.json.JsonConverter._
import controllers.builder.Secured
import controllers.support.ControllerSupport
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.libs.json.Json
import play.api.mvc.Controller

class Categories @Inject() (
    secured: Secured,
    categoryApplicationService: CategoryApplicationService
) extends Controller with ControllerSupport {

  def list(projectIdOrKey: String) = secured.baseAction.async { implicit request =>
    categoryApplicationService.allCategory(projectIdOrKey).map { res =>
      withXBacklogProjectHeader(res) { categories =>
        Ok(Json.toJson(categories))
      }
    }
  }

  def add(projectIdOrKey: String) = secured.baseAction.async { implicit request =>
    executeAsync(AddCategoryCommandForm.fromRequest(request)) { command =>
      categoryApplicationService.addCategory(projectIdOrKey, command).map { resource =>
        withXBacklogProjectHeader(resource) { res =>
          Ok(Json.toJson(res))
        }
      }
    }
  }

  def update(projectIdOrKey: String, id: Int) = secured.baseAction.async { implicit request =>
    executeAsync(UpdateCategoryCommandForm.fromRequest(request)) { command =>
      // The raw Int from the route is wrapped in CategoryId before it reaches the service.
      categoryApplicationService.updateCategory(projectIdOrKey, CategoryId(id), command).map { resource =>
        withXBacklogProjectHeader(resource) { res =>
          Ok(Json.toJson(res))
        }
      }
    }
  }

  def delete(projectIdOrKey: String, id: Int) = secured.baseAction.async { implicit request =>
    // the category is looked up before deletion so it can be returned in the response
    for {
      category <- categoryApplicationService.categoryOfId(projectIdOrKey, CategoryId(id))
      // This runs only after the lookup future succeeds; if the lookup fails, the delete never
      // starts and the action's future fails.
      _ <- categoryApplicationService.deleteCategory(projectIdOrKey, CategoryId(id))
    } yield {
      withXBacklogProjectHeader(category) { res =>
        Ok(Json.toJson(res))
      }
    }
  }
}
