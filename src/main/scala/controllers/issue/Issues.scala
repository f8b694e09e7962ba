/*
 * Serves HTTP actions for issues: reading, creating, updating, deleting, importing, searching and
 * counting them, and managing their attachments and linked shared files. Every action runs inside
 * secured.baseAction as an asynchronous action and hands the work to one of the injected
 * application services. Create, update and import actions first load the custom field definitions
 * of the issue's project, because the command forms need those definitions to bind custom field
 * values. Bound commands are run through executeAsync, and most results then go through
 * withXBacklogProjectHeader before being written as JSON with the imported implicit writes. Delete
 * and unlink actions fetch the resource before removing it, so the response can describe what was
 * removed.
 */
package controllers.issue

import javax.inject.Inject

import backlog.application.api.customfield._
import backlog.application.api.issue._
import backlog.application.api.project.ProjectApplicationService
import backlog.commons.play.CacheControlSupport
import backlog.commons.play.FileTransfer
import backlog.commons.play.data.BacklogForms
import backlog.domain.model.customfield.CustomFieldQuery
import backlog.domain.model.customfield.definition.CustomFieldId
import backlog.domain.model.issue._
import backlog.domain.model.project.ProjectId
import backlog.domain.model.sharedfile.SharedFileId
import backlog.infrastructure.json.DefaultIssueWrites._
import backlog.infrastructure.json.JsonConverter._
import controllers.builder.Secured
import controllers.support.{ ControllerSupport, OffsetPaginationForm }
import play.api.data.Form
import play.api.data.Forms._
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.libs.json.Json
import play.api.mvc._

import scala.concurrent.Future

/**
 * All dependencies are implicit constructor parameters, so secured and the services are also
 * available as implicits inside the actions.
 */
