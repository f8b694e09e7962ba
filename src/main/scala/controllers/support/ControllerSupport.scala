/*
 * What the controllers share: the user context of the request, the 400 answer of a form that did
 * not bind, and the header that names the project a result belongs to.
 */
package controllers.support

import backlog.domain.model.UserContext
import backlog.domain.model.project.{ProjectId, ProjectResource}
import controllers.builder.BacklogRequest
import controllers.support.ApiErrorResponseWrites._
import play.api.data.FormError
import play.api.libs.json.Json
import play.api.mvc.{Controller, Result}

import scala.concurrent.Future

trait ControllerSupport { self: Controller =>

  val xBacklogProject = "X-Backlog-Project"

  implicit def userContext(implicit request: BacklogRequest[_]): UserContext = request.userContext

  def responseBadRequestAsync(errors: Seq[FormError]): Future[Result] =
    Future.successful(BadRequest(Json.toJson(ApiErrorResponse.fromFormErrors(errors))))

  /** Runs the block on a bound command, or answers 400 with the binding errors. */
  def executeAsync[T](bound: Either[Seq[FormError], T])(block: T => Future[Result]): Future[Result] =
    bound.fold(responseBadRequestAsync, block)

  def withXBacklogProjectHeader[T](resource: ProjectResource[T])(block: T => Result): Result =
    withXBacklogProjectHeader(block(resource.data), resource.project.id)

  def withXBacklogProjectHeader(result: Result, projectId: ProjectId): Result =
    result.withHeaders(xBacklogProject -> projectId.value.toString)

  def withXBacklogProjectHeader(result: Result): ProjectId => Result = withXBacklogProjectHeader(result, _)
}
