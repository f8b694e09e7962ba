/*
 * Wraps an action so its eventual result carries a header allowing requests from any origin.
 */
package controllers.builder

import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.mvc._

import scala.concurrent.Future

/**
  * Cross Origin Resource Sharing 用のヘッダを付与する
  *
  */
object CorsFilter extends ActionBuilder[Request] {
    override def invokeBlock[A](request: Request[A], block: (Request[A]) => Future[Result]): Future[Result] = {
          // The header is added after the block's future completes, so a failed future passes
          // through unchanged.
          block(request).map(_.withHeaders("Access-Control-Allow-Origin" -> "*"))
    }
}
