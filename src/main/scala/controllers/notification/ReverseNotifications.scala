/*
 * Builds Play Call values, each an HTTP method plus a URL, for the notification endpoints under
 * api/v2/notifications. Each URL joins the by-name prefix, the separator from _defaultPrefix and a
 * fixed path. Because the prefix is by-name, it is evaluated again on every call.
 */
package controllers.notification

import play.api.mvc.Call

class ReverseNotifications(_prefix: => String) {

  // Skips the separator when the prefix already ends with a slash
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def list: Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/notifications")
  }

  def count(alreadyRead:Option[Boolean] = None, resourceAlreadyRead:Option[Boolean] = None): Call = {

    // A parameter left as None is dropped from the query string instead of being unbound, so
    // count() yields only the bare count path. A Some value is rendered through
    // QueryStringBindable[Option[Boolean]].
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/notifications/count" + play.core.routing.queryString(List(if(alreadyRead == None) None else Some(implicitly[play.api.mvc.QueryStringBindable[Option[Boolean]]].unbind("alreadyRead", alreadyRead)), if(resourceAlreadyRead == None) None else Some(implicitly[play.api.mvc.QueryStringBindable[Option[Boolean]]].unbind("resourceAlreadyRead", resourceAlreadyRead)))))
  }

  def markResourceAsRead(id:Long): Call = {

    // The id is rendered as a path segment through PathBindable[Long], so id 42 gives
    // api/v2/notifications/42/markAsRead.
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/notifications/" + implicitly[play.api.mvc.PathBindable[Long]].unbind("id", id) + "/markAsRead")
  }

  def markAsRead: Call = {
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/notifications/markAsRead")
  }

}
