/*
 * Builds, for each issue endpoint, a JavaScriptReverseRoute that pairs the action's name with the
 * source of a JavaScript function returning _wA applied to an HTTP method and a URL. Every URL is
 * the prefix, the separator from _defaultPrefix and a fixed path under api/v2. Path parameters are
 * spliced in by calling, inside the script, the JavaScript unbind function of the implicit
 * PathBindable for their type. Nothing is stored between calls, so the defs can be called in any
 * order.
 */
package controllers.issue.javascript {
  import play.api.mvc.PathBindable
  import play.api.routing.JavaScriptReverseRoute

  /**
   * _prefix is a by-name parameter, so it is evaluated again each time a route or _defaultPrefix
   * is built, and routes built later see any new prefix.
   */
  class ReverseIssues(_prefix: => String) {
    /**
     * Returns the separator between prefix and path: prefix "/app" gives "/", so the URL starts
     * "/app/api/v2/", while prefix "/" gives "", so it starts "/api/v2/" with no doubled slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    /**
     * The prefix and separator are written into a JavaScript string literal when the route is
     * built. The issue key is encoded in the browser by encodeURIComponent and then passed, named
     * issueIdOrKey, to the String unbind function, so for key "A B" that function receives
     * "A%20B".
     */
    def attachments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Issues.attachments",
      """
        function(issueIdOrKey0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("issueIdOrKey", encodeURIComponent(issueIdOrKey0)) + "/attachments"})
        }
      """
    )
  
    /**
     * Same URL as update (PATCH) and delete (DELETE); only the method string tells the three
     * apart.
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Issues.index",
      """
        function(issueIdOrKey0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("issueIdOrKey", encodeURIComponent(issueIdOrKey0))})
        }
      """
    )
  
    /**
     * Takes no arguments, so the URL is fixed once the prefix is read; add posts to the same path.
     */
    def allIssue: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Issues.allIssue",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues"})
        }
      """
    )
  
    /**
     * The only route here outside api/v2/issues: it reads under users/myself and takes no issue
     * key.
     */
    def recentlyViewedIssues: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Issues.recentlyViewedIssues",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users/myself/recentlyViewedIssues"})
        }
      """
    )
  
    /**
     * POST to one issue's sharedFiles path; sharedFiles reads the same URL with GET, and
     * unlinkSharedFile appends a numeric id.
     */
    def linkSharedFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Issues.linkSharedFile",
      """
        function(issueIdOrKey0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("issueIdOrKey", encodeURIComponent(issueIdOrKey0)) + "/sharedFiles"})
        }
      """
    )
  
    /**
     * The literal segment import follows api/v2/issues/ directly, whereas updateImportIssue puts
     * it after the encoded issue key.
     */
    def importIssue: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Issues.importIssue",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/import"})
        }
      """
    )
  
    def updateImportIssue: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Issues.updateImportIssue",
      """
        function(issueIdOrKey0) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("issueIdOrKey", encodeURIComponent(issueIdOrKey0)) + "/import"})
        }
      """
    )
  
    def count: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Issues.count",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/count"})
        }
      """
    )
  
    def sharedFiles: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Issues.sharedFiles",
      """
        function(issueIdOrKey0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("issueIdOrKey", encodeURIComponent(issueIdOrKey0)) + "/sharedFiles"})
        }
      """
    )
  
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Issues.add",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues"})
        }
      """
    )
  
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Issues.delete",
      """
        function(issueIdOrKey0) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("issueIdOrKey", encodeURIComponent(issueIdOrKey0))})
        }
      """
    )
  
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Issues.update",
      """
        function(issueIdOrKey0) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("issueIdOrKey", encodeURIComponent(issueIdOrKey0))})
        }
      """
    )
  
    /**
     * The attachment id goes to the Int unbind function without encodeURIComponent, unlike the
     * String issue key.
     */
    def downloadAttachment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Issues.downloadAttachment",
      """
        function(issueIdOrKey0,attachmentId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("issueIdOrKey", encodeURIComponent(issueIdOrKey0)) + "/attachments/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("attachmentId", attachmentId1)})
        }
      """
    )
  
    /**
     * Same shape as deleteAttachment but under sharedFiles, and the Int parameter is named id;
     * these names are what the unbind functions receive.
     */
    def unlinkSharedFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Issues.unlinkSharedFile",
      """
        function(issueIdOrKey0,id1) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("issueIdOrKey", encodeURIComponent(issueIdOrKey0)) + "/sharedFiles/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id1)})
        }
      """
    )
  
    def deleteAttachment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Issues.deleteAttachment",
      """
        function(issueIdOrKey0,attachmentId1) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("issueIdOrKey", encodeURIComponent(issueIdOrKey0)) + "/attachments/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("attachmentId", attachmentId1)})
        }
      """
    )
  
  }

}
