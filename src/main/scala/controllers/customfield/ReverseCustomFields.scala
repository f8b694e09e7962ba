/*
 * Builds Play Call objects (HTTP method plus URL) for each custom field endpoint under
 * api/v2/projects/{projectIdOrKey}/customFields. Every method joins the by-name prefix, the
 * separator from _defaultPrefix and path segments encoded by the implicit PathBindable instances,
 * so the prefix is read afresh on every call.
 */
import play.api.mvc.{ PathBindable, Call }
import play.core.routing.dynamicString

package controllers.customfield {

  // Reverse routes for the custom field API
  class ReverseCustomFields(_prefix: => String) {

    /**
     * Avoids a doubled or missing slash: prefix "/" yields "" giving "/api/v2/...", while "/ctx"
     * yields "/" giving "/ctx/api/v2/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Targets one item of a custom field, e.g. ("PRJ", 3, 7) gives PATCH
     * prefix/api/v2/projects/PRJ/customFields/3/items/7.
     */
    def updateItem(projectIdOrKey:String, id:Int, itemId:Int): Call = {
      Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[PathBindable[String]].unbind("projectIdOrKey", dynamicString(projectIdOrKey)) + "/customFields/" + implicitly[PathBindable[Int]].unbind("id", id) + "/items/" + implicitly[PathBindable[Int]].unbind("itemId", itemId))
    }
  
    /**
     * Same URL as add; only the HTTP method, GET versus POST, tells the two endpoints apart.
     */
    def list(projectIdOrKey:String): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[PathBindable[String]].unbind("projectIdOrKey", dynamicString(projectIdOrKey)) + "/customFields")
    }
  
    def deleteItem(projectIdOrKey:String, id:Int, itemId:Int): Call = {
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[PathBindable[String]].unbind("projectIdOrKey", dynamicString(projectIdOrKey)) + "/customFields/" + implicitly[PathBindable[Int]].unbind("id", id) + "/items/" + implicitly[PathBindable[Int]].unbind("itemId", itemId))
    }
  
    def addItem(projectIdOrKey:String, id:Int): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[PathBindable[String]].unbind("projectIdOrKey", dynamicString(projectIdOrKey)) + "/customFields/" + implicitly[PathBindable[Int]].unbind("id", id) + "/items")
    }
  
    def update(projectIdOrKey:String, id:Int): Call = {
      Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[PathBindable[String]].unbind("projectIdOrKey", dynamicString(projectIdOrKey)) + "/customFields/" + implicitly[PathBindable[Int]].unbind("id", id))
    }
  
    def add(projectIdOrKey:String): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[PathBindable[String]].unbind("projectIdOrKey", dynamicString(projectIdOrKey)) + "/customFields")
    }
  
    /**
     * Same path as update; DELETE versus PATCH selects the operation.
     */
    def delete(projectIdOrKey:String, id:Int): Call = {
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[PathBindable[String]].unbind("projectIdOrKey", dynamicString(projectIdOrKey)) + "/customFields/" + implicitly[PathBindable[Int]].unbind("id", id))
    }
  
  }


}
