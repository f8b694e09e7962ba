/*
 * Ticks IndexingPageJobActor.Run into the named actor every second, beginning ten seconds after
 * construction, and stops the ticking through a lifecycle stop hook.
 */
package schedulers

import actor.IndexingPageJobActor
import akka.actor.{ActorRef, ActorSystem}

import javax.inject.{Inject, Named, Singleton}
import play.api.inject.ApplicationLifecycle
import play.api.{Configuration, Logger}

import scala.concurrent.Future
import scala.concurrent.duration.Duration
import scala.concurrent.ExecutionContext.Implicits.global

@Singleton
class IndexingPageJobScheduler @Inject() (
  lifecycle: ApplicationLifecycle,
  configuration: Configuration,
  system: ActorSystem,
  @Named("indexing-page-job-actor") actor: ActorRef
) {

  val initDelay = Duration(10, java.util.concurrent.TimeUnit.SECONDS)
  val interval =
    Duration(1, java.util.concurrent.TimeUnit.SECONDS)

  /**
   * The imported global execution context supplies the implicit this scheduler call needs;
   * messages pile up in the mailbox whenever a run outlasts the one-second interval.
   */
  val cancellable = system.scheduler.schedule(
    initialDelay = initDelay,
    interval = interval,
    receiver = actor,
    message = IndexingPageJobActor.Run
  )

  lifecycle.addStopHook { () =>
    Logger.info("IndexingPageScheduler shutdown.")
    Future.successful(cancellable.cancel())
  }
}
