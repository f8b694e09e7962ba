package backlog.application.job

import javax.inject.{Inject, Singleton}

import backlog.application.api.ApplicationService
import backlog.domain.model.fulltext.PageIndex
import backlog.domain.model.job.{Job, JobQueue}
import backlog.domain.model.wiki.{WikiId, WikiRepository}
import backlog.support.IOContextProvider

import scala.concurrent.Future

/** Indexes the pages queued since its last run, their names and contents; a page deleted meanwhile leaves the index. */
@Singleton
class IndexingPageJob @Inject() (
    protected val ioContextProvider: IOContextProvider,
    wikiRepository: WikiRepository,
    index: PageIndex) extends Job with ApplicationService {

  val queue = new JobQueue[WikiId]

  def execute(): Future[Unit] =
    Future.traverse(queue.takeAll().distinct) { id =>
      wikiRepository.wikiOfId(id).map(wiki => index.update(id.value, wiki.name + "\n" + wiki.content))
        .recover { case _: NoSuchElementException => index.remove(id.value) }
    }.map(_ => ())
}

/** Merges the page index into as few parts as it can. */
@Singleton
class OptimizingPageIndexApplicationService @Inject() (index: PageIndex) {
  def optimize(): Unit = index.optimize()
}
