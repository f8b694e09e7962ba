/*
 * Builds JavaScript reverse routes for the star endpoints. Each one pairs an action name with
 * source for a function that calls _wA with a method and URL. Integer path arguments are encoded
 * in the browser by the Int PathBindable's unbind code, which is spliced into that source.
 */
package controllers.star.javascript

import java.lang.String
import play.api.routing.JavaScriptReverseRoute

/**
 * _prefix is by-name, so it is evaluated anew each time a route is built.
 */
class ReverseStars(_prefix: => String) {

  /**
   * Adds a slash only when one is needed: prefix "/app" gives "/", so URLs become "/app/api/v2/…",
   * while prefix "/" gives "" and avoids "//".
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def addStar: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.star.Stars.addStar",
    """
        function() {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/stars"})
          }
        
        }
      """
  )

  def allStarsOfWiki: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.star.Stars.allStarsOfWiki",
    """
        function(wikiId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/wikis/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("wikiId", wikiId0) + "/stars"})
        }
      """
  )

  /**
   * Same URL as allStarsOfUser with "/count" appended.
   */
  def countStarsOfUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.star.Stars.countStarsOfUser",
    """
        function(userId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("userId", userId0) + "/stars/count"})
        }
      """
  )

  def allStarsOfUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.star.Stars.allStarsOfUser",
    """
        function(userId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("userId", userId0) + "/stars"})
        }
      """
  )

}
