/*
 * Generates the JavaScript source for browser-side reverse routing of the watch API, one
 * JavaScriptReverseRoute per controller action. Each route's function hands _wA an HTTP method and
 * a URL. The URL is built from _prefix, the separator from _defaultPrefix, a fixed path, and path
 * or query values. Those values are encoded in the browser by the javascriptUnbind snippets from
 * Play's binders. Because _prefix is by-name, it is re-read each time a route string is built.
 */
package controllers.watch.javascript {
  import play.api.routing.JavaScriptReverseRoute
  import play.core.routing.ReverseRouteContext
  import ReverseRouteContext.empty

  // JavaScript reverse routes for the Watchings controller
  class ReverseWatchings(_prefix: => String) {

    /**
     * Chooses the separator so that exactly one slash sits between the prefix and "api/v2": prefix
     * "/" gives "" and so "/api/v2/…", while prefix "/app" gives "/" and so "/app/api/v2/…".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The prefix is fixed when this Scala string is built, but watchId0 is only encoded when the
     * browser calls the function, through the Int unbinder applied to ("watchId", watchId0).
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.watch.Watchings.index",
      """
        function(watchId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/watchings/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("watchId", watchId0)})
        }
      """
    )
  
    /**
     * Same URL as index; only the PATCH method separates it from the read.
     */
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.watch.Watchings.update",
      """
        function(watchId0) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/watchings/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("watchId", watchId0)})
        }
      """
    )
  
    /**
     * Each query argument is null-checked first, so a null puts null in the list given to _qS
     * instead of calling the Option[Boolean] unbinder.
     */
    def countWatchingsOfUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.watch.Watchings.countWatchingsOfUser",
      """
        function(userId0,alreadyRead1,resourceAlreadyRead2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("userId", userId0) + "/watchings/count" + _qS([(alreadyRead1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Option[Boolean]]].javascriptUnbind + """)("alreadyRead", alreadyRead1)), (resourceAlreadyRead2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Option[Boolean]]].javascriptUnbind + """)("resourceAlreadyRead", resourceAlreadyRead2))])})
        }
      """
    )
  
    /**
     * Shares the index URL and differs only by the DELETE method.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.watch.Watchings.delete",
      """
        function(watchId0) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/watchings/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("watchId", watchId0)})
        }
      """
    )
  
    /**
     * Takes no arguments, so its URL is constant once the prefix is known.
     */
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.watch.Watchings.add",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/watchings"})
        }
      """
    )
  
    /**
     * POST keyed by a watch id, with "/markAsRead" appended after the encoded id.
     */
    def markAsRead: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.watch.Watchings.markAsRead",
      """
        function(watchId0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/watchings/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("watchId", watchId0) + "/markAsRead"})
        }
      """
    )
  
    def allWatchingsOfUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.watch.Watchings.allWatchingsOfUser",
      """
        function(userId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("userId", userId0) + "/watchings"})
        }
      """
    )
  
    /**
     * Unlike markAsRead, this is keyed by a user id, not a watch id.
     */
    def markAsChecked: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.watch.Watchings.markAsChecked",
      """
        function(userId0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("userId", userId0) + "/watchings/markAsChecked"})
        }
      """
    )
  
  }


}
