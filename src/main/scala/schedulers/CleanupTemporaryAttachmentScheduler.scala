/*
 * Sends CleanupTemporaryAttachmentActor.CleanUp to the injected named actor at a repeating
 * interval, with the start delay and the period read in minutes from configuration. Scheduling
 * starts when the singleton is constructed. A lifecycle stop hook cancels it on shutdown.
 */
package schedulers

import actor.CleanupTemporaryAttachmentActor
import akka.actor.{ActorRef, ActorSystem}

import javax.inject.{Inject, Named, Singleton}
import play.api.inject.ApplicationLifecycle
import play.api.{Configuration, Logger}

import scala.concurrent.Future
import scala.concurrent.duration.Duration
import scala.concurrent.ExecutionContext.Implicits.global
import com.typesafe.scalalogging.LazyLogging

@Singleton
class CleanupTemporaryAttachmentScheduler @Inject() (
  lifecycle: ApplicationLifecycle,
  configuration: Configuration,
  system: ActorSystem,
  @Named("cleanup-temporary-attachment-actor") actor: ActorRef
) extends LazyLogging {

  /**
   * A missing key falls back to 10, so the first CleanUp arrives ten minutes after construction;
   * the interval below defaults to 30 minutes in the same way.
   */
  val initDelay = Duration(
    configuration
      .getInt("backlog.cleanupTemporaryAttachmentActor.initDelay")
      .getOrElse(10),
    java.util.concurrent.TimeUnit.MINUTES
  )

  val interval = Duration(
    configuration
      .getInt("backlog.cleanupTemporaryAttachmentActor.interval")
      .getOrElse(30),
    java.util.concurrent.TimeUnit.MINUTES
  )

  val cancellable = system.scheduler.schedule(
    initialDelay = initDelay,
    interval = interval,
    receiver = actor,
    message = CleanupTemporaryAttachmentActor.CleanUp
  )

  logger.info(s"Temporary attachment scheduler initDelay:$initDelay minutes")
  logger.info(s"Temporary attachment scheduler interval:$interval minutes")

  // Cancelling returns a Boolean at once, so it is wrapped in an already completed Future to fit
  // the stop hook's signature.
  lifecycle.addStopHook { () =>
    Logger.info("CleanupTemporaryAttachmentScheduler shutdown.")
    Future.successful(cancellable.cancel())
  }
}
