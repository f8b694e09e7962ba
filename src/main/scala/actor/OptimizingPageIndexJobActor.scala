/*
 * Akka actor that, on each Run message, asks the injected service to optimize the page index, and
 * discards whatever optimize() returns.
 */
package actor

import akka.actor.Actor
import backlog.application.job.OptimizingPageIndexApplicationService
import javax.inject.Inject

import scala.concurrent.ExecutionContext.Implicits.global

class OptimizingPageIndexJobActor @Inject()(
    optimizingPageIndexApplicationService: OptimizingPageIndexApplicationService)
    extends Actor {

  import OptimizingPageIndexJobActor._

  override def receive: Receive = {
    case Run =>
      doIndexing
  }

  /**
   * Runs inside receive, so further Run messages wait in the mailbox until optimize() returns.
   */
  def doIndexing =
    optimizingPageIndexApplicationService.optimize()
}

object OptimizingPageIndexJobActor {
  case object Run
}
