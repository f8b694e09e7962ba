/*
 * Builds Play Call values, an HTTP verb plus a URL, for the pull request endpoints under
 * api/v2/projects/{project}/git/repositories/{repo}/pullRequests, so callers get links from code
 * instead of hand-written paths. Every method joins the prefix, the separator chosen by
 * _defaultPrefix, fixed path text and arguments bound through PathBindable. Nothing is sent; each
 * method only returns the Call. The prefix is read again on every call because it is passed by
 * name.
 */
package controllers.pullrequest

import play.api.mvc.Call

/**
 * _prefix is by-name, so a prefix that changes after construction shows up in every later Call
 * without rebuilding this object.
 */
class ReversePullRequests(_prefix: => String) {

  /**
   * Returns the slash to put between the prefix and "api/v2". Prefix "/" gives "" and so
   * "/api/v2/...", prefix "/app" gives "/" and so "/app/api/v2/...", which avoids both a doubled
   * and a missing slash. An empty prefix also gets "/".
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  /**
   * GET on the comments of one pull request. With prefix "/", project "PRJ", repo "app" and number
   * 3 this yields GET /api/v2/projects/PRJ/git/repositories/app/pullRequests/3/comments.
   */
  def comments(projectIdOrKey:String, repoIdOrName:String, number:Int): Call = {
    
    // dynamicString percent-encodes each string as one path segment, so a name containing "/" or a
    // space cannot split the path. Int arguments are unbound as plain decimal text with no range
    // check; -1 becomes "-1".
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/git/repositories/" + implicitly[play.api.mvc.PathBindable[String]].unbind("repoIdOrName", play.core.routing.dynamicString(repoIdOrName)) + "/pullRequests/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("number", number) + "/comments")
  }

  def attachments(projectIdOrKey:String, repoIdOrName:String, number:Int): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/git/repositories/" + implicitly[play.api.mvc.PathBindable[String]].unbind("repoIdOrName", play.core.routing.dynamicString(repoIdOrName)) + "/pullRequests/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("number", number) + "/attachments")
  }

  def list(projectIdOrKey:String, repoIdOrName:String): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/git/repositories/" + implicitly[play.api.mvc.PathBindable[String]].unbind("repoIdOrName", play.core.routing.dynamicString(repoIdOrName)) + "/pullRequests")
  }

  /**
   * Has the same URL as update, and only the verb tells them apart (GET here, PATCH there), so
   * changing one path means changing the other too.
   */
  def index(projectIdOrKey:String, repoIdOrName:String, number:Int): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/git/repositories/" + implicitly[play.api.mvc.PathBindable[String]].unbind("repoIdOrName", play.core.routing.dynamicString(repoIdOrName)) + "/pullRequests/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("number", number))
  }

  /**
   * PATCH on one comment, which is addressed by both the pull request number and commentId.
   */
  def updateComment(projectIdOrKey:String, repoIdOrName:String, number:Int, commentId:Int): Call = {
    
    Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/git/repositories/" + implicitly[play.api.mvc.PathBindable[String]].unbind("repoIdOrName", play.core.routing.dynamicString(repoIdOrName)) + "/pullRequests/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("number", number) + "/comments/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("commentId", commentId))
  }

  /**
   * Uses the same URL as comments and differs from it only by POST.
   */
  def addComment(projectIdOrKey:String, repoIdOrName:String, number:Int): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/git/repositories/" + implicitly[play.api.mvc.PathBindable[String]].unbind("repoIdOrName", play.core.routing.dynamicString(repoIdOrName)) + "/pullRequests/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("number", number) + "/comments")
  }

  /**
   * POST to the collection URL that list reads, for the given project and repository.
   */
  def add(projectIdOrKey:String, repoIdOrName:String): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/git/repositories/" + implicitly[play.api.mvc.PathBindable[String]].unbind("repoIdOrName", play.core.routing.dynamicString(repoIdOrName)) + "/pullRequests")
  }

  /**
   * Has the same URL as downloadAttachment; DELETE versus GET selects the action.
   */
  def deleteAttachment(projectIdOrKey:String, repoIdOrName:String, number:Int, attachmentId:Int): Call = {
    
    Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/git/repositories/" + implicitly[play.api.mvc.PathBindable[String]].unbind("repoIdOrName", play.core.routing.dynamicString(repoIdOrName)) + "/pullRequests/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("number", number) + "/attachments/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("attachmentId", attachmentId))
  }

  /**
   * The literal "count" segment sits where index puts the pull request number.
   */
  def count(projectIdOrKey:String, repoIdOrName:String): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/git/repositories/" + implicitly[play.api.mvc.PathBindable[String]].unbind("repoIdOrName", play.core.routing.dynamicString(repoIdOrName)) + "/pullRequests/count")
  }

  def update(projectIdOrKey:String, repoIdOrName:String, number:Int): Call = {
    
    Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/git/repositories/" + implicitly[play.api.mvc.PathBindable[String]].unbind("repoIdOrName", play.core.routing.dynamicString(repoIdOrName)) + "/pullRequests/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("number", number))
  }

  /**
   * The path ends in "/comments/count", under the comments of one pull request.
   */
  def countComments(projectIdOrKey:String, repoIdOrName:String, number:Int): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/git/repositories/" + implicitly[play.api.mvc.PathBindable[String]].unbind("repoIdOrName", play.core.routing.dynamicString(repoIdOrName)) + "/pullRequests/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("number", number) + "/comments/count")
  }

  def downloadAttachment(projectIdOrKey:String, repoIdOrName:String, number:Int, attachmentId:Int): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/git/repositories/" + implicitly[play.api.mvc.PathBindable[String]].unbind("repoIdOrName", play.core.routing.dynamicString(repoIdOrName)) + "/pullRequests/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("number", number) + "/attachments/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("attachmentId", attachmentId))
  }

}
