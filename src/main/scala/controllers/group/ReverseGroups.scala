/*
 * Builds server-side reverse routes as Play Call values for the group endpoints. Every URL starts
 * from the by-name prefix plus the separator chosen by _defaultPrefix.
 */
package controllers.group {
  import play.api.mvc.{Call, PathBindable}

  class ReverseGroups(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def index(groupId:Int): Call = {
    
      
      // The Int ID goes straight to unbind with no dynamicString step, e.g. groupId 12 under
      // prefix "/" gives GET /api/v2/groups/12.
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/groups/" + implicitly[PathBindable[Int]].unbind("groupId", groupId))
    }
  
    def update(groupId:Int): Call = {
    
      
      Call("PATCH", _prefix + { _defaultPrefix } + "api/v2/groups/" + implicitly[PathBindable[Int]].unbind("groupId", groupId))
    }
  
    def delete(groupId:Int): Call = {
    
      
      Call("DELETE", _prefix + { _defaultPrefix } + "api/v2/groups/" + implicitly[PathBindable[Int]].unbind("groupId", groupId))
    }
  
    def add(): Call = {
    
      
      Call("POST", _prefix + { _defaultPrefix } + "api/v2/groups")
    }
  
    def list(): Call = {
    
      
      Call("GET", _prefix + { _defaultPrefix } + "api/v2/groups")
    }
  
  }


}
