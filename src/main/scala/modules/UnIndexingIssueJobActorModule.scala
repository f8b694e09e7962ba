/*
 * Binds the issue un-indexing actor by name and eagerly builds its scheduler when the injector is
 * created, not on first request.
 */
package modules

import com.google.inject.AbstractModule
import play.api.Logger
import play.api.libs.concurrent.AkkaGuiceSupport
import schedulers.UnIndexingIssueJobScheduler

class UnIndexingIssueJobActorModule extends AbstractModule with AkkaGuiceSupport {
  override def configure(): Unit = {
    Logger.info("load UnIndexingIssueJobActorModule")
    bindActor[actor.UnIndexingIssueJobActor]("un-indexing-issue-job-actor")
    bind(classOf[UnIndexingIssueJobScheduler]).asEagerSingleton()
  }
}
