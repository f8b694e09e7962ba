/*
 * Builds GET calls for asset files, joining the prefix to "assets/" with exactly one slash.
 */
import play.api.mvc.{ PathBindable, Call }

package controllers {

  class ReverseAssets(_prefix: => String) {

    def _defaultPrefix: String = {
      // For example, prefix "/app" gives "/app/assets/x" and prefix "/" gives "/assets/x".
      if (_prefix.endsWith("/")) "" else "/"
    }

    def at(file: String): Call = {
      implicit val _rrc = new play.core.routing.ReverseRouteContext(Map(("path", "/public"))); _rrc
      Call("GET", _prefix + { _defaultPrefix } + "assets/" + implicitly[PathBindable[String]].unbind("file", file))
    }
  
  }

}
