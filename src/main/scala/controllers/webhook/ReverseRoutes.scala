/*
 * Builds server-side Calls for the project webhook endpoints. Each method joins _prefix, the
 * separator from _defaultPrefix, and "api/v2/projects/" with a project id or key encoded by
 * PathBindable[String]. Some methods also append a webhook id encoded by PathBindable[Int].
 */
package controllers.webhook {
  import play.api.mvc.Call
  import play.core.routing.{ ReverseRouteContext, dynamicString }
  import ReverseRouteContext.empty

  // Reverse routes for the Webhooks controller
  class ReverseWebhooks(_prefix: => String) {

    /**
     * Returns "" when the prefix already ends in "/", otherwise "/": "/" gives "/api/v2/…" and
     * "/app" gives "/app/api/v2/…".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The project id or key is wrapped in dynamicString before unbinding, and the URL ends at
     * "/webhooks" with no id.
     */
    def list(projectIdOrKey:String): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", dynamicString(projectIdOrKey)) + "/webhooks")
    }
  
    /**
     * Uses the same URL as index and delete; only the PATCH verb differs.
     */
    def update(projectIdOrKey:String, id:Int): Call = {
      Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", dynamicString(projectIdOrKey)) + "/webhooks/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id))
    }
  
    def add(projectIdOrKey:String): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", dynamicString(projectIdOrKey)) + "/webhooks")
    }
  
    def delete(projectIdOrKey:String, id:Int): Call = {
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", dynamicString(projectIdOrKey)) + "/webhooks/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id))
    }
  
    /**
     * With projectIdOrKey "P" and id 3 under prefix "/", the URL is
     * "/api/v2/projects/P/webhooks/3".
     */
    def index(projectIdOrKey:String, id:Int): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/projects/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectIdOrKey", dynamicString(projectIdOrKey)) + "/webhooks/" + implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id))
    }
  
  }


}
