/*
 * Binds the page-index optimizing actor under a fixed name and eagerly builds its scheduler when
 * the injector is created, not on first request.
 */
package modules

import com.google.inject.AbstractModule
import play.api.Logger
import play.api.libs.concurrent.AkkaGuiceSupport
import schedulers.OptimizingPageIndexJobScheduler


class OptimizingPageIndexJobActorModule extends AbstractModule with AkkaGuiceSupport {
  override def configure(): Unit = {
    Logger.info("load OptimizingPageIndexJobActorModule")
    bindActor[actor.OptimizingPageIndexJobActor]("optimizing-page-index-job-actor")
    bind(classOf[OptimizingPageIndexJobScheduler]).asEagerSingleton()
  }
}