class Issues @Inject() (implicit secured: Secured,
                        projectApplicationService: ProjectApplicationService,
                        issueApplicationService: IssueApplicationService,
                        attachmentApplicationService: AttachmentApplicationService,
                        issueSharedFileApplicationService: IssueSharedFileApplicationService,
                        customFieldApplicationService: CustomFieldApplicationService) extends Controller with FileTransfer with ControllerSupport with CacheControlSupport {

  import backlog.infrastructure.json.DefaultProjectWrites._

  def index(issueIdOrKey: String) = secured.baseAction.async { implicit request =>
    issueApplicationService.issueOfIdOrKey(issueIdOrKey).map { issue =>
      withXBacklogProjectHeader(issue) { issue =>
        Ok(Json.toJson(issue))
      }
    }
  }

  /**
   * The steps run in sequence: if extractProjectId fails because projectId is missing, the custom
   * field lookup and form binding never run.
   */
  def add() = secured.baseAction.async { implicit request =>
    for {
      projectId <- extractProjectId(request)
      customFields <- customFieldApplicationService.allCustomFieldOfProject(projectId.toString)
      result <- executeAsync {
        AddIssueCommandForm(customFields.data).fromRequest(request)
      } { command =>
        issueApplicationService.addIssue(command, executeNotification = true).map { issue =>
          withXBacklogProjectHeader(issue) { payload =>
            // The Location header is built from the request's base URL, the new issue's project,
            // and the issue field of the value that withXBacklogProjectHeader passes to the block.
            Created(Json.toJson(issue.data)).withHeaders(LOCATION -> backlog.domain.model.BacklogUrl.issueUrl(request.userContext.baseUrl, issue.project, payload.issue))
          }
        }
      }
    } yield result
  }

  /**
   * Custom fields come from the existing issue's project rather than from a request parameter, so
   * an unknown issueIdOrKey fails before the body is bound.
   */
  def update(issueIdOrKey: String) = secured.baseAction.async { implicit request =>
    for {
      issue <- issueApplicationService.issueOfIdOrKey(issueIdOrKey)
      customFields <- customFieldApplicationService.allCustomFieldOfProject(issue.project.id.toString)
      result <- executeAsync {
        UpdateIssueCommandForm(customFields.data).fromRequest(request)
      } { command =>
        issueApplicationService.updateIssue(issueIdOrKey, command).map { updated =>
          withXBacklogProjectHeader(updated) { payload =>
            // The response body is the payload passed to the block by withXBacklogProjectHeader, not
            // the resource holding it.
            Ok(Json.toJson(payload))
          }
        }
      }
    } yield result
  }

  /**
   * Custom field definitions are looked up by the ids found in the request data, and the query
   * form needs them to bind the custom field filters.
   */
  def allIssue() = secured.baseAction.async { implicit request =>
    val customFieldIds = extractCustomFieldIds(request)
    for {
      customFields <- customFieldApplicationService.allCustomFieldOfIds(customFieldIds)
      result <- executeAsync {
        FindIssueQueryForm(customFields).fromRequest(request)
      } { query: FindIssueQuery =>
        issueApplicationService.allIssuesOfQuery(query).map { issues =>
          Ok(Json.toJson(issues))
        }
      }
    } yield result
  }

  /**
   * This uses the same binding as allIssue, but it responds with a JSON object that holds only the
   * count, for example {"count": 42}.
   */
  def count() = secured.baseAction.async { implicit request =>
    val customFieldIds = extractCustomFieldIds(request)
    for {
      customFields <- customFieldApplicationService.allCustomFieldOfIds(customFieldIds)
      result <- executeAsync {
        FindIssueQueryForm(customFields).fromRequest(request)
      } { query: FindIssueQuery =>
        issueApplicationService.countIssuesOfQuery(query).map { count =>
          Ok(Json.obj("count" -> count))
        }
      }
    } yield result
  }

  def attachments(issueIdOrKey: String) = secured.baseAction.async { implicit request =>
    attachmentApplicationService.allAttachmentsOfIssue(issueIdOrKey).map { attachments =>
      withXBacklogProjectHeader(attachments) { res =>
        Ok(Json.toJson(res))
      }
    }
  }

  def downloadAttachment(issueIdOrKey: String, attachmentId: Int) = secured.baseAction.async { implicit request =>
    attachmentApplicationService.downloadAttachment(issueIdOrKey, AttachmentId(attachmentId)).map { x =>
      withXBacklogProjectHeader(x) {
        // The block receives a pair: the attachment's metadata and its bytes. The attachment's
        // updated time is passed to sendWithLastModified, and the bytes are sent under the
        // attachment's name.
        case (attachment, data) =>
          sendWithLastModified(attachment.updated) {
            sendFileByteArray(attachment.name, data)
          }
      }
    }
  }

  /**
   * The attachment is read before it is deleted, so the response holds its state from before the
   * deletion. If the lookup fails, the delete is never run.
   */
  def deleteAttachment(issueIdOrKey: String, attachmentId: Int) = secured.baseAction.async { implicit request =>
    for {
      attachment <- attachmentApplicationService.attachmentsOfId(issueIdOrKey, AttachmentId(attachmentId))
      resource <- attachmentApplicationService.deleteAttachment(issueIdOrKey, AttachmentId(attachmentId))
    } yield {
      withXBacklogProjectHeader(attachment) { res =>
        Ok(Json.toJson(res))
      }
    }
  }

  def sharedFiles(issueIdOrKey: String) = secured.baseAction.async { implicit request =>
    issueSharedFileApplicationService.allSharedFilesOfIssue(issueIdOrKey).map { files =>
      withXBacklogProjectHeader(files) { res =>
        Ok(Json.toJson(res))
      }
    }
  }

  def linkSharedFile(issueIdOrKey: String) = secured.baseAction.async { implicit request =>
    // LinkSharedFileCommandForm needs no custom field definitions, so the request is bound
    // directly without any earlier lookups.
    executeAsync {
      LinkSharedFileCommandForm.fromRequest
    } { command =>
      issueSharedFileApplicationService.linkSharedFile(issueIdOrKey, command).map { file =>
        withXBacklogProjectHeader(file) { res =>
          Ok(Json.toJson(res))
        }
      }
    }
  }

  /**
   * Works like deleteAttachment: the linked file is fetched first and then unlinked, and the
   * response is built from the value fetched first.
   */
  def unlinkSharedFile(issueIdOrKey: String, id: Int) = secured.baseAction.async { implicit request =>
    for {
      file <- issueSharedFileApplicationService.sharedFilesOfId(issueIdOrKey, SharedFileId(id))
      resource <- issueSharedFileApplicationService.unlinkSharedFile(issueIdOrKey, SharedFileId(id))
    } yield {
      withXBacklogProjectHeader(file) { res =>
        Ok(Json.toJson(res))
      }
    }
  }

  /**
   * The issue is loaded before deleteIssue runs. Because each step of a Future for-comprehension
   * waits for the one before it, a failed lookup stops the deletion.
   */
  def delete(issueIdOrKey: String) = secured.baseAction.async { implicit request =>
    for {
      issue <- issueApplicationService.issueOfIdOrKey(issueIdOrKey)
      resource <- issueApplicationService.deleteIssue(issueIdOrKey)
    } yield {
      withXBacklogProjectHeader(issue) { res =>
        Ok(Json.toJson(res))
      }
    }
  }

  def recentlyViewedIssues() = secured.baseAction.async { implicit request =>
    // When no page size is given, 20 is used. A page size above 100, like any other invalid
    // pagination input, goes to responseBadRequestAsync.
    OffsetPaginationForm.fromRequest(defaultPageSize = 20, maxPageSize = 100).fold(
      errors => responseBadRequestAsync(errors),
      pagination => {
        issueApplicationService.recentlyViewedIssues(pagination).map { results =>
          Ok(Json.toJson(results))
        }
      }
    )
  }

  /**
   * Follows the same steps as add, but calls importIssue without the notification flag that add
   * passes.
   */
  def importIssue() = secured.baseAction.async { implicit request =>
    for {
      projectId <- extractProjectId(request)
      customFields <- customFieldApplicationService.allCustomFieldOfProject(projectId.toString)
      result <- executeAsync {
        ImportIssueCommandForm(customFields.data).fromRequest(request)
      } { command =>
        issueApplicationService.importIssue(command).map { issue =>
          withXBacklogProjectHeader(issue) { payload =>
            Created(Json.toJson(issue.data)).withHeaders(LOCATION -> backlog.domain.model.BacklogUrl.issueUrl(request.userContext.baseUrl, issue.project, payload.issue))
          }
        }
      }
    } yield result
  }

  /**
   * Follows the same steps as update, but binds UpdateImportIssueCommandForm and calls
   * updateImportIssue.
   */
  def updateImportIssue(issueIdOrKey: String) = secured.baseAction.async { implicit request =>
    for {
      issue <- issueApplicationService.issueOfIdOrKey(issueIdOrKey)
      customFields <- customFieldApplicationService.allCustomFieldOfProject(issue.project.id.toString)
      result <- executeAsync {
        UpdateImportIssueCommandForm(customFields.data).fromRequest(request)
      } { command =>
        issueApplicationService.updateImportIssue(issueIdOrKey, command).map { updated =>
          withXBacklogProjectHeader(updated) { payload =>
            Ok(Json.toJson(payload))
          }
        }
      }
    } yield result
  }

  /**
   * The form binding runs inside a Future, so a missing or invalid projectId becomes a failed
   * Future carrying IllegalArgumentException instead of throwing on the calling thread.
   */
  private def extractProjectId(request: Request[_]): Future[ProjectId] = {
    Future {
      Form(single("projectId" -> BacklogForms.projectIdValue)).bindFromRequest()(request).value
        .getOrElse(throw new IllegalArgumentException("Expect projectId."))
    }
  }

  /**
   * The ids are read from form.data, which is the raw request data, so the result does not depend
   * on whether the projectId list binds without errors.
   */
  private def extractCustomFieldIds(request: Request[_]): List[CustomFieldId] = {
    val form = Form(single("projectId" -> list(BacklogForms.projectIdValue))).bindFromRequest()(request)
    CustomFieldQuery.extractCustomFieldIds(form.data)
  }

}
