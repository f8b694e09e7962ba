/*
 * Exposes HTTP actions that list, add, update and delete the versions (milestones) of a project,
 * each run asynchronously inside secured.baseAction. Every service result goes through
 * withXBacklogProjectHeader and is then returned as JSON with Ok.
 */
package controllers.project

import javax.inject.Inject

import backlog.application.api.project.VersionApplicationService
import backlog.domain.model.project.VersionId
import backlog.infrastructure.json.DefaultProjectWrites._
import backlog.infrastructure.json.JsonConverter._
import controllers.builder.Secured
import controllers.support.ControllerSupport
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.libs.json.Json
import play.api.mvc.Controller

/**
 * Every service result here is a ProjectResource, so the header comes from the resource's project
 * rather than from the key in the path.
 */
class Versions @Inject() (
    secured: Secured,
    versionApplicationService: VersionApplicationService
) extends Controller with ControllerSupport {

  def list(projectIdOrKey: String) = secured.baseAction.async { implicit request =>
    versionApplicationService.allVersions(projectIdOrKey).map { resource =>
      withXBacklogProjectHeader(resource) { versions =>
        Ok(Json.toJson(versions))
      }
    }
  }

  /**
   * The request binds to AddVersionCommandForm first; unknown or invalid parameters answer 400 and
   * the service is never called.
   */
  def add(projectIdOrKey: String) = secured.baseAction.async { implicit request =>
    executeAsync(AddVersionCommandForm.fromRequest(request)) { command =>
      versionApplicationService.addVersion(projectIdOrKey, command).map { resource =>
        withXBacklogProjectHeader(resource) { res =>
          Ok(Json.toJson(res))
        }
      }
    }
  }

  /**
   * The path's Int id is wrapped into VersionId, while projectIdOrKey is handed on as the raw
   * string.
   */
  def update(projectIdOrKey: String, id: Int) = secured.baseAction.async { implicit request =>
    executeAsync(UpdateVersionCommandForm.fromRequest(request)) { command =>
      versionApplicationService.updateVersion(projectIdOrKey, VersionId(id), command).map { resource =>
        withXBacklogProjectHeader(resource) { res =>
          Ok(Json.toJson(res))
        }
      }
    }
  }

  /**
   * Deletion binds no form; the body is the data of the resource that the service returns.
   */
  def delete(projectIdOrKey: String, id: Int) = secured.baseAction.async { implicit request =>
    versionApplicationService.deleteVersion(projectIdOrKey, VersionId(id)).map { resource =>
      withXBacklogProjectHeader(resource) { res =>
        Ok(Json.toJson(res))
      }
    }
  }
}
