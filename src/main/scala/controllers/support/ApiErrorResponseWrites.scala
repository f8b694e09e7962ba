/*
 * Play JSON writers that render a response as {"errors": [...]}, each body as an object with
 * message, code and moreInfo.
 */
package controllers.support

import play.api.libs.json.{Writes, Json}

object ApiErrorResponseWrites {
  implicit object ApiErrorBodyJson extends Writes[ApiErrorBody] {
    def writes(o: ApiErrorBody) = Json.obj(
      "message" -> o.message,
      "code"    -> o.code,
      "moreInfo" -> o.moreInfo
    )
  }

  /**
   * Writing the error sequence relies on ApiErrorBodyJson, in scope from this object.
   */
  implicit object ApiErrorResponseJson extends Writes[ApiErrorResponse] {
    def writes(o: ApiErrorResponse) = Json.obj(
      "errors" -> o.errors
    )
  }
}
