/*
 * Akka actor that, on each CleanUp message, logs a line and asks the injected service to clean up
 * temporary attachments.
 */
package actor

import akka.actor.Actor
import backlog.application.api.temp.TemporaryAttachmentApplicationService
import com.typesafe.scalalogging.LazyLogging
import javax.inject.Inject

import scala.concurrent.ExecutionContext.Implicits.global

class CleanupTemporaryAttachmentActor @Inject()(
    temporaryAttachmentApplicationService: TemporaryAttachmentApplicationService)
    extends Actor
    with LazyLogging {
  import CleanupTemporaryAttachmentActor._

  override def receive: Receive = {
    // Only CleanUp matches, so Akka leaves any other message unhandled. No state is kept, so every
    // CleanUp triggers a full cleanup run.
    case CleanUp =>
      doCleanUp
  }

  def doCleanUp = {
    logger.info(s"Run cleanup temporary attachment")
    temporaryAttachmentApplicationService.cleanup()
  }
}

object CleanupTemporaryAttachmentActor {
  case object CleanUp
}
