/*
 * Reverse routes for the watching endpoints: each method joins the prefix, a slash when needed,
 * and the path, with Int ids unbound through PathBindable, into a Play Call carrying the matching
 * HTTP method.
 */
package controllers.watch

import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.queryString

class ReverseWatchings(_prefix: => String) {

  /**
   * Returns "" when the prefix already ends in "/", so prefix "/" gives "/api/v2/watchings" and
   * "/app" gives "/app/api/v2/watchings"; the by-name prefix is re-read on every call.
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def update(watchId:Int): Call = {
    
    Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/watchings/" + implicitly[PathBindable[Int]].unbind("watchId", watchId))
  }

  def index(watchId:Int): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/watchings/" + implicitly[PathBindable[Int]].unbind("watchId", watchId))
  }

  def delete(watchId:Int): Call = {
    
    Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/watchings/" + implicitly[PathBindable[Int]].unbind("watchId", watchId))
  }

  def countWatchingsOfUser(userId:Int, alreadyRead:Option[Boolean] = None, resourceAlreadyRead:Option[Boolean] = None): Call = {
    
    // Optional flags left as None are dropped from the query string, so alreadyRead = Some(true)
    // with resourceAlreadyRead = None gives ".../watchings/count?alreadyRead=true", and both None
    // gives no "?".
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/users/" + implicitly[PathBindable[Int]].unbind("userId", userId) + "/watchings/count" + queryString(List(if (alreadyRead == None) None else Some(implicitly[QueryStringBindable[Option[Boolean]]].unbind("alreadyRead", alreadyRead)), if (resourceAlreadyRead == None) None else Some(implicitly[QueryStringBindable[Option[Boolean]]].unbind("resourceAlreadyRead", resourceAlreadyRead)))))
  }

  def markAsRead(watchId:Int): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/watchings/" + implicitly[PathBindable[Int]].unbind("watchId", watchId) + "/markAsRead")
  }

  def allWatchingsOfUser(userId:Int): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/users/" + implicitly[PathBindable[Int]].unbind("userId", userId) + "/watchings")
  }

  def markAsChecked(userId:Int): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/users/" + implicitly[PathBindable[Int]].unbind("userId", userId) + "/watchings/markAsChecked")
  }

  def add(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/watchings")
  }

}
