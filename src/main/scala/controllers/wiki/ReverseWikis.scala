/*
 * Builds Play Call values, an HTTP method plus a URL, for the v2 wiki API endpoints. Each method
 * joins the prefix, the separator from _defaultPrefix and a fixed path. Int ids become path
 * segments through Play's PathBindable.
 */
package controllers.wiki

import play.api.mvc.Call

/**
 * The prefix is by-name, so every call evaluates it twice, once in _defaultPrefix and once in the
 * concatenation, and a changed prefix shows up in later URLs.
 */
class ReverseWikis(_prefix: => String) {

  /**
   * Picks the separator so the prefix and path don't meet with a doubled slash: prefix "/" gives
   * "" and "/api/v2/wikis", while "" or "/app" give "/" and "/api/v2/wikis" or
   * "/app/api/v2/wikis".
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def recentlyViewedWikis(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/users/myself/recentlyViewedWikis")
  }

  /**
   * index, update and delete share the URL api/v2/wikis/{wikiId} and differ only in HTTP method;
   * wikiId 12 with prefix "/" gives GET /api/v2/wikis/12.
   */
  def index(wikiId: Int): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/wikis/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("wikiId", wikiId))
  }

  def update(wikiId: Int): Call = {
    Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/wikis/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("wikiId", wikiId))
  }

  /**
   * Path ids are bound in order, so wikiId 3 and id 7 give /api/v2/wikis/3/sharedFiles/7.
   */
  def unlinkSharedFile(wikiId: Int, id: Int): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/wikis/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("wikiId", wikiId) + "/sharedFiles/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id))
  }

  def sharedFiles(wikiId: Int): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/wikis/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("wikiId", wikiId) + "/sharedFiles")
  }

  def delete(wikiId: Int): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/wikis/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("wikiId", wikiId))
  }

  def addAttachment(wikiId: Int): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/wikis/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("wikiId", wikiId) + "/attachments")
  }

  def history(wikiId: Int): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/wikis/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("wikiId", wikiId) + "/history")
  }

  def count(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/wikis/count")
  }

  def add(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/wikis")
  }

  def list(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/wikis")
  }

  def linkSharedFile(wikiId: Int): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/wikis/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("wikiId", wikiId) + "/sharedFiles")
  }

  /**
   * Same URL as downloadAttachments but with DELETE, so the method alone tells removal from
   * download.
   */
  def deleteAttachment(wikiId: Int, attachmentId: Int): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/wikis/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("wikiId", wikiId) + "/attachments/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("attachmentId", attachmentId))
  }

  def addForImport(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/wikis/import")
  }

  def attachments(wikiId: Int): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/wikis/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("wikiId", wikiId) + "/attachments")
  }

  def downloadAttachments(wikiId: Int, attachmentId: Int): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/wikis/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("wikiId", wikiId) + "/attachments/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("attachmentId", attachmentId))
  }

  def tags(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/wikis/tags")
  }

}
