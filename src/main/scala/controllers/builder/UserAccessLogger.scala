/*
 * Wraps actions whose incoming request is already a BacklogRequest: the block runs, then the
 * response is tagged with the user's id and the request id taken from the request's user context.
 */
package controllers.builder

import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.mvc._

import scala.concurrent.Future

/**
  * Adds the user id and request id headers to the result of a BacklogRequest
  */
object UserAccessLogger extends ActionBuilder[BacklogRequest] {

  var xBacklogUser = "X-Backlog-User"

  var xRequestId = "X-Request-ID"

  override def invokeBlock[A](request: Request[A], block: (BacklogRequest[A]) => Future[Result]): Future[Result] = {
    request match {
      case backlogRequest : BacklogRequest[A] =>
        block(backlogRequest).map { result =>
          result.withHeaders(xBacklogUser -> backlogRequest.userContext.user.userId.toString)
                .withHeaders(xRequestId -> backlogRequest.userContext.requestId)
        }
      // Any other request type yields a failed future with InternalError, so the block never runs.
      case _ => Future.failed(new InternalError)
    }
  }

}
