/*
 * Implements the CacheService port by passing every call straight to Play's injected CacheApi,
 * adding no logic of its own.
 */
package infrastructure

import backlog.port.adapter.cache.CacheService
import play.api.cache.CacheApi
import javax.inject._

import scala.concurrent.duration.Duration
import scala.reflect.ClassTag

class CacheServiceOnPlay @Inject() (cache: CacheApi) extends CacheService {

  def get[T: ClassTag](key: String): Option[T] =
    cache.get[T](key)

  /**
   * When no expiration is given, Duration.Inf is passed, so the entry has no time limit.
   */
  def getOrElse[A: ClassTag](key: String, expiration: Duration = Duration.Inf)(orElse: => A): A =
    cache.getOrElse(key, expiration)(orElse)

  def set(key: String, value: Any, expiration: Duration = Duration.Inf): Unit =
    cache.set(key, value, expiration)

  def remove(key: String): Unit =
    cache.remove(key)

}
