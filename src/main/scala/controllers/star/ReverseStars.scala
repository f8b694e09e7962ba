/*
 * Builds server-side reverse routes as Play Call values for the star endpoints, under the by-name
 * prefix.
 */
package controllers.star

import play.api.mvc.{Call, PathBindable}

/**
 * Unlike the JavaScript routers, unbind runs in Scala, so each Call holds a finished URL; for
 * wikiId 7 with prefix "/", allStarsOfWiki gives GET /api/v2/wikis/7/stars.
 */
class ReverseStars(_prefix: => String) {

  /**
   * Empty when the prefix already ends in a slash, else "/", so the join never doubles or drops
   * it.
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def addStar(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "api/v2/stars")
  }

  def allStarsOfWiki(wikiId:Int): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/wikis/" + implicitly[PathBindable[Int]].unbind("wikiId", wikiId) + "/stars")
  }

  def countStarsOfUser(userId:Int): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/users/" + implicitly[PathBindable[Int]].unbind("userId", userId) + "/stars/count")
  }

  def allStarsOfUser(userId:Int): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "api/v2/users/" + implicitly[PathBindable[Int]].unbind("userId", userId) + "/stars")
  }

}
