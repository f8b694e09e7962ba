/*
 * Serves a project's issue types as JSON, with list, add, update and delete actions that run
 * asynchronously inside the secured base action. The write actions build a command from the
 * request through a form's fromRequest and pass it to executeAsync. The command then goes to the
 * application service, keyed by the project id or key. Every service result is wrapped by
 * withXBacklogProjectHeader and rendered with the imported issue-type JSON writers.
 */
package controllers.project

import javax.inject.Inject

import play.api.libs.concurrent.Execution.Implicits._
import play.api.libs.json._
import play.api.mvc.{Action, AnyContent, BodyParsers, Controller}
import backlog.application.api.project.{AddIssueTypeCommand, DeleteIssueTypeCommand, IssueTypeApplicationService, UpdateIssueTypeCommand}
import backlog.domain.model.project.IssueTypeId
import backlog.infrastructure.json.DefaultProjectWrites.IssueTypeWrites
import backlog.infrastructure.json.JsonConverter.writesWithContextToTraversableWrites
import backlog.infrastructure.json.JsonConverter.writesWithContextToWrites
import controllers.builder.Secured
import controllers.support.ControllerSupport

class IssueTypes @Inject()(
  secured: Secured,
  issueTypeApplicationService: IssueTypeApplicationService) extends Controller with ControllerSupport {

  def list(projectIdOrKey: String): Action[AnyContent] = secured.baseAction.async { implicit request =>
    issueTypeApplicationService.allIssueType(projectIdOrKey).map { resource =>
      withXBacklogProjectHeader(resource) { res =>
        // Serialization relies on the implicit writers imported from DefaultProjectWrites and
        // JsonConverter, so dropping those imports stops this call from compiling.
        Ok(Json.toJson(res))
      }
    }
  }

  def add(projectIdOrKey: String): Action[AnyContent] = secured.baseAction.async { implicit request =>
    executeAsync(AddIssueTypeCommandForm.fromRequest) { command: AddIssueTypeCommand =>
      issueTypeApplicationService.addIssueType(projectIdOrKey)(command).map { resource =>
        withXBacklogProjectHeader(resource) { res =>
          Ok(Json.toJson(res))
        }
      }
    }
  }

  def update(projectIdOrKey: String, id: Int): Action[AnyContent] = secured.baseAction.async { implicit request =>
    executeAsync(UpdateIssueTypeCommandForm.fromRequest) { command: UpdateIssueTypeCommand =>
      // The raw path integer is wrapped in IssueTypeId with no range check here.
      issueTypeApplicationService.updateIssueType(projectIdOrKey, IssueTypeId(id))(command).map { resource =>
        withXBacklogProjectHeader(resource) { res =>
          Ok(Json.toJson(res))
        }
      }
    }
  }

  // Responds with the issue type as it was fetched before deletion
  def delete(projectIdOrKey: String, id: Int) = secured.baseAction.async(BodyParsers.parse.anyContent) { implicit request =>
    executeAsync(DeleteIssueTypeCommandForm.fromRequest) { command: DeleteIssueTypeCommand =>
      for {
        // The for-comprehension chains the futures, so the lookup finishes before the delete
        // starts, and a failure in either fails the response.
        resource <- issueTypeApplicationService.issueTypeOfId(projectIdOrKey, IssueTypeId(id))
        result <- issueTypeApplicationService.deleteIssueType(projectIdOrKey, IssueTypeId(id))(command)
      } yield withXBacklogProjectHeader(resource) { res =>
          Ok(Json.toJson(res))
        }
    }
  }

}
