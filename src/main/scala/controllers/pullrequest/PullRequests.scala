/*
 * Exposes the pull-request endpoints of a project's Git repository over HTTP: listing, counting,
 * reading, creating and updating pull requests, and their comments and attachments. Each action
 * runs under secured.baseAction, parses and checks request input through a form object, then calls
 * the pull-request or comment application service, which returns a future. The service result is
 * handed to withXBacklogProjectHeader together with a function that builds the Play response,
 * usually JSON written by the imported DefaultPullRequestWrites and JsonConverter instances.
 * Future composition runs on the default Play execution context imported below.
 */
package controllers.pullrequest

import javax.inject.Inject

import backlog.application.api.git.GitApplicationService
import backlog.application.api.project.ProjectApplicationService
import backlog.application.api.pullrequest.{PullRequestApplicationService, PullRequestCommentApplicationService}
import backlog.commons.play.FileTransfer
import backlog.domain.model.pullrequest.{PullRequestAttachmentId, PullRequestCommentId}
import backlog.infrastructure.json.DefaultPullRequestWrites._
import backlog.infrastructure.json.JsonConverter._
import controllers.builder.Secured
import controllers.support.{ControllerSupport, PaginationQueryForm}
import play.api.libs.concurrent.Execution.Implicits._
import play.api.libs.iteratee.Enumerator
import play.api.libs.json.Json
import play.api.mvc.Controller

/**
 * All collaborators are implicit constructor parameters, so the injector supplies them; the
 * project and Git services are only held here, while the two pull-request services do the work.
 */
