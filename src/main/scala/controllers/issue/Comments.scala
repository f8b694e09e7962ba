/*
 * Play controller actions for the comments of one issue: a paginated list, a single comment, a
 * count, adding and updating comments, and reading or adding notifications on a comment. Each
 * action runs inside secured.baseAction and returns a future result. Most actions first look the
 * issue up through IssueApplicationService and only then call CommentApplicationService, so a
 * failed lookup fails the future before any comment work starts. Service results go through
 * withXBacklogProjectHeader, whose callback builds the response.
 */
package controllers.issue

import javax.inject.Inject

import backlog.application.api.issue.{ CommentApplicationService, IssueApplicationService }
import backlog.application.api.project.ProjectApplicationService
import backlog.domain.model.BacklogUrl
import backlog.domain.model.issue.CommentId
import backlog.infrastructure.json.{ DefaultNotifiedUserWrites, DefaultIssueWrites, JsonConverter }
import controllers.builder.Secured
import controllers.support.{ ControllerSupport, PaginationQueryForm }
import play.api.libs.json.Json
import play.api.mvc.{ AnyContent, Action, Controller }

class Comments @Inject() (
    secured: Secured,
    projectApplicationService: ProjectApplicationService,
    issueApplicationService: IssueApplicationService,
    commentApplicationService: CommentApplicationService
) extends Controller with ControllerSupport {
  import DefaultIssueWrites._
  import DefaultNotifiedUserWrites._
  import JsonConverter._
  import play.api.libs.concurrent.Execution.Implicits.defaultContext

  def list(issueIdOrKey: String): Action[AnyContent] = secured.baseAction.async { implicit request =>
    // A malformed pagination query produces a bad request at once, and no service is called.
    PaginationQueryForm.fromRequest(request).fold(
      e => responseBadRequestAsync(e),
      pagination => {
        // The issue value is unused here, but because the lookup runs first in the future chain,
        // comments are only fetched once it succeeds.
        for {
          issue <- issueApplicationService.issueOfIdOrKey(issueIdOrKey)
          result <- commentApplicationService.allCommentsOfIssue(issueIdOrKey, pagination)
        } yield {
          withXBacklogProjectHeader(result) { res =>
            Ok(Json.toJson(res))
          }
        }
      }
    )
  }

  def addComment(issueIdOrKey: String): Action[AnyContent] = secured.baseAction.async { implicit request =>
    // The add-comment form is parsed from the request before either service is called.
    executeAsync(AddCommentCommandForm.fromRequest(request)) { command =>
      for {
        issue <- issueApplicationService.issueOfIdOrKey(issueIdOrKey)
        comment <- commentApplicationService.addComment(issueIdOrKey, command)
      } yield {
        withXBacklogProjectHeader(comment) { res =>
          // The body serializes comment.data, while the Location header uses res.comment together
          // with the project and issue from the earlier lookup, which is why that lookup's value
          // is kept.
          Created(Json.toJson(comment.data)).withHeaders(
            LOCATION -> BacklogUrl.commentUrl(request.userContext.baseUrl, issue.project, issue.data.issue, res.comment)
          )
        }
      }
    }
  }

  /**
   * The raw Int from the route is wrapped as CommentId before the service call.
   */
  def index(issueIdOrKey: String, commentId: Int): Action[AnyContent] = secured.baseAction.async { implicit request =>
    for {
      issue <- issueApplicationService.issueOfIdOrKey(issueIdOrKey)
      comment <- commentApplicationService.commentOfId(issueIdOrKey, CommentId(commentId))
    } yield {
      withXBacklogProjectHeader(comment) { res =>
        Ok(Json.toJson(res))
      }
    }
  }

  def count(issueIdOrKey: String) = secured.baseAction.async { implicit request =>
    // Unlike the other actions, this one skips the issue lookup and passes the user context
    // explicitly; a count of 5 is answered as {"count": 5}.
    commentApplicationService.countAllCommentsOfIssue(issueIdOrKey)(request.userContext).map(
      withXBacklogProjectHeader(_) { count =>
        Ok(Json.obj("count" -> count))
      }
    )
  }

  def update(issueIdOrKey: String, commentId: Int): Action[AnyContent] = secured.baseAction.async { implicit request =>
    executeAsync(UpdateCommentCommandForm.fromRequest(request)) { command =>
      for {
        // The lookup result is discarded; it only has to succeed before the update runs.
        _ <- issueApplicationService.issueOfIdOrKey(issueIdOrKey)
        comment <- commentApplicationService.updateComment(issueIdOrKey, CommentId(commentId), command)
      } yield {
        withXBacklogProjectHeader(comment) { res =>
          Ok(Json.toJson(res))
        }
      }
    }
  }

  def getNotificationList(issueIdOrKey: String, commentId: Int) = secured.baseAction.async { implicit request =>
    // Reading notifications goes straight to the comment service with no prior issue lookup.
    commentApplicationService.allNotificationOfComment(issueIdOrKey, CommentId(commentId)).map(
      withXBacklogProjectHeader(_) { res =>
        Ok(Json.toJson(res))
      }
    )
  }

  def addNotification(issueIdOrKey: String, commentId: Int) = secured.baseAction.async { implicit request =>
    executeAsync(AddNotificationCommandForm.fromRequest(request)) { command =>
      for {
        // Here the issue lookup is kept, so adding a notification requires the issue to resolve
        // first.
        issue <- issueApplicationService.issueOfIdOrKey(issueIdOrKey)
        comment <- commentApplicationService.addNotificationOfComment(issueIdOrKey, CommentId(commentId), command)
      } yield {
        withXBacklogProjectHeader(comment) { res =>
          Ok(Json.toJson(res))
        }
      }
    }
  }
}
