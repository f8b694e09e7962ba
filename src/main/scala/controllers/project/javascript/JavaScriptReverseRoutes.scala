/*
 * Builds JavaScript reverse routes for the project, version, category, issue-type, file, member,
 * priority, resolution and status endpoints under api/v2. Each class wraps a by-name URL prefix.
 * Each of its methods returns a JavaScriptReverseRoute, pairing a dotted name with the source of a
 * JavaScript function. Play's JavaScript router places each function at that dotted name and
 * supplies the _wA and _qS helpers the sources call. The classes share no state, and their methods
 * may be called in any order, since every call re-reads the prefix and rebuilds the source.
 */
package controllers.project.javascript {
  import play.api.routing.JavaScriptReverseRoute
  import play.api.mvc.{ QueryStringBindable, PathBindable }

  /**
   * The prefix is by-name, so every access evaluates it again and each route sees the current
   * prefix. All four routes sit under api/v2/projects/{projectIdOrKey}/versions.
   */
  class ReverseVersions(_prefix: => String) {

    /**
     * Adds the one slash needed between prefix and path. A prefix of "/" gives "" and so
     * "/api/v2/...", "/app" gives "/" and so "/app/api/v2/...", and an empty prefix also gives
     * "/", so the URL still starts with a slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    /**
     * The emitted function takes a project key and a numeric id. The key goes through
     * encodeURIComponent and then the String path unbinder, and the id goes straight to the Int
     * unbinder. With prefix "/", key "A B" and id 3, the result is PATCH
     * /api/v2/projects/A%20B/versions/3.
     */
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Versions.update",
      """
        function(projectIdOrKey0,id1) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/versions/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id1)})
        }
      """
    )
  
    /**
     * Builds exactly the same URL as update, so only the DELETE method tells the two requests
     * apart.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Versions.delete",
      """
        function(projectIdOrKey0,id1) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/versions/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id1)})
        }
      """
    )
  
    /**
     * Takes no id, so the URL ends at /versions. Only the GET method separates it from add.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Versions.list",
      """
        function(projectIdOrKey0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/versions"})
        }
      """
    )
  
    /**
     * The returned object carries only the method and URL. Any request body is left to whoever
     * uses the route.
     */
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Versions.add",
      """
        function(projectIdOrKey0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/versions"})
        }
      """
    )
  
  }

  /**
   * Same pattern as the versions routes, with the /categories segment under the project.
   */
  class ReverseCategories(_prefix: => String) {

    /**
     * Same slash rule: a prefix ending in "/" gets nothing added, anything else gets "/".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    /**
     * With prefix "/app", key "P1" and id 7, this yields PATCH
     * /app/api/v2/projects/P1/categories/7.
     */
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Categories.update",
      """
        function(projectIdOrKey0,id1) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/categories/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id1)})
        }
      """
    )
  
    /**
     * The URL matches update's, and the DELETE verb selects the other action.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Categories.delete",
      """
        function(projectIdOrKey0,id1) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/categories/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id1)})
        }
      """
    )
  
    /**
     * The single key argument is encoded before unbinding, just as in the id-bearing routes.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Categories.list",
      """
        function(projectIdOrKey0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/categories"})
        }
      """
    )
  
    /**
     * Shares list's URL and differs only by the POST method.
     */
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Categories.add",
      """
        function(projectIdOrKey0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/categories"})
        }
      """
    )
  
  }

  /**
   * Resolutions are not scoped to a project, so the route needs no key.
   */
  class ReverseResolutions(_prefix: => String) {

    /**
     * Same slash rule as the other classes, re-read on every call.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    /**
     * The emitted function takes no arguments. With prefix "/", it always yields GET
     * /api/v2/resolutions.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Resolutions.list",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/resolutions"})
        }
      """
    )
  
  }

  /**
   * File routes under a project, addressed either by numeric shared-file id or by a path under
   * files/metadata.
   */
  class ReverseFiles(_prefix: => String) {

    /**
     * Same slash rule, evaluated per call because the prefix is by-name.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    /**
     * The second argument goes through the Int unbinder. For key "K" and id 12 the URL is
     * /api/v2/projects/K/files/12.
     */
    def downloadFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Files.downloadFile",
      """
        function(projectIdOrKey0,sharedFileId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/files/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("sharedFileId", sharedFileId1)})
        }
      """
    )
  
    /**
     * The path argument becomes the segment after /files/metadata/, and the fixed "metadata"
     * segment keeps these URLs apart from downloadFile's.
     */
    def files: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Files.files",
      """
        function(projectIdOrKey0,path1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/files/metadata/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("path", path1)})
        }
      """
    )
  
  }

  /**
   * Same four-route pattern as versions and categories, with the /issueTypes segment.
   */
  class ReverseIssueTypes(_prefix: => String) {

    /**
     * Same slash rule as the other classes.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    /**
     * The id is unbound as an Int and the key is encoded first, giving PATCH
     * .../projects/{key}/issueTypes/{id}.
     */
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.IssueTypes.update",
      """
        function(projectIdOrKey0,id1) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/issueTypes/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id1)})
        }
      """
    )
  
    /**
     * Same URL as update, told apart only by DELETE.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.IssueTypes.delete",
      """
        function(projectIdOrKey0,id1) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/issueTypes/" + (""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id1)})
        }
      """
    )
  
    /**
     * Lists all issue types of one project, so only the key is taken.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.IssueTypes.list",
      """
        function(projectIdOrKey0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/issueTypes"})
        }
      """
    )
  
    /**
     * POST to the same URL list reads with GET.
     */
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.IssueTypes.add",
      """
        function(projectIdOrKey0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/issueTypes"})
        }
      """
    )
  
  }

  /**
   * Priorities are global like resolutions and statuses, so no project segment appears.
   */
  class ReversePriorities(_prefix: => String) {

    /**
     * Same slash rule as the other classes.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    /**
     * Takes no arguments and always points at /api/v2/priorities below the prefix.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Priorities.list",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/priorities"})
        }
      """
    )
  
  }

  /**
   * Routes for projects themselves. Most take only the key; list, add and recentlyViewedProjects
   * take none.
   */
  class ReverseProjects(_prefix: => String) {

    /**
     * Same slash rule as the other classes.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    /**
     * Shares its URL with delete and update. The three are told apart by GET, DELETE and PATCH.
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Projects.index",
      """
        function(projectIdOrKey0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0))})
        }
      """
    )
  
    /**
     * The only route with a query string. Each argument that is null, or undefined because it was
     * left out, becomes null in the array, and _qS drops null items. So list() gives
     * /api/v2/projects with no "?", while list(true) adds only the archived parameter.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Projects.list",
      """
        function(archived0,all1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects" + _qS([(archived0 == null ? null : (""" + implicitly[QueryStringBindable[Option[Boolean]]].javascriptUnbind + """)("archived", archived0)), (all1 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("all", all1))])})
        }
      """
    )
  
    /**
     * Appends /diskUsage to the single-project URL.
     */
    def diskUsage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Projects.diskUsage",
      """
        function(projectIdOrKey0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/diskUsage"})
        }
      """
    )
  
    /**
     * Creation takes no key, since the project does not exist yet; it posts to the collection URL.
     */
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Projects.add",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects"})
        }
      """
    )
  
    /**
     * The same URL as index, sent with DELETE.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Projects.delete",
      """
        function(projectIdOrKey0) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0))})
        }
      """
    )
  
    /**
     * The same URL as index and delete, sent with PATCH.
     */
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Projects.update",
      """
        function(projectIdOrKey0) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0))})
        }
      """
    )
  
    /**
     * The URL sits under users/myself rather than projects, so the function takes no project key.
     */
    def recentlyViewedProjects: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Projects.recentlyViewedProjects",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/users/myself/recentlyViewedProjects"})
        }
      """
    )
  
    /**
     * Appends /image to the single-project URL and fetches it with GET.
     */
    def image: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Projects.image",
      """
        function(projectIdOrKey0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/image"})
        }
      """
    )
  
  }

  /**
   * Member routes use two sub-collections, /users and /administrators, each with GET, POST and
   * DELETE forms. None of them puts a user id in the URL.
   */
  class ReverseProjectMembers(_prefix: => String) {

    /**
     * Same slash rule as the other classes.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    /**
     * GET on /users for the encoded project key.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.ProjectMembers.list",
      """
        function(projectIdOrKey0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/users"})
        }
      """
    )
  
    /**
     * DELETE on /administrators. The URL names no administrator, only the project.
     */
    def deleteAdministrator: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.ProjectMembers.deleteAdministrator",
      """
        function(projectIdOrKey0) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/administrators"})
        }
      """
    )
  
    /**
     * GET on the same /administrators URL.
     */
    def administratorList: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.ProjectMembers.administratorList",
      """
        function(projectIdOrKey0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/administrators"})
        }
      """
    )
  
    /**
     * DELETE on /users, shaped like deleteAdministrator but on the other sub-collection.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.ProjectMembers.delete",
      """
        function(projectIdOrKey0) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/users"})
        }
      """
    )
  
    /**
     * POST on /users, sharing its URL with list and delete.
     */
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.ProjectMembers.add",
      """
        function(projectIdOrKey0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/users"})
        }
      """
    )
  
    /**
     * POST on /administrators, sharing its URL with administratorList and deleteAdministrator.
     */
    def addAdministrator: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.ProjectMembers.addAdministrator",
      """
        function(projectIdOrKey0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/projects/" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("projectIdOrKey", encodeURIComponent(projectIdOrKey0)) + "/administrators"})
        }
      """
    )
  
  }

  /**
   * Holds one global route for statuses, with the same by-name prefix as the other classes.
   */
  class ReverseStatuses(_prefix: => String) {

    def _defaultPrefix: String = {
      // Same slash rule as the other classes.
      if (_prefix.endsWith("/")) "" else "/"
    }

    /**
     * Takes no arguments and yields GET /api/v2/statuses below the prefix.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.project.Statuses.list",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "api/v2/statuses"})
        }
      """
    )
  
  }


}
