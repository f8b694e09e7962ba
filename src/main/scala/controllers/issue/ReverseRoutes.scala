/*
 * Builds Play `Call` values (HTTP method plus URL) for the issue and comment endpoints under
 * `api/v2`, so callers can get a route's URL without writing the path by hand. Each reverse class
 * holds a by-name prefix and reads it again on every call. `_defaultPrefix` decides whether a
 * slash is needed between that prefix and the fixed `api/v2/...` path. Each method then appends
 * its path segments, with every argument passed through Play's `PathBindable` to become path text.
 */
import play.api.mvc.Call
import play.core.routing.dynamicString

package controllers.issue {

  /**
   * `_prefix` is by-name, so a change in the prefix source shows up in the next URL built, without
   * a new instance.
   */
  class ReverseIssues(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks one: prefix "/app" gives "/app/api/v2/issues", while
     * prefix "/" gives "/api/v2/issues" rather than "//api/v2/issues".
     */
    def _defaultPrefix: String =
      if (_prefix.endsWith("/")) "" else "/"

    def attachments(issueIdOrKey:String): Call = {
    
      // The key goes through `dynamicString` and the String binder before it is spliced in, so it
      // lands in the URL as a path segment rather than raw text.
      Call("GET", _prefix + _defaultPrefix + "api/v2/issues/" + implicitly[play.api.mvc.PathBindable[String]].unbind("issueIdOrKey", dynamicString(issueIdOrKey)) + "/attachments")
    
    }
  
    def index(issueIdOrKey:String): Call = {
    
      // `index`, `update` and `delete` build the same URL and differ only in the HTTP method.
      Call("GET", _prefix + _defaultPrefix + "api/v2/issues/" + implicitly[play.api.mvc.PathBindable[String]].unbind("issueIdOrKey", dynamicString(issueIdOrKey)))
    
    }
  
    def allIssue(): Call = {
    
      Call("GET", _prefix + _defaultPrefix + "api/v2/issues")
    
    }
  
    def recentlyViewedIssues(): Call = {
    
      // Takes no issue argument: the path names the current user through the literal `myself`
      // segment.
      Call("GET", _prefix + _defaultPrefix + "api/v2/users/myself/recentlyViewedIssues")
    
    }
  
    def linkSharedFile(issueIdOrKey:String): Call = {
    
      Call("POST", _prefix + _defaultPrefix + "api/v2/issues/" + implicitly[play.api.mvc.PathBindable[String]].unbind("issueIdOrKey", dynamicString(issueIdOrKey)) + "/sharedFiles")
    
    }
  
    def importIssue(): Call = {
    
      Call("POST", _prefix + _defaultPrefix + "api/v2/issues/import")
    
    }
  
    def updateImportIssue(issueIdOrKey:String): Call = {
    
      // The `/import` suffix and PATCH keep this apart from `update`, which patches the bare issue
      // URL.
      Call("PATCH", _prefix + _defaultPrefix + "api/v2/issues/" + implicitly[play.api.mvc.PathBindable[String]].unbind("issueIdOrKey", dynamicString(issueIdOrKey)) + "/import")
    
    }
  
    def count(): Call = {
    
      Call("GET", _prefix + _defaultPrefix + "api/v2/issues/count")
    
    }
  
    def sharedFiles(issueIdOrKey:String): Call = {
    
      Call("GET", _prefix + _defaultPrefix + "api/v2/issues/" + implicitly[play.api.mvc.PathBindable[String]].unbind("issueIdOrKey", dynamicString(issueIdOrKey)) + "/sharedFiles")
    
    }
  
    def add(): Call = {
    
      Call("POST", _prefix + _defaultPrefix + "api/v2/issues")
    
    }
  
    def delete(issueIdOrKey:String): Call = {
    
      Call("DELETE", _prefix + _defaultPrefix + "api/v2/issues/" + implicitly[play.api.mvc.PathBindable[String]].unbind("issueIdOrKey", dynamicString(issueIdOrKey)))
    
    }
  
    def update(issueIdOrKey:String): Call = {
    
      Call("PATCH", _prefix + _defaultPrefix + "api/v2/issues/" + implicitly[play.api.mvc.PathBindable[String]].unbind("issueIdOrKey", dynamicString(issueIdOrKey)))
    
    }
  
    def downloadAttachment(issueIdOrKey:String, attachmentId:Int): Call = {
    
      // The Int id is rendered as decimal text by the Int binder, e.g. key "ABC-1" and id 5 give
      // ".../issues/ABC-1/attachments/5".
      Call("GET", _prefix + _defaultPrefix + "api/v2/issues/" + implicitly[play.api.mvc.PathBindable[String]].unbind("issueIdOrKey", dynamicString(issueIdOrKey)) + "/attachments/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("attachmentId", attachmentId))
    
    }
  
    def unlinkSharedFile(issueIdOrKey:String, id:Int): Call = {
    
      // `sharedFiles`, `linkSharedFile` and this method share the `/sharedFiles` base path; only
      // this one appends an id.
      Call("DELETE", _prefix + _defaultPrefix + "api/v2/issues/" + implicitly[play.api.mvc.PathBindable[String]].unbind("issueIdOrKey", dynamicString(issueIdOrKey)) + "/sharedFiles/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id))
    
    }
  
    def deleteAttachment(issueIdOrKey:String, attachmentId:Int): Call = {
    
      Call("DELETE", _prefix + _defaultPrefix + "api/v2/issues/" + implicitly[play.api.mvc.PathBindable[String]].unbind("issueIdOrKey", dynamicString(issueIdOrKey)) + "/attachments/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("attachmentId", attachmentId))
    
    }
  
  }

  /**
   * Same prefix handling as `ReverseIssues`, for paths nested under
   * `/issues/{issueIdOrKey}/comments`.
   */
  class ReverseComments(_prefix: => String) {

    def _defaultPrefix: String =
      if (_prefix.endsWith("/")) "" else "/"

    def addNotification(issueIdOrKey:String, commentId:Int): Call = {
    
      // Same URL as `getNotificationList`; POST here versus GET there picks the action.
      Call("POST", _prefix + _defaultPrefix + "api/v2/issues/" + implicitly[play.api.mvc.PathBindable[String]].unbind("issueIdOrKey", dynamicString(issueIdOrKey)) + "/comments/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("commentId", commentId) + "/notifications")
    
    }
  
    def list(issueIdOrKey:String): Call = {
    
      Call("GET", _prefix + _defaultPrefix + "api/v2/issues/" + implicitly[play.api.mvc.PathBindable[String]].unbind("issueIdOrKey", dynamicString(issueIdOrKey)) + "/comments")
    
    }
  
    def getNotificationList(issueIdOrKey:String, commentId:Int): Call = {
    
      Call("GET", _prefix + _defaultPrefix + "api/v2/issues/" + implicitly[play.api.mvc.PathBindable[String]].unbind("issueIdOrKey", dynamicString(issueIdOrKey)) + "/comments/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("commentId", commentId) + "/notifications")
    
    }
  
    def addComment(issueIdOrKey:String): Call = {
    
      Call("POST", _prefix + _defaultPrefix + "api/v2/issues/" + implicitly[play.api.mvc.PathBindable[String]].unbind("issueIdOrKey", dynamicString(issueIdOrKey)) + "/comments")
    
    }
  
    def count(issueIdOrKey:String): Call = {
    
      // The literal `count` segment follows `comments`, so it sits where `index` would put a
      // comment id.
      Call("GET", _prefix + _defaultPrefix + "api/v2/issues/" + implicitly[play.api.mvc.PathBindable[String]].unbind("issueIdOrKey", dynamicString(issueIdOrKey)) + "/comments/count")
    
    }
  
    def update(issueIdOrKey:String, commentId:Int): Call = {
    
      Call("PATCH", _prefix + _defaultPrefix + "api/v2/issues/" + implicitly[play.api.mvc.PathBindable[String]].unbind("issueIdOrKey", dynamicString(issueIdOrKey)) + "/comments/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("commentId", commentId))
    
    }
  
    def index(issueIdOrKey:String, commentId:Int): Call = {
    
      Call("GET", _prefix + _defaultPrefix + "api/v2/issues/" + implicitly[play.api.mvc.PathBindable[String]].unbind("issueIdOrKey", dynamicString(issueIdOrKey)) + "/comments/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("commentId", commentId))
    
    }
  
  }

}
