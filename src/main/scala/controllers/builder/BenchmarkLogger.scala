/*
 * Action builder that runs the block only for BacklogRequest instances. When warn logging is
 * enabled, it times the block's future. It logs a warning with the request id, user id, method and
 * host path when completion takes 1000 ms or more.
 */
package controllers.builder

import scala.concurrent.Future
import play.api.Logger
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.mvc._

/**
 * ベンチマークロガー。
 */
object BenchmarkLogger extends ActionBuilder[BacklogRequest] {

  override def invokeBlock[A](request: Request[A], block: (BacklogRequest[A]) => Future[Result]): Future[Result] = {
    request match {
      case r: BacklogRequest[A] =>
        if (Logger.isWarnEnabled) {
          benchmark(r, block, 1000)
        } else {
          block(r)
        }
      case _ =>
        // A request of any other type fails the future with InternalError, and the block is never
        // run.
        Future.failed(new InternalError)
    }
  }

  private def benchmark[A](request: BacklogRequest[A], block: (BacklogRequest[A]) => Future[Result], millis: Int): Future[Result] = {
    val start = System.currentTimeMillis
    val path = request.host + request.path
    val method = request.method
    val requestId = request.userContext.requestId
    val userId = request.userContext.user.userId
    // before
    Logger.debug(s"invoke (requestId:$requestId, userId:$userId, path:$method: $path)")
    val result = block(request)
    // after
    result.onComplete { _ =>
      // Elapsed time runs from just before the block is invoked until its future completes, so
      // asynchronous work is included.
      val time = System.currentTimeMillis - start
      if (time >= millis) {
        val timeText = "%s ms".format(time)
        Logger.warn(s"requestId:$requestId, userId:$userId, path:$method: $path [Time] $timeText")
      }
    }
    result
  }

}
