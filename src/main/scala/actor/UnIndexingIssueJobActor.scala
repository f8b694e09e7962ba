/*
 * Akka actor that runs the injected UnIndexingIssueJob through JobService each time it receives
 * the Run message held in its companion object.
 */
package actor

import javax.inject.Inject

import actor.UnIndexingIssueJobActor.Run
import akka.actor.Actor
import backlog.application.job.UnIndexingIssueJob
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.job.JobService

class UnIndexingIssueJobActor @Inject() (configuration: BacklogConfiguration, jobService: JobService, job: UnIndexingIssueJob) extends Actor {
  override def receive: Receive = {
    // Only Run is matched, so any other message goes unhandled.
    case Run => doUnIndexing
  }

  def doUnIndexing: Unit = {
    jobService run job
  }
}

object UnIndexingIssueJobActor {

  case object Run

}