class PullRequests @Inject() ()(
    implicit secured: Secured,
    projectApplicationService: ProjectApplicationService,
    gitApplicationService: GitApplicationService,
    pullRequestApplicationService: PullRequestApplicationService,
    pullRequestCommentApplicationService: PullRequestCommentApplicationService
) extends Controller with ControllerSupport with FileTransfer {

  def list(projectIdOrKey: String, repoIdOrName: String) = secured.baseAction.async { implicit request =>
    // The query filters are read from the request by PullRequestQueryForm; only a parsed query
    // reaches the service.
    executeAsync(PullRequestQueryForm.fromRequest(request)) { query =>
      for {
        pullRequests <- pullRequestApplicationService.allPullRequestsOfQuery(projectIdOrKey, repoIdOrName, query)
      } yield withXBacklogProjectHeader(pullRequests) { res =>
        Ok(Json.toJson(res))
      }
    }
  }

  def count(projectIdOrKey: String, repoIdOrName: String) = secured.baseAction.async { implicit request =>
    executeAsync(PullRequestQueryForm.fromRequest(request)) { query =>
      for {
        count <- pullRequestApplicationService.countPullRequestsOfQuery(projectIdOrKey, repoIdOrName, query)
      } yield withXBacklogProjectHeader(count) { count =>
        // The count is wrapped in an object, so a count of 3 is sent as {"count":3} rather than as
        // a bare number.
        Ok(Json.obj("count" -> count))
      }
    }
  }

  /**
   * No form is parsed here; the path values go straight to the service, so any failure comes back
   * through the service's future.
   */
  def index(projectIdOrKey: String, repoIdOrName: String, number: Int) = secured.baseAction.async { implicit request =>
    for {
      pullRequest <- pullRequestApplicationService.pullRequestOfNumber(projectIdOrKey, repoIdOrName, number)
    } yield withXBacklogProjectHeader(pullRequest) { res =>
      Ok(Json.toJson(res))
    }
  }

  def add(projectIdOrKey: String, repoIdOrName: String) = secured.baseAction.async { implicit request =>
    executeAsync(AddPullRequestCommandForm.fromRequest(request)) { command =>
      for {
        pullRequest <- pullRequestApplicationService.addPullRequest(projectIdOrKey, repoIdOrName, command)
      } yield withXBacklogProjectHeader(pullRequest) { res =>
        // Creation answers 201 Created with the new pull request as the body, whereas update
        // answers 200 Ok.
        Created(Json.toJson(res))
      }
    }
  }

  def update(projectIdOrKey: String, repoIdOrName: String, number: Int) = secured.baseAction.async { implicit request =>
    executeAsync(UpdatePullRequestCommandForm.fromRequest(request)) { command =>
      for {
        pullRequest <- pullRequestApplicationService.updatePullRequest(projectIdOrKey, repoIdOrName, number, command)
      } yield withXBacklogProjectHeader(pullRequest) { res =>
        Ok(Json.toJson(res))
      }
    }
  }

  def comments(projectIdOrKey: String, repoIdOrName: String, number: Int) = secured.baseAction.async { implicit request =>
    // Pagination errors are folded by hand: a failed parse returns responseBadRequestAsync with
    // the errors, and only a valid pagination value reaches the comment service.
    PaginationQueryForm.fromRequest(request).fold(errors => responseBadRequestAsync(errors), { pagination =>
      for {
        comments <- pullRequestCommentApplicationService.allCommentsOfPullRequest(projectIdOrKey, repoIdOrName, number, pagination)
      } yield withXBacklogProjectHeader(comments) { res =>
        Ok(Json.toJson(res))
      }
    })
  }

  def addComment(projectIdOrKey: String, repoIdOrName: String, number: Int) = secured.baseAction.async { implicit request =>
    executeAsync(AddPullRequestCommentCommandForm.fromRequest(request)) { command =>
      for {
        comment <- pullRequestCommentApplicationService.addPullRequestComment(projectIdOrKey, repoIdOrName, number, command)
      } yield withXBacklogProjectHeader(comment) { res =>
        Created(Json.toJson(res))
      }
    }
  }

  /**
   * Unlike comments, this count takes no pagination, so it counts every comment of the pull
   * request.
   */
  def countComments(projectIdOrKey: String, repoIdOrName: String, number: Int) = secured.baseAction.async { implicit request =>
    for {
      count <- pullRequestCommentApplicationService.countAllCommentsOfPullRequest(projectIdOrKey, repoIdOrName, number)
    } yield withXBacklogProjectHeader(count) { count =>
      Ok(Json.obj("count" -> count))
    }
  }

  def updateComment(projectIdOrKey: String, repoIdOrName: String, number: Int, commentId: Int) = secured.baseAction.async { implicit request =>
    executeAsync(UpdatePullRequestCommentCommandForm.fromRequest(request)) { command =>
      for {
        // The raw Int from the route is wrapped in PullRequestCommentId before the service call.
        comment <- pullRequestCommentApplicationService.updatePullRequestComment(projectIdOrKey, repoIdOrName, number, PullRequestCommentId(commentId), command)
      } yield withXBacklogProjectHeader(comment) { res =>
        Ok(Json.toJson(res))
      }
    }
  }

  def attachments(projectIdOrKey: String, repoIdOrName: String, number: Int) = secured.baseAction.async { implicit request =>
    for {
      attachments <- pullRequestApplicationService.allAttachmentOfPullRequest(projectIdOrKey, repoIdOrName, number)
    } yield withXBacklogProjectHeader(attachments) { res =>
      Ok(Json.toJson(res))
    }
  }

  def downloadAttachment(projectIdOrKey: String, repoIdOrName: String, number: Int, attachmentId: Int) = secured.baseAction.async { implicit request =>
    for {
      // The service yields a pair of the attachment record and an input stream of its content.
      attachmentAndContent <- pullRequestApplicationService.downloadAttachment(projectIdOrKey, repoIdOrName, number, PullRequestAttachmentId(attachmentId))
    } yield withXBacklogProjectHeader(attachmentAndContent) {
      case (attachment, content) =>
        // Enumerator.fromStream reads the stream in chunks, so the file is not held in memory
        // whole; the record's name and size are handed to sendFileEnumerator along with it.
        sendFileEnumerator(attachment.name, Enumerator.fromStream(content), Some(attachment.size))
    }
  }

  def deleteAttachment(projectIdOrKey: String, repoIdOrName: String, number: Int, attachmentId: Int) = secured.baseAction.async { implicit request =>
    for {
      // The record is read before deletion and is what the response returns; because the
      // for-comprehension chains the futures, the delete starts only after this lookup succeeds,
      // and a failed lookup means no delete is attempted.
      attachment <- pullRequestApplicationService.attachmentOfId(projectIdOrKey, repoIdOrName, number, PullRequestAttachmentId(attachmentId))
      _ <- pullRequestApplicationService.deleteAttachmentOfId(projectIdOrKey, repoIdOrName, number, PullRequestAttachmentId(attachmentId))
    } yield withXBacklogProjectHeader(attachment) { res =>
      Ok(Json.toJson(res))
    }
  }

}
