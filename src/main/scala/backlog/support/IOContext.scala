package backlog.support

import java.util.concurrent.atomic.AtomicLong
import javax.inject.Singleton

import scala.concurrent.{ExecutionContext, Future}

/**
 * The context that repository methods take implicitly: the executor their futures run on.
 */
case class IOContext(executor: ExecutionContext)

@Singleton
class IOContextProvider {
  def get(): IOContext = IOContext(ExecutionContext.global)
}

/**
 * Which users a lookup takes by their active flag: True the active ones, False the removed ones,
 * Both either.
 */
sealed abstract class FlagQuery(val accepts: Boolean => Boolean)

object FlagQuery {
  case object True extends FlagQuery(identity)
  case object False extends FlagQuery(!_)
  case object Both extends FlagQuery(_ => true)

  def apply(flag: Option[Boolean]): FlagQuery = flag.fold[FlagQuery](Both)(f => if (f) True else False)
}

/**
 * One aggregate's store in memory: a concurrent map and an id counter.
 */
class InMemoryStore[K, V] {
  private val counter = new AtomicLong(0)
  val entries = new java.util.concurrent.ConcurrentHashMap[K, V]()

  def nextId(): Long = counter.incrementAndGet()

  def values: List[V] = {
    import scala.collection.JavaConverters._
    entries.values.asScala.toList
  }

  def get(key: K): Option[V] = Option(entries.get(key))

  def put(key: K, value: V): V = { entries.put(key, value); value }

  def remove(key: K): Option[V] = Option(entries.remove(key))

  /** The stored value, or a failed future with NoSuchElementException naming what is missing. */
  def find(key: K, what: String)(implicit io: IOContext): Future[V] =
    Future(get(key).getOrElse(throw new NoSuchElementException(s"No such $what. ($key)")))(io.executor)
}
