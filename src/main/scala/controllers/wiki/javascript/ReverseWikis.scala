/*
 * Builds JavaScript reverse routes for the wiki API: each method returns a named function source
 * that, given path values, calls _wA with an HTTP method and a URL under api/v2. Every URL starts
 * with the by-name _prefix followed by _defaultPrefix, so both are evaluated each time a route is
 * built. Integer path segments are encoded in the browser by the JavaScript that PathBindable[Int]
 * supplies through javascriptUnbind, spliced in as a function literal and called with the
 * parameter name and value. The methods share no state beyond the prefix, so any can be called in
 * any order.
 */
package controllers.wiki.javascript {

  import play.api.mvc.PathBindable
  import play.api.routing.JavaScriptReverseRoute

  /**
   * Because _prefix is by-name, a prefix that changes after construction is picked up by later
   * route calls rather than fixed here.
   */
  class ReverseWikis(_prefix: => String) {

    /**
     * Adds a separator only when one is missing: a prefix of "/app" gives "/", so URLs read
     * "/app/api/v2/...", while "/" gives "" and avoids a doubled slash; an empty prefix also gives
     * "/".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The route takes no parameters, so the emitted function takes none and its URL is a fixed
     * string after the prefix.
     */
    def recentlyViewedWikis: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.wiki.Wikis.recentlyViewedWikis",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users/myself/recentlyViewedWikis"})
        }
      """
    )
  
    /**
     * The triple-quoted text is closed and reopened around Scala expressions, so the emitted
     * JavaScript holds the prefix as a literal plus an inline call (unbind)("wikiId", wikiId0)
     * that produces the id segment.
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.wiki.Wikis.index",
      """
        function(wikiId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/wikis/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("wikiId", wikiId0)})
        }
      """
    )
  
    /**
     * Same URL as index and delete; only the HTTP method, PATCH here, separates the actions.
     */
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.wiki.Wikis.update",
      """
        function(wikiId0) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/wikis/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("wikiId", wikiId0)})
        }
      """
    )
  
    /**
     * Each path value is encoded separately under its own name, so wikiId 3 and id 7 build
     * api/v2/wikis/3/sharedFiles/7.
     */
    def unlinkSharedFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.wiki.Wikis.unlinkSharedFile",
      """
        function(wikiId0,id1) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/wikis/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("wikiId", wikiId0) + "/sharedFiles/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id1)})
        }
      """
    )
  
    /**
     * Shares its URL with linkSharedFile; GET here lists, POST there links.
     */
    def sharedFiles: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.wiki.Wikis.sharedFiles",
      """
        function(wikiId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/wikis/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("wikiId", wikiId0) + "/sharedFiles"})
        }
      """
    )
  
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.wiki.Wikis.delete",
      """
        function(wikiId0) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/wikis/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("wikiId", wikiId0)})
        }
      """
    )
  
    /**
     * Same URL as attachments; the POST method is what makes this an upload rather than a listing.
     */
    def addAttachment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.wiki.Wikis.addAttachment",
      """
        function(wikiId0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/wikis/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("wikiId", wikiId0) + "/attachments"})
        }
      """
    )
  
    def history: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.wiki.Wikis.history",
      """
        function(wikiId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/wikis/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("wikiId", wikiId0) + "/history"})
        }
      """
    )
  
    /**
     * A static path with no arguments, unlike the per-wiki routes.
     */
    def count: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.wiki.Wikis.count",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/wikis/count"})
        }
      """
    )
  
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.wiki.Wikis.add",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/wikis"})
        }
      """
    )
  
    /**
     * Shares api/v2/wikis with add, differing only in GET versus POST.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.wiki.Wikis.list",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/wikis"})
        }
      """
    )
  
    def linkSharedFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.wiki.Wikis.linkSharedFile",
      """
        function(wikiId0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/wikis/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("wikiId", wikiId0) + "/sharedFiles"})
        }
      """
    )
  
    /**
     * Same URL shape as downloadAttachments; DELETE rather than GET selects removal.
     */
    def deleteAttachment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.wiki.Wikis.deleteAttachment",
      """
        function(wikiId0,attachmentId1) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/wikis/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("wikiId", wikiId0) + "/attachments/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("attachmentId", attachmentId1)})
        }
      """
    )
  
    /**
     * Posts to the static import path, so no id is passed.
     */
    def addForImport: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.wiki.Wikis.addForImport",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/wikis/import"})
        }
      """
    )
  
    def attachments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.wiki.Wikis.attachments",
      """
        function(wikiId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/wikis/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("wikiId", wikiId0) + "/attachments"})
        }
      """
    )
  
    def downloadAttachments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.wiki.Wikis.downloadAttachments",
      """
        function(wikiId0,attachmentId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/wikis/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("wikiId", wikiId0) + "/attachments/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("attachmentId", attachmentId1)})
        }
      """
    )
  
    /**
     * Static path; the emitted function ignores any arguments it is given.
     */
    def tags: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.wiki.Wikis.tags",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/wikis/tags"})
        }
      """
    )
  
  }


}
