/*
 * Sends OptimizingPageIndexJobActor.Run to the named actor ten seconds after this singleton is
 * built and then once a day. The repeating send is cancelled when the application shuts down.
 */
package schedulers

import actor.OptimizingPageIndexJobActor
import akka.actor.{ActorRef, ActorSystem}

import javax.inject.{Inject, Named, Singleton}
import play.api.inject.ApplicationLifecycle
import play.api.{Configuration, Logger}

import scala.concurrent.Future
import scala.concurrent.duration.Duration
import scala.concurrent.ExecutionContext.Implicits.global

@Singleton
class OptimizingPageIndexJobScheduler @Inject() (
  lifecycle: ApplicationLifecycle,
  configuration: Configuration,
  system: ActorSystem,
  @Named("optimizing-page-index-job-actor") actor: ActorRef
) {

  val initDelay = Duration(10, java.util.concurrent.TimeUnit.SECONDS)
  val interval =
    // One day counts from the first send, not from the time of day, so with the ten-second delay
    // each run lands near the same time at which the application started.
    Duration(1, java.util.concurrent.TimeUnit.DAYS)

  val cancellable = system.scheduler.schedule(
    initialDelay = initDelay,
    interval = interval,
    receiver = actor,
    message = OptimizingPageIndexJobActor.Run
  )

  lifecycle.addStopHook { () =>
    Logger.info("OptimizingPageIndexJobScheduler shutdown.")
    Future.successful(cancellable.cancel())
  }
}
