/*
 * Reverse route giving a POST Call to the space attachment path under the configured prefix.
 */
package controllers.temp

import play.api.mvc.Call

class ReverseTemporaryAttachments(_prefix: => String) {

  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def add(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/space/attachment")
  }

}
