/*
 * Builds the JavaScriptReverseRoutes for the comments of one issue, each a script that returns _wA
 * applied to a method and a URL under api/v2/issues/<key>/comments. The key is encoded with
 * encodeURIComponent before the String unbind function gets it, while commentId goes straight to
 * the Int unbind function. The by-name prefix is read each time a route is built and joined to the
 * path by _defaultPrefix.
 */
package controllers.issue.javascript {
  import play.api.mvc.PathBindable
  import play.api.routing.JavaScriptReverseRoute

  class ReverseComments(_prefix: => String) {
    /**
     * Adds "/" only when the prefix lacks a trailing slash, so both "/ctx" and "/ctx/" lead to
     * "/ctx/api/v2/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    /**
     * This POST and getNotificationList's GET share one URL, with the notifications segment after
     * the numeric comment id.
     */
    def addNotification: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Comments.addNotification",
      """
        function(issueIdOrKey0,commentId1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("issueIdOrKey", encodeURIComponent(issueIdOrKey0)) + "/comments/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("commentId", commentId1) + "/notifications"})
        }
      """
    )
  
    /**
     * list and addComment share the comments path and differ only in GET versus POST.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Comments.list",
      """
        function(issueIdOrKey0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("issueIdOrKey", encodeURIComponent(issueIdOrKey0)) + "/comments"})
        }
      """
    )
  
    def getNotificationList: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Comments.getNotificationList",
      """
        function(issueIdOrKey0,commentId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("issueIdOrKey", encodeURIComponent(issueIdOrKey0)) + "/comments/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("commentId", commentId1) + "/notifications"})
        }
      """
    )
  
    def addComment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Comments.addComment",
      """
        function(issueIdOrKey0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("issueIdOrKey", encodeURIComponent(issueIdOrKey0)) + "/comments"})
        }
      """
    )
  
    /**
     * The count segment comes right after comments, so it is a literal path and not a comment id
     * passed to the Int unbind function.
     */
    def count: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Comments.count",
      """
        function(issueIdOrKey0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("issueIdOrKey", encodeURIComponent(issueIdOrKey0)) + "/comments/count"})
        }
      """
    )
  
    /**
     * update (PATCH) and index (GET) share the URL of one comment, and both take the issue key
     * first and the comment id second.
     */
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Comments.update",
      """
        function(issueIdOrKey0,commentId1) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("issueIdOrKey", encodeURIComponent(issueIdOrKey0)) + "/comments/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("commentId", commentId1)})
        }
      """
    )
  
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.issue.Comments.index",
      """
        function(issueIdOrKey0,commentId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/issues/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("issueIdOrKey", encodeURIComponent(issueIdOrKey0)) + "/comments/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("commentId", commentId1)})
        }
      """
    )
  
  }

}
