/*
 * Produces JavaScriptReverseRoute entries for the same notification endpoints. Each entry pairs
 * the name of a controller action with JavaScript source for a function that returns _wA({method,
 * url}). The prefix and separator are spliced into the source on the Scala side when the route is
 * built, so the script carries them as fixed text. Route parameters become function arguments that
 * are bound when the script runs.
 */
package controllers.notification.javascript

import play.api.routing.JavaScriptReverseRoute

class ReverseNotifications(_prefix: => String) {

  // Skips the separator when the prefix already ends with a slash
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.notification.Notifications.list",
    """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/notifications"})
        }
      """
  )

  /**
   * In the generated function, a null argument puts null in that slot of the _qS list, so calling
   * it without alreadyRead0 or resourceAlreadyRead1 leaves that key unbound. Non-null values pass
   * through the javascriptUnbind snippet of QueryStringBindable[Option[Boolean]], which is inlined
   * into the source.
   */
  def count: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.notification.Notifications.count",
    """
        function(alreadyRead0,resourceAlreadyRead1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/notifications/count" + _qS([(alreadyRead0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Option[Boolean]]].javascriptUnbind + """)("alreadyRead", alreadyRead0)), (resourceAlreadyRead1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Option[Boolean]]].javascriptUnbind + """)("resourceAlreadyRead", resourceAlreadyRead1))])})
        }
      """
  )

  /**
   * The javascriptUnbind snippet of PathBindable[Long] is pasted into the source and applied to
   * id0 at run time to form the middle path segment.
   */
  def markResourceAsRead: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.notification.Notifications.markResourceAsRead",
    """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/notifications/" + (""" + implicitly[play.api.mvc.PathBindable[Long]].javascriptUnbind + """)("id", id0) + "/markAsRead"})
        }
      """
  )

  def markAsRead: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.notification.Notifications.markAsRead",
    """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/notifications/markAsRead"})
        }
      """
  )

}
