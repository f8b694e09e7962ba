/*
 * Serves a project's Git repositories, or one repository, as JSON. Each action runs under
 * secured.baseAction and passes the project identifier and userContext, taken from the implicit
 * request, to GitApplicationService. It then hands the result to withXBacklogProjectHeader, whose
 * block renders it with Ok.
 */
package controllers.git

import javax.inject.Inject

import backlog.application.api.git.GitApplicationService
import backlog.infrastructure.json.DefaultGitWrites._
import controllers.BacklogApiError
import controllers.builder.Secured
import controllers.support._
import backlog.infrastructure.json.JsonConverter._
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.libs.json.Json
import play.api.mvc.{ Controller, Results }

import scala.concurrent.Future

class GitController @Inject()(secured: Secured, gitApplicationService: GitApplicationService) extends Controller with ControllerSupport {

  def repositories() = secured.baseAction.async { implicit request =>
    // The project comes from the projectIdOrKey query parameter; repositoriesByProject takes it
    // from the path instead.
    request.getQueryString("projectIdOrKey").map({ projectIdOrKey =>
      gitApplicationService.allRepositoriesOfProject(projectIdOrKey)(userContext).map(withXBacklogProjectHeader(_)({
        res => Ok(Json.toJson(res))
      }))
    }).getOrElse({
      // Without that parameter the service is never called, and the reply is a 404 carrying the
      // InvalidRequestError code.
      Future.successful(Results.NotFound(Json.toJson(ApiErrorResponse("error.required : projectIdOrKey", BacklogApiError.InvalidRequestError.code, ""))(ApiErrorResponseWrites.ApiErrorResponseJson)))
    })
  }

  def repositoriesByProject(projectIdOrKey: String) = secured.baseAction.async { implicit request =>
    gitApplicationService.allRepositoriesOfProject(projectIdOrKey)(userContext).map(withXBacklogProjectHeader(_)({
      res => Ok(Json.toJson(res))
    }))
  }

  /**
   * Looks up one repository by its id or name within the project.
   */
  def index(projectIdOrKey: String, repoIdOrName: String) = secured.baseAction.async { implicit request =>
    gitApplicationService.repositoryOfId(projectIdOrKey, repoIdOrName)(userContext).map(withXBacklogProjectHeader(_)({
      res => Ok(Json.toJson(res))
    }))
  }
}
