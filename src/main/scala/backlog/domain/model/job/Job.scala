package backlog.domain.model.job

import java.util.concurrent.ConcurrentLinkedQueue
import javax.inject.Singleton

import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._
import scala.util.Try

/** Work that a scheduler has run now and then, on what is queued for it. */
trait Job {
  def execute(): Future[Unit]
}

/** What waits for a job: added by the services, taken all at once by the job's run. */
class JobQueue[T] {
  private val queue = new ConcurrentLinkedQueue[T]()

  def add(item: T): Unit = queue.add(item)

  def takeAll(): List[T] = Iterator.continually(queue.poll()).takeWhile(_ != null).toList
}

@Singleton
class JobService extends LazyLogging {
  /** Runs the job to its end, so that the actor that calls it starts no second run meanwhile; a failure is logged. */
  def run(job: Job): Unit =
    Try(Await.result(job.execute(), 1.minute)).failed.foreach(e => logger.error(s"The job ${job.getClass.getSimpleName} failed.", e))
}
