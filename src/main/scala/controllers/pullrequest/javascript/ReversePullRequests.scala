/*
 * Builds JavaScript reverse routes for the pull request API, each a named JavaScriptReverseRoute
 * holding the source of a browser-side function that turns path arguments into an HTTP method and
 * URL. The Scala side assembles that source by string concatenation from the prefix, the separator
 * from _defaultPrefix, fixed path literals, and the javascriptUnbind snippet of the PathBindable
 * for each parameter type. In the browser the function runs with real values, passing String
 * segments through encodeURIComponent and Int segments unencoded, and returns the result of _wA
 * over {method, url}. No state is kept between calls, so the routes can be read in any order.
 */
package controllers.pullrequest.javascript {
  import play.api.routing.JavaScriptReverseRoute

  // JavaScript reverse routes for the pull request API of controllers.pullrequest.PullRequests
  class ReversePullRequests(_prefix: => String) {

    /**
     * Chooses the separator between the prefix and "api/v2" so that one slash sits there: a prefix
     * of "/" gives "" and yields "/api/v2/...", while "/app" gives "/" and yields
     * "/app/api/v2/...". Because _prefix is by-name, it is read again on every call, so each route
     * built later sees the prefix's current value.
     */
    def _defaultPrefix: String = {
      // An empty prefix does not end with "/", so it gets "/" and its URLs start at the root.
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The triple-quoted pieces close and reopen Scala strings, so the prefix and binder snippets
     * are spliced into the JavaScript text when the route is built, not when the function runs.
     * This GET shares its URL with addComment, which differs only by using POST.
     */
    def comments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.pullrequest.PullRequests.comments",
      """
        function(projectIdOrKey0,repoIdOrName1,number2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/git/repositories/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("repoIdOrName", encodeURIComponent(repoIdOrName1)) + "/pullRequests/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("number", number2) + "/comments"})
        }
      """
    )
  
    /**
     * Only the two String segments go through encodeURIComponent; number2 is handed to the Int
     * binder's snippet as it is.
     */
    def attachments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.pullrequest.PullRequests.attachments",
      """
        function(projectIdOrKey0,repoIdOrName1,number2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/git/repositories/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("repoIdOrName", encodeURIComponent(repoIdOrName1)) + "/pullRequests/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("number", number2) + "/attachments"})
        }
      """
    )
  
    /**
     * Takes only project and repository, with no number. add POSTs to this same URL, and count
     * appends a literal segment to it.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.pullrequest.PullRequests.list",
      """
        function(projectIdOrKey0,repoIdOrName1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/git/repositories/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("repoIdOrName", encodeURIComponent(repoIdOrName1)) + "/pullRequests"})
        }
      """
    )
  
    /**
     * Fetches one pull request by number with GET; update uses this same URL with PATCH.
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.pullrequest.PullRequests.index",
      """
        function(projectIdOrKey0,repoIdOrName1,number2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/git/repositories/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("repoIdOrName", encodeURIComponent(repoIdOrName1)) + "/pullRequests/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("number", number2)})
        }
      """
    )
  
    /**
     * commentId3 fills the last segment through the Int binder. With prefix "/" and binders that
     * return the value as given, a call with ("P", "r", 5, 12) yields PATCH
     * /api/v2/projects/P/git/repositories/r/pullRequests/5/comments/12.
     */
    def updateComment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.pullrequest.PullRequests.updateComment",
      """
        function(projectIdOrKey0,repoIdOrName1,number2,commentId3) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/git/repositories/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("repoIdOrName", encodeURIComponent(repoIdOrName1)) + "/pullRequests/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("number", number2) + "/comments/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("commentId", commentId3)})
        }
      """
    )
  
    /**
     * The function yields only the method and URL; any comment body is left to the caller of the
     * resulting object.
     */
    def addComment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.pullrequest.PullRequests.addComment",
      """
        function(projectIdOrKey0,repoIdOrName1,number2) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/git/repositories/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("repoIdOrName", encodeURIComponent(repoIdOrName1)) + "/pullRequests/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("number", number2) + "/comments"})
        }
      """
    )
  
    /**
     * Creates a pull request by POST on the list URL, so it has no number argument.
     */
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.pullrequest.PullRequests.add",
      """
        function(projectIdOrKey0,repoIdOrName1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/git/repositories/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("repoIdOrName", encodeURIComponent(repoIdOrName1)) + "/pullRequests"})
        }
      """
    )
  
    /**
     * Uses the same path as downloadAttachment, with DELETE instead of GET; both end with the
     * attachment id from the Int binder.
     */
    def deleteAttachment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.pullrequest.PullRequests.deleteAttachment",
      """
        function(projectIdOrKey0,repoIdOrName1,number2,attachmentId3) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/git/repositories/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("repoIdOrName", encodeURIComponent(repoIdOrName1)) + "/pullRequests/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("number", number2) + "/attachments/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("attachmentId", attachmentId3)})
        }
      """
    )
  
    /**
     * Ends in the literal "/pullRequests/count" and takes no number, so "count" stands where index
     * places a pull request number.
     */
    def count: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.pullrequest.PullRequests.count",
      """
        function(projectIdOrKey0,repoIdOrName1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/git/repositories/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("repoIdOrName", encodeURIComponent(repoIdOrName1)) + "/pullRequests/count"})
        }
      """
    )
  
    /**
     * Same URL as index, with PATCH; it takes the same three arguments in the same order.
     */
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.pullrequest.PullRequests.update",
      """
        function(projectIdOrKey0,repoIdOrName1,number2) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/git/repositories/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("repoIdOrName", encodeURIComponent(repoIdOrName1)) + "/pullRequests/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("number", number2)})
        }
      """
    )
  
    /**
     * The count shape one level down, after the pull request number: GET
     * .../pullRequests/{number}/comments/count.
     */
    def countComments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.pullrequest.PullRequests.countComments",
      """
        function(projectIdOrKey0,repoIdOrName1,number2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/git/repositories/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("repoIdOrName", encodeURIComponent(repoIdOrName1)) + "/pullRequests/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("number", number2) + "/comments/count"})
        }
      """
    )
  
    /**
     * GET counterpart of deleteAttachment; the two share one path and differ only in method, so a
     * change to one path leaves them out of step unless both are edited.
     */
    def downloadAttachment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.pullrequest.PullRequests.downloadAttachment",
      """
        function(projectIdOrKey0,repoIdOrName1,number2,attachmentId3) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/git/repositories/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("repoIdOrName", encodeURIComponent(repoIdOrName1)) + "/pullRequests/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("number", number2) + "/attachments/" + (""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("attachmentId", attachmentId3)})
        }
      """
    )
  
  }

}
