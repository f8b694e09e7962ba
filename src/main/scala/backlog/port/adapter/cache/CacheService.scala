/*
 * Declares a cache keyed by string: typed reads through a ClassTag, a lookup with a fallback,
 * writes with an optional expiration, and removal.
 */
package backlog.port.adapter.cache

import scala.concurrent.duration.Duration
import scala.reflect.ClassTag

trait CacheService {
  def get[T: ClassTag](key: String): Option[T]

  def getOrElse[A: ClassTag](key: String, expiration: Duration = Duration.Inf)(orElse: => A): A

  def set(key: String, value: Any, expiration: Duration = Duration.Inf): Unit

  def remove(key: String): Unit
}
