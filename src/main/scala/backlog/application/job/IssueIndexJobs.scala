/*
 * Two jobs keep the issue full-text index in step with stored issues. The indexing job drains its
 * queue of ids and rebuilds one entry per issue from its summary, description and comments. The
 * unindexing job drains its own queue and drops those ids from the index.
 */
package backlog.application.job

import javax.inject.{Inject, Singleton}

import backlog.application.api.ApplicationService
import backlog.domain.model.fulltext.IssueIndex
import backlog.domain.model.issue.{CommentRepository, IssueId, IssueRepository}
import backlog.domain.model.job.{Job, JobQueue}
import backlog.support.IOContextProvider

import scala.concurrent.Future

/** Indexes the issues queued since its last run: their summaries, descriptions and comments. */
@Singleton
class IndexingIssueJob @Inject() (
    protected val ioContextProvider: IOContextProvider,
    issueRepository: IssueRepository,
    commentRepository: CommentRepository,
    index: IssueIndex) extends Job with ApplicationService {

  /**
   * Other code offers issue ids here; execute handles whatever takeAll returns at that moment.
   */
  val queue = new JobQueue[IssueId]

  def execute(): Future[Unit] =
    // distinct indexes an issue queued twice only once; each entry's text is the summary, the
    // description if any, then every comment, joined by newlines, so summary "A", no description,
    // comments "x" and "y" give "A\nx\ny"; an issue missing by then raises NoSuchElementException
    // and is skipped, while any other failure fails the whole Future.
    Future.traverse(queue.takeAll().distinct) { id =>
      (for {
        issue <- issueRepository.issueOfId(id)
        comments <- commentRepository.commentsOf(id)
      } yield index.update(id.value, (issue.summary :: issue.description.toList ++ comments.map(_.content)).mkString("\n")))
        .recover { case _: NoSuchElementException => () }
    }.map(_ => ())
}

/** Removes the issues deleted since its last run from the index. */
@Singleton
class UnIndexingIssueJob @Inject() (index: IssueIndex) extends Job {

  val queue = new JobQueue[IssueId]

  /**
   * The removals run before Future.successful is built, so an exception from index.remove is
   * thrown out of execute instead of arriving as a failed Future.
   */
  def execute(): Future[Unit] = Future.successful(queue.takeAll().foreach(id => index.remove(id.value)))
}
