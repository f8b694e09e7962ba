/*
 * Generates JavaScript source for the reverse routes to the group API under api/v2/groups, where
 * each method wraps a function literal that passes an HTTP method and a built URL to _wA. The item
 * routes (index, update and delete) take one Int group id, which Play's PathBindable
 * javascriptUnbind turns into path text. The add and list routes take no arguments.
 */
package controllers.group.javascript

import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.PathBindable.bindableInt

/**
 * _prefix is by-name, so each route re-reads it every time its script is built.
 */
class ReverseGroups(_prefix: => String) {

  /**
   * Supplies the separator between the prefix and the path. A prefix of "/app" gives "/app" + "/"
   * + "api/v2/groups", while a prefix of "/" gives "/api/v2/groups" without a doubled slash.
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.group.Groups.index",
    """
        function(groupId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/groups/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("groupId", groupId0)})
        }
      """
  )

  def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.group.Groups.update",
    """
        function(groupId0) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/groups/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("groupId", groupId0)})
        }
      """
  )

  def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.group.Groups.delete",
    """
        function(groupId0) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/groups/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("groupId", groupId0)})
        }
      """
  )

  def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.group.Groups.add",
    """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/groups"})
        }
      """
  )

  def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
    "controllers.group.Groups.list",
    """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/groups"})
        }
      """
  )

}
