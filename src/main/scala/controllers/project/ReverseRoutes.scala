/*
 * Builds Play Call values, each an HTTP verb plus a URL, for the project-related REST endpoints
 * under api/v2; nothing here sends a request. Each class takes a by-name prefix. Every method
 * joins that prefix, a separator from _defaultPrefix, a fixed path, and the arguments rendered by
 * Play's path or query-string binders. The classes share no state, and the prefix is re-read on
 * every call, so a prefix that changes shows up in later URLs. Several methods in one class build
 * the same URL and differ only in verb.
 */
import play.api.mvc.Call

package controllers.project {

  /**
   * Groups version routes under one project: update and delete address a single version by its Int
   * id, while list and add address the collection.
   */
  class ReverseVersions(_prefix: => String) {
    /**
     * Adds the slash between prefix and path only when the prefix lacks one, so a prefix of "/"
     * yields "/api/v2/..." and "/app" yields "/app/api/v2/...", never a doubled slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def update(projectIdOrKey:String, id:Int): Call = {
      // projectIdOrKey goes through dynamicString before the String binder so it is encoded as a
      // single path segment, and the Int id is rendered by its own binder. For prefix "/app", key
      // "ABC" and id 7 the URL is "/app/api/v2/projects/ABC/versions/7".
      Call("PATCH", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/versions/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id))
    }
  
    def delete(projectIdOrKey:String, id:Int): Call = {
      // Builds the same URL as update; only the DELETE verb differs.
      Call("DELETE", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/versions/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id))
    }
  
    def list(projectIdOrKey:String): Call = {
      Call("GET", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/versions")
    }
  
    /**
     * Builds the same URL as list; only the POST verb separates creating from reading.
     */
    def add(projectIdOrKey:String): Call = {
      Call("POST", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/versions")
    }
  
  }

  /**
   * Mirrors the version routes with the categories segment, using the same verbs and the same
   * argument encoding.
   */
  class ReverseCategories(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def update(projectIdOrKey:String, id:Int): Call = {
      Call("PATCH", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/categories/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id))
    }
  
    def delete(projectIdOrKey:String, id:Int): Call = {
      Call("DELETE", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/categories/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id))
    }

    def list(projectIdOrKey:String): Call = {
      Call("GET", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/categories")
    }
  
    def add(projectIdOrKey:String): Call = {
      Call("POST", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/categories")
    }
  
  }

  /**
   * Resolutions are not scoped to a project, so the only route takes no arguments.
   */
  class ReverseResolutions(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def list(): Call = {
      Call("GET", _prefix + _defaultPrefix + "api/v2/resolutions")
    }
  
  }

  class ReverseFiles(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    /**
     * The shared file id follows files/ as an Int binder segment.
     */
    def downloadFile(projectIdOrKey:String, sharedFileId:Int): Call = {
      Call("GET", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/files/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("sharedFileId", sharedFileId))
    }
  
    def files(projectIdOrKey:String, path:String): Call = {
      // Unlike projectIdOrKey, path is unbound without the dynamicString wrapping, so it is
      // appended after files/metadata/ exactly as the String binder renders it.
      Call("GET", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/files/metadata/" + implicitly[play.api.mvc.PathBindable[String]].unbind("path", path))
    }
  
  }

  /**
   * Provides the same four verbs as versions and categories, under the issueTypes segment.
   */
  class ReverseIssueTypes(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def update(projectIdOrKey:String, id:Int): Call = {
      Call("PATCH", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/issueTypes/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id))
    }
  
    def delete(projectIdOrKey:String, id:Int): Call = {
      Call("DELETE", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/issueTypes/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id))
    }
  
    def list(projectIdOrKey:String): Call = {
      Call("GET", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/issueTypes")
    }
  
    def add(projectIdOrKey:String): Call = {
      Call("POST", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/issueTypes")
    }
  
  }

  /**
   * Like resolutions, this is a single route with no arguments and no project key.
   */
  class ReversePriorities(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def list(): Call = {
      Call("GET", _prefix + _defaultPrefix + "api/v2/priorities")
    }
  
  }

  /**
   * Covers routes for a single project, the project collection, and the current user's recently
   * viewed projects.
   */
  class ReverseProjects(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index(projectIdOrKey:String): Call = {
      // index, delete and update all build this same URL and differ only in verb.
      Call("GET", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)))
    }
  
    // Parameters left at their default values are omitted from the query string
    def list(archived:Option[Boolean] = None, all:Boolean = false): Call = {
      // Each list entry is None when its parameter is at its default, and queryString drops those
      // entries, so list() gives "/api/v2/projects" with no "?". With archived=Some(true) and
      // all=true both pairs are bound and joined, as in "?archived=true&all=true". Some(false) for
      // archived is still sent, because only None is skipped.
      Call("GET", _prefix + _defaultPrefix + "api/v2/projects" + play.core.routing.queryString(List(if (archived == None) None else Some(implicitly[play.api.mvc.QueryStringBindable[Option[Boolean]]].unbind("archived", archived)), if (!all) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("all", all)))))
    }
  
    def diskUsage(projectIdOrKey:String): Call = {
      Call("GET", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/diskUsage")
    }
  
    /**
     * Takes no project key. The POST verb on the bare collection URL is what separates it from
     * list called with defaults.
     */
    def add(): Call = {
      Call("POST", _prefix + _defaultPrefix + "api/v2/projects")
    }
  
    def delete(projectIdOrKey:String): Call = {
      Call("DELETE", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)))
    }
  
    def update(projectIdOrKey:String): Call = {
      Call("PATCH", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)))
    }
  
    def recentlyViewedProjects(): Call = {
      // Lives under users/myself rather than projects, so no key is bound.
      Call("GET", _prefix + _defaultPrefix + "api/v2/users/myself/recentlyViewedProjects")
    }
  
    def image(projectIdOrKey:String): Call = {
      // The image route adds a fixed segment after the encoded project key.
      Call("GET", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/image")
    }
  
  }

  /**
   * Members and administrators are separate collections under a project, and each has its own
   * list, add and delete methods.
   */
  class ReverseProjectMembers(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def list(projectIdOrKey:String): Call = {
      Call("GET", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/users")
    }
  
    def deleteAdministrator(projectIdOrKey:String): Call = {
      // Like delete, this DELETE binds only the project key into the URL, with no user id in the
      // path.
      Call("DELETE", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/administrators")
    }
  
    def administratorList(projectIdOrKey:String): Call = {
      Call("GET", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/administrators")
    }
  
    def delete(projectIdOrKey:String): Call = {
      // Builds the same URL as list and add for members; the verb alone selects removal.
      Call("DELETE", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/users")
    }
  
    def add(projectIdOrKey:String): Call = {
      Call("POST", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/users")
    }
  
    def addAdministrator(projectIdOrKey:String): Call = {
      Call("POST", _prefix + _defaultPrefix + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", play.core.routing.dynamicString(projectIdOrKey)) + "/administrators")
    }
  
  }

  /**
   * Statuses are another route with no arguments and no project key.
   */
  class ReverseStatuses(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def list(): Call = {
      // Built like resolutions and priorities: the prefix, the separator, and then a fixed path.
      Call("GET", _prefix + _defaultPrefix + "api/v2/statuses")
    }
  
  }


}
