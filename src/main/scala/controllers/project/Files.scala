/*
 * Serves a project's shared files through two secured async actions: one returns a paginated JSON
 * listing of files under a path, the other streams one file's bytes as a download. Both delegate
 * lookup to the shared-file application service and map its future result into a response.
 */
package controllers.project

import javax.inject.Inject
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.libs.iteratee.Enumerator
import play.api.mvc.{ Action, AnyContent, Controller }
import backlog.application.api.sharedfile.SharedFileApplicationService
import backlog.domain.model.sharedfile.SharedFileId
import backlog.commons.play.FileTransfer
import backlog.infrastructure.json.DefaultProjectWrites._
import backlog.infrastructure.json.JsonConverter._
import controllers.builder.Secured
import controllers.support.{ ControllerSupport, OffsetPaginationForm }

class Files @Inject() (secured: Secured, sharedFileApplicationService: SharedFileApplicationService)
    extends Controller with FileTransfer with ControllerSupport {

  def files(projectIdOrKey: String, path: String): Action[AnyContent] = secured.baseAction.async { implicit request =>
    // Limit and offset are each capped at 1000; a form error becomes a bad-request response
    // without calling the service.
    OffsetPaginationForm.fromRequest(maxPageSize = 1000, maxOffset = 1000).fold(
      errors =>
        responseBadRequestAsync(errors),
      pagination =>
        sharedFileApplicationService.allSharedFilesOfProject(projectIdOrKey, "/" + path, pagination).map { files =>
          withXBacklogProjectHeader(files) { res =>
            Ok(play.api.libs.json.Json.toJson(res))
          }
        }
    )
  }

  def downloadFile(projectIdOrKey: String, sharedFileId: Int): Action[AnyContent] = secured.baseAction.async { implicit request =>
    sharedFileApplicationService.downloadFile(projectIdOrKey, SharedFileId(sharedFileId)).map { file =>
      val result = sendFileEnumerator(file.data._1.name, Enumerator.fromStream(file.data._2), file.data._1.size)
      // Content-Length is added only when the size is known; the project header always is.
      withXBacklogProjectHeader(file.data._1.size.map(size => result.withHeaders(CONTENT_LENGTH -> size.toString)).getOrElse(result), file.project.id)
    }
  }
}
