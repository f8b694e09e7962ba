/*
 * Sends IndexingIssueJobActor.Run to the named actor once a second, starting ten seconds after
 * this singleton is built, and cancels that repeating send when the application stops.
 */
package schedulers

import actor.IndexingIssueJobActor
import akka.actor.{ActorRef, ActorSystem}

import javax.inject.{Inject, Named, Singleton}
import play.api.inject.ApplicationLifecycle
import play.api.{Configuration, Logger}

import scala.concurrent.Future
import scala.concurrent.duration.Duration
import scala.concurrent.ExecutionContext.Implicits.global

@Singleton
class IndexingIssueJobScheduler @Inject() (
  lifecycle: ApplicationLifecycle,
  configuration: Configuration,
  system: ActorSystem,
  @Named("indexing-issue-job-actor") actor: ActorRef
) {

  val initDelay = Duration(10, java.util.concurrent.TimeUnit.SECONDS)
  val interval =
    Duration(1, java.util.concurrent.TimeUnit.SECONDS)

  /**
   * Each tick is an ordinary mailbox message, so a run slower than one second leaves later Run
   * messages queued behind it.
   */
  val cancellable = system.scheduler.schedule(
    initialDelay = initDelay,
    interval = interval,
    receiver = actor,
    message = IndexingIssueJobActor.Run
  )

  lifecycle.addStopHook { () =>
    Logger.info("IndexingIssueScheduler shutdown.")
    Future.successful(cancellable.cancel())
  }
}
