/*
 * The prefix that every reverse router puts before its paths; the routes.java holders read it by
 * name, so a prefix set later still reaches routers built before.
 */
package router

object RoutesPrefix {
  private var _prefix: String = "/"

  def setPrefix(p: String): Unit = {
    _prefix = p
  }

  def prefix: String = _prefix

  val byNamePrefix: Function0[String] = { () => prefix }
}
