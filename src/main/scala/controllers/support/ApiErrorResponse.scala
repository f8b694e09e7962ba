/*
 * Models API error payloads: a response holds one or more error bodies, built either from one
 * message, code and info triple or from Play form-binding errors.
 */
package controllers.support

import controllers.BacklogApiError
import play.api.data.FormError

case class ApiErrorResponse(errors: ApiErrorBody*)

object ApiErrorResponse {
  /**
   * An empty error list yields a response with no bodies.
   */
  def fromFormErrors(formErrors: Seq[FormError]): ApiErrorResponse = {
    new ApiErrorResponse(formErrors.map { formError => ApiErrorBody(formError)}:_*)
  }

  def apply(message: String, code: Int, moreInfo: String): ApiErrorResponse =
    new ApiErrorResponse(ApiErrorBody(message, code, moreInfo))
}

case class ApiErrorBody(message: String, code: Int, moreInfo: String)

object ApiErrorBody {
  def apply(formError: FormError): ApiErrorBody =
    // Form error message "required" on key "name" becomes "required : name", with the
    // invalid-request code and an empty moreInfo.
    ApiErrorBody(s"${formError.message} : ${formError.key}", BacklogApiError.InvalidRequestError.code, "")
}
