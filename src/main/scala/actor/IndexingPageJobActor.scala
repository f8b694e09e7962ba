/*
 * Akka actor that, on each Run message, passes the injected IndexingPageJob to JobService.run. How
 * the job executes is left to that service.
 */
package actor

import akka.actor.Actor
import backlog.application.job.IndexingPageJob
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.job.JobService
import javax.inject.Inject

import scala.concurrent.ExecutionContext.Implicits.global

class IndexingPageJobActor @Inject()(
    configuration: BacklogConfiguration,
    jobService: JobService,
    job: IndexingPageJob
) extends Actor {
  import IndexingPageJobActor._
  override def receive: Receive = {
    case Run =>
      doIndexing
  }

  /**
   * Called inside receive, so the actor takes no further message until jobService.run returns.
   */
  def doIndexing: Unit = {
    jobService.run(job)
  }
}

object IndexingPageJobActor {
  case object Run
}
