/*
 * Binds the page indexing actor by name and eagerly builds its scheduler when the injector is
 * created, not on first request.
 */
package modules

import com.google.inject.AbstractModule
import play.api.Logger
import play.api.libs.concurrent.AkkaGuiceSupport
import schedulers.IndexingPageJobScheduler


class IndexingPageJobActorModule extends AbstractModule with AkkaGuiceSupport {
  override def configure(): Unit = {
    Logger.info("load IndexingPageJobActorModule")
    bindActor[actor.IndexingPageJobActor]("indexing-page-job-actor")
    bind(classOf[IndexingPageJobScheduler]).asEagerSingleton()
  }
}
