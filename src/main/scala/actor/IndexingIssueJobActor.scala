/*
 * Akka actor that, on each Run message, passes the injected IndexingIssueJob to JobService.run.
 * How the job executes is left to that service.
 */
package actor

import akka.actor.Actor
import backlog.application.job.IndexingIssueJob
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.job.JobService
import javax.inject.Inject

import scala.concurrent.ExecutionContext.Implicits.global

class IndexingIssueJobActor @Inject()(
    configuration: BacklogConfiguration,
    jobService: JobService,
    job: IndexingIssueJob
) extends Actor {
  import IndexingIssueJobActor._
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

object IndexingIssueJobActor {
  case object Run
}
