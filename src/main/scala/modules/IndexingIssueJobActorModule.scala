/*
 * Binds the issue indexing actor by name and eagerly builds its scheduler when the injector is
 * created, not on first request.
 */
package modules

import com.google.inject.AbstractModule
import play.api.Logger
import play.api.libs.concurrent.AkkaGuiceSupport
import schedulers.IndexingIssueJobScheduler

class IndexingIssueJobActorModule extends AbstractModule with AkkaGuiceSupport {
  override def configure(): Unit = {
    Logger.info("load IndexingIssueJobActorModule")
    bindActor[actor.IndexingIssueJobActor]("indexing-issue-job-actor")
    bind(classOf[IndexingIssueJobScheduler]).asEagerSingleton()
  }
}
