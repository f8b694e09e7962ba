/*
 * Sends UnIndexingIssueJobActor.Run to the named actor every second, starting ten seconds after
 * construction, and cancels the schedule from a lifecycle stop hook on shutdown.
 */
package schedulers

import actor.UnIndexingIssueJobActor
import akka.actor.{ActorRef, ActorSystem}

import javax.inject.{Inject, Named, Singleton}
import play.api.inject.ApplicationLifecycle
import play.api.{Configuration, Logger}

import scala.concurrent.Future
import scala.concurrent.duration.Duration
import scala.concurrent.ExecutionContext.Implicits.global

@Singleton
class UnIndexingIssueJobScheduler @Inject() (
  lifecycle: ApplicationLifecycle,
  configuration: Configuration,
  system: ActorSystem,
  @Named("un-indexing-issue-job-actor") actor: ActorRef
) {

  val initDelay = Duration(10, java.util.concurrent.TimeUnit.SECONDS)
  val interval =
    Duration(1, java.util.concurrent.TimeUnit.SECONDS)

  val cancellable = system.scheduler.schedule(
    initialDelay = initDelay,
    interval = interval,
    receiver = actor,
    message = UnIndexingIssueJobActor.Run
  )

  // Without this cancel the scheduler would keep sending Run to the actor while the application is
  // stopping.
  lifecycle.addStopHook { () =>
    Logger.info("UnIndexingIssueScheduler shutdown.")
    Future.successful(cancellable.cancel())
  }
}
