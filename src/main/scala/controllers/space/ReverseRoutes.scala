/*
 * Builds Play Call values (an HTTP method plus a URL) for the space and user endpoints under
 * api/v2, so callers can produce links without hard-coding paths. Each class joins a lazily
 * evaluated prefix to every path through _defaultPrefix. User routes embed the numeric id through
 * Play's PathBindable for Int.
 */
package controllers.space

import play.api.mvc.Call


/**
 * The prefix is by-name, so it is re-evaluated on each call; with prefix "/app" or "/app/",
 * image() gives GET /app/api/v2/space/image.
 */
class ReverseSpaces(_prefix: => String) {
  // Avoids a doubled slash when the prefix already ends with one
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def image(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/space/image")
  }

  def notification(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/space/notification")
  }

  /**
   * Same path as notification(); only the method, PUT, tells the two routes apart.
   */
  def updateNotification(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "api/v2/space/notification")
  }

  def environment(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/space/environment")
  }

  def diskUsage(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/space/diskUsage")
  }

  def index(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/space")
  }

}

class ReverseUsers(_prefix: => String) {
  // Avoids a doubled slash when the prefix already ends with one
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def index(userId:Int): Call = {
    // PathBindable unbinds the Int as its decimal text, so index(42) with prefix "/" gives GET
    // /api/v2/users/42.
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/users/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("userId", userId))
  }

  def update(userId:Int): Call = {
    Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/users/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("userId", userId))
  }

  def delete(userId:Int): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/users/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("userId", userId))
  }

  def myself(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/users/myself")
  }

  def profile(userId:Int): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/users/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("userId", userId) + "/profile")
  }

  def add(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/users")
  }

  def icon(userId:Int): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/users/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("userId", userId) + "/icon")
  }

  def list(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/users")
  }

}
