/*
 * Binds the temporary-attachment cleanup actor under a fixed name, and makes its scheduler an
 * eager singleton so it is built when the injector starts.
 */
package modules

import com.google.inject.AbstractModule
import play.api.libs.concurrent.AkkaGuiceSupport
import schedulers._
import com.typesafe.scalalogging.LazyLogging

class CleanupTemporaryAttachmentActorModule extends AbstractModule with AkkaGuiceSupport with LazyLogging {
  override def configure(): Unit = {
    logger.info("Load CleanupTemporaryAttachmentActorModule")
    // Other classes inject this as an ActorRef marked @Named with this name.
    bindActor[actor.CleanupTemporaryAttachmentActor]("cleanup-temporary-attachment-actor")
    bind(classOf[CleanupTemporaryAttachmentScheduler]).asEagerSingleton()
  }
}
