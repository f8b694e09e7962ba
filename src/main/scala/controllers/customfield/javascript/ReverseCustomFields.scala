/*
 * Builds JavaScript reverse routes for the project custom-field API. Each method returns a
 * JavaScriptReverseRoute that pairs a route name with the source of a JS function. That function
 * assembles the HTTP method and URL and passes them to _wA. Path parameters go through their
 * PathBindable's JS unbinder, so project keys are URI-encoded in the browser while Int IDs pass
 * unchanged.
 */
package controllers.customfield.javascript {
  import play.api.mvc.PathBindable
  import play.api.routing.JavaScriptReverseRoute
  import play.core.routing.ReverseRouteContext
  import ReverseRouteContext.empty

  /**
   * _prefix is a by-name parameter, so it is re-read every time it is used. Each route method
   * reads it twice: once directly and once through _defaultPrefix.
   */
  class ReverseCustomFields(_prefix: => String) {

    /**
     * Supplies the separator the prefix lacks. Prefix "/" gives "" and URLs like "/api/v2/...",
     * while "/app" gives "/" and "/app/api/v2/...". An empty prefix also gives "/".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The runs of four quotes close the Scala literal right after a JS double quote, so prefix and
     * separator are spliced inside a JS string literal. Each javascriptUnbind result is JS
     * function source, wrapped in parentheses and called with the parameter name and value.
     */
    def updateItem: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.customfield.CustomFields.updateItem",
      """
        function(projectIdOrKey0,id1,itemId2) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/customFields/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id1) + "/items/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("itemId", itemId2)})
        }
      """
    )
  
    /**
     * Takes only the project; the URL ends at the customFields collection.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.customfield.CustomFields.list",
      """
        function(projectIdOrKey0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/customFields"})
        }
      """
    )
  
    def deleteItem: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.customfield.CustomFields.deleteItem",
      """
        function(projectIdOrKey0,id1,itemId2) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/customFields/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id1) + "/items/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("itemId", itemId2)})
        }
      """
    )
  
    /**
     * POSTs to one field's items collection, so unlike updateItem and deleteItem it takes no
     * itemId.
     */
    def addItem: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.customfield.CustomFields.addItem",
      """
        function(projectIdOrKey0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/customFields/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id1) + "/items"})
        }
      """
    )
  
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.customfield.CustomFields.update",
      """
        function(projectIdOrKey0,id1) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/customFields/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id1)})
        }
      """
    )
  
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.customfield.CustomFields.add",
      """
        function(projectIdOrKey0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/customFields"})
        }
      """
    )
  
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.customfield.CustomFields.delete",
      """
        function(projectIdOrKey0,id1) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/customFields/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id1)})
        }
      """
    )
  
  }


}
