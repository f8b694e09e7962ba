/*
 * Builds OPTIONS reverse-route calls for CORS preflight under a by-name prefix.
 */
package controllers.builder

import play.api.mvc._

class ReverseCors(_prefix: => String) {

  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def preflight(all:String): Call = {
    Call("OPTIONS", _prefix + { _defaultPrefix } + implicitly[PathBindable[String]].unbind("all", all))
  }

}
