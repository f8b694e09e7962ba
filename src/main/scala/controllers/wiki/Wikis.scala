/*
 * Play controller for the wiki REST endpoints: every action runs inside secured.baseAction and
 * hands its work to WikiApplicationService. The returned resource goes through
 * withXBacklogProjectHeader, and the response body is built from the implicit JSON writers
 * imported above. Actions that take input get their command from a form object's fromRequest, and
 * executeAsync runs the handler block with that command. Read actions map the service Future
 * directly. Delete actions first load the entity and then remove it, so the response can still
 * return what was deleted.
 */
package controllers.wiki

import javax.inject.Inject

import backlog.application.api.wiki._
import backlog.commons.play.FileTransfer
import backlog.domain.model.BacklogUrl
import backlog.domain.model.sharedfile.SharedFileId
import backlog.domain.model.wiki._
import backlog.infrastructure.json.DefaultWikiWrites._
import backlog.infrastructure.json.DefaultProjectWrites._
import backlog.infrastructure.json.JsonConverter._
import backlog.support.{OffsetPagination, PaginationQuery}
import controllers.support.{ControllerSupport, OffsetPaginationForm, PaginationQueryForm}
import controllers.builder._
import play.api.libs.concurrent.Execution.Implicits
import play.api.libs.json.Json
import play.api.mvc._

import scala.concurrent.Future

/**
 * Both constructor parameters are implicit, so the injected Secured and service instances are also
 * in implicit scope for the helpers and builders the actions use.
 */
