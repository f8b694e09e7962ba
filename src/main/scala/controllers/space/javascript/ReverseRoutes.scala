/*
 * Builds JavaScript reverse routes for the space and user endpoints; each pairs an action name with
 * the source of a function that calls _wA with a method and URL.
 */
package controllers.space.javascript

import play.api.routing.JavaScriptReverseRoute

/**
 * _prefix is by-name, so it is evaluated again each time a route is built, and a prefix changed
 * after construction is picked up.
 */
class ReverseSpaces(_prefix: => String) {

  /**
   * Adds a slash only when the prefix lacks a trailing one: prefix "/" yields "/api/v2/space",
   * prefix "/app" yields "/app/api/v2/space".
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  /**
   * The second argument is JavaScript source: the Scala concatenation closes and reopens a JS
   * string literal, so the prefix is baked in as text and the browser passes the prefix string
   * plus "api/v2/space" to _wA.
   */
  def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.space.Spaces.index",
    """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/space"})
        }
      """
  )

  def image: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.space.Spaces.image",
    """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/space/image"})
        }
      """
  )

  def notification: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.space.Spaces.notification",
    """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/space/notification"})
        }
      """
  )

  /**
   * Same URL as notification; only the method, PUT, tells the two routes apart.
   */
  def updateNotification: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.space.Spaces.updateNotification",
    """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/space/notification"})
        }
      """
  )

  def environment: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.space.Spaces.environment",
    """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/space/environment"})
        }
      """
  )

  /**
   * Each Spaces route takes no argument, so its generated function has an empty parameter list.
   */
  def diskUsage: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.space.Spaces.diskUsage",
    """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/space/diskUsage"})
        }
      """
  )

}

class ReverseUsers(_prefix: => String) {

  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  /**
   * javascriptUnbind is the source of a JS function taking a key and a value; the generated code
   * calls it with "userId" and the argument, so the id is formatted in the browser at call time.
   */
  def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.space.Users.index",
    """
        function(userId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("userId", userId0)})
        }
      """
  )

  /**
   * Same URL as index; the routes differ only in method, PATCH here and DELETE below.
   */
  def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.space.Users.update",
    """
        function(userId0) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("userId", userId0)})
        }
      """
  )

  def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.space.Users.delete",
    """
        function(userId0) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("userId", userId0)})
        }
      """
  )

  /**
   * No id is unbound here; the literal segment myself is written straight into the URL.
   */
  def myself: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.space.Users.myself",
    """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users/myself"})
        }
      """
  )

  /**
   * The "/profile" suffix is appended in JavaScript after the unbound id, giving
   * api/v2/users/5/profile for userId0 5.
   */
  def profile: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.space.Users.profile",
    """
        function(userId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("userId", userId0) + "/profile"})
        }
      """
  )

  /**
   * POST to the same collection path that list reads with GET.
   */
  def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.space.Users.add",
    """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users"})
        }
      """
  )

  /**
   * Built like profile, with an "/icon" suffix.
   */
  def icon: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.space.Users.icon",
    """
        function(userId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("userId", userId0) + "/icon"})
        }
      """
  )

  def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.space.Users.list",
    """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users"})
        }
      """
  )

}