class Wikis @Inject()(implicit secured: Secured, wikiApplicationService: WikiApplicationService)
    extends Controller
    with ControllerSupport
    with FileTransfer {

  import Implicits.defaultContext

  /**
   * The for-comprehension runs the lookup only after the projectIdOrKey query parameter is read;
   * if the parameter is missing, the Future fails and the service is never called.
   */
  def list() = secured.baseAction.async { implicit  request: BacklogRequest[AnyContent] =>
    for {
      projectIdOrKey <- extractProjectIdOrKey(request)
      wikis <- wikiApplicationService.allWikisOfProject(projectIdOrKey)
    } yield withXBacklogProjectHeader(wikis) { res =>
      Ok(Json.toJson(res))
    }
  }

  /**
   * The service result goes through withXBacklogProjectHeader like the others, and its value is
   * written as a one-field object, for example {"count": 12}.
   */
  def count() = secured.baseAction.async { implicit  request: BacklogRequest[AnyContent] =>
    for {
      projectIdOrKey <- extractProjectIdOrKey(request)
      resource <- wikiApplicationService.count(projectIdOrKey)
    } yield withXBacklogProjectHeader(resource) { count =>
      Ok(Json.obj("count" -> count))
    }
  }

  def index(wikiId: Int) = secured.baseAction.async { implicit  request: BacklogRequest[AnyContent] =>
    wikiApplicationService.wikiOfId(WikiId(wikiId)).map { wiki =>
      withXBacklogProjectHeader(wiki) { res =>
        Ok(Json.toJson(res))
      }
    }
  }

  /**
   * The Location header points at the new page, built from the caller's base URL and the created
   * wiki in the response.
   */
  def add() = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    executeAsync(AddWikiCommandForm.fromRequest) { command: AddWikiCommand =>
      wikiApplicationService.addWiki(command).map { wiki =>
        withXBacklogProjectHeader(wiki) { res =>
          Created(Json.toJson(res)).withHeaders(LOCATION -> BacklogUrl.wikiUrl(request.userContext.baseUrl, res.wiki))
        }
      }
    }
  }

  def update(wikiId: Int) = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    executeAsync(UpdateWikiCommandForm.fromRequest) { command =>
      wikiApplicationService.updateWiki(WikiId(wikiId), command).map { wiki =>
        withXBacklogProjectHeader(wiki) { res =>
          Ok(Json.toJson(res))
        }
      }
    }
  }

  /**
   * The body parser is given explicitly because the delete command is read from the request by
   * DeleteWikiCommandForm.
   */
  def delete(wikiId: Int) = secured.baseAction.async(BodyParsers.parse.anyContent) { implicit request: BacklogRequest[AnyContent] =>
    executeAsync(DeleteWikiCommandForm.fromRequest) { command =>
      for {
        // The page is fetched before it is deleted, so the response can carry its last state; if
        // the lookup fails, deleteWiki never runs.
        wiki <- wikiApplicationService.wikiOfId(WikiId(wikiId))
        _ <- wikiApplicationService.deleteWiki(WikiId(wikiId), command)
      } yield
        withXBacklogProjectHeader(wiki) { res =>
          Ok(Json.toJson(res))
        }
    }
  }

  def attachments(wikiId: Int) = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    wikiApplicationService.allAttachmentsOfWiki(WikiId(wikiId)).map { attachments =>
      withXBacklogProjectHeader(attachments) { res =>
        Ok(Json.toJson(res))
      }
    }
  }

  def addAttachment(wikiId: Int) = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    executeAsync(AddWikiAttachmentCommandForm.fromRequest) { command =>
      wikiApplicationService.addWikiAttachment(WikiId(wikiId), command).map { attachment =>
        withXBacklogProjectHeader(attachment) { res =>
          Ok(Json.toJson(res))
        }
      }
    }
  }

  /**
   * Same order as delete: load the attachment first, then remove it, and answer with the loaded
   * copy.
   */
  def deleteAttachment(wikiId: Int, attachmentId: Int): Action[AnyContent] = {
    secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
      for {
        attachment <- wikiApplicationService.attachmentsOfId(WikiId(wikiId), WikiAttachmentId(attachmentId))
        _ <- wikiApplicationService.deleteWikiAttachment(WikiId(wikiId), WikiAttachmentId(attachmentId))
      } yield
        withXBacklogProjectHeader(attachment) { res =>
          Ok(Json.toJson(res))
        }
    }
  }

  /**
   * The service resolves to a pair of attachment and its bytes, and the file is sent under the
   * attachment's name.
   */
  def downloadAttachments(wikiId: Int, attachmentId: Int): Action[AnyContent] = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    wikiApplicationService.downloadAttachment(WikiId(wikiId), WikiAttachmentId(attachmentId)).map { resource =>
      withXBacklogProjectHeader(resource) {
        case (attachment, data) =>
          sendFileByteArray(attachment.name, data)
      }
    }
  }

  def sharedFiles(wikiId: Int) = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    wikiApplicationService.allSharedFilesOfWiki(WikiId(wikiId)).map { files =>
      withXBacklogProjectHeader(files) { res =>
        Ok(Json.toJson(res))
      }
    }
  }

  def linkSharedFile(wikiId: Int) = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    executeAsync(WikiLinkSharedFileCommandForm.fromRequest) { command =>
      wikiApplicationService.linkSharedFile(WikiId(wikiId), command).map{ files =>
        withXBacklogProjectHeader(files) { res =>
          Ok(Json.toJson(res))
        }
      }
    }
  }

  def unlinkSharedFile(wikiId: Int, id: Int): Action[AnyContent] = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    wikiApplicationService.unlinkSharedFile(WikiId(wikiId), SharedFileId(id)).map { file =>
      withXBacklogProjectHeader(file) { res =>
        Ok(Json.toJson(res))
      }
    }
  }

  /**
   * The parsed PaginationQuery is implicit, so allHistoriesOfWiki takes it without it being passed
   * by name.
   */
  def history(wikiId: Int): Action[AnyContent] = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    executeAsync(PaginationQueryForm.fromRequest(request)) { implicit pagination: PaginationQuery =>
      wikiApplicationService.allHistoriesOfWiki(WikiId(wikiId)).map { history =>
        withXBacklogProjectHeader(history) { res =>
          Ok(Json.toJson(res))
        }
      }
    }
  }

  def attachmentMetadata(wikiId: Int, attachmentId: Int): play.mvc.Result = play.mvc.Results.TODO

  def tags(): Action[AnyContent] = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    // Unlike extractProjectIdOrKey, a missing parameter here throws directly in the action block
    // rather than inside a Future.
    val projectIdOrKey = request.getQueryString("projectIdOrKey").getOrElse(throw new IllegalArgumentException("Expect projectIdOrKey"))
    wikiApplicationService.allTagOfProject(projectIdOrKey).map { tags =>
      withXBacklogProjectHeader(tags) { res =>
        Ok(Json.toJson(res))
      }
    }
  }

  /**
   * No project header is added here, and the list is scoped to the current user's id rather than
   * to a project.
   */
  def recentlyViewedWikis() = secured.baseAction.async { implicit request =>
    // default count 20, maximum count 100
    OffsetPaginationForm.fromRequest(20, 100).fold(
      errors => responseBadRequestAsync(errors),
      { implicit pagination: OffsetPagination =>
        wikiApplicationService.recentlyViewedWikis(userId = request.userContext.user.id).map { results =>
          Ok(Json.toJson(results))
        }
      }
    )
  }

  /**
   * Same flow as add, but the command comes from ImportWikiPageCommandForm and goes to importWiki;
   * the reply is Created with a Location header.
   */
  def addForImport() = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    executeAsync(ImportWikiPageCommandForm.fromRequest) { command: ImportWikiPageCommand =>
      wikiApplicationService.importWiki(command).map { resource =>
        withXBacklogProjectHeader(resource) { res =>
          Created(Json.toJson(res)).withHeaders(LOCATION -> BacklogUrl.wikiUrl(request.userContext.baseUrl, res.wiki))
        }
      }
    }
  }

  /**
   * The read is wrapped in a Future so a missing projectIdOrKey becomes a failed Future, which
   * ends the calling for-comprehension before any service call.
   */
  private def extractProjectIdOrKey(request: Request[_]): Future[String] = {
    Future {
      request.getQueryString("projectIdOrKey").getOrElse(throw new IllegalArgumentException("Expect projectIdOrKey"))
    }
  }

}
