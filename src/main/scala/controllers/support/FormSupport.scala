/*
 * Binds a request to a command through the form, after refusing any parameter that parameterSet
 * does not name.
 */
package controllers.support

import play.api.data.{Form, FormError}
import play.api.mvc.Request

trait FormSupport[T] {

  val parameterSet: Set[String]

  val form: Form[T]

  def fromRequest(implicit request: Request[_]): Either[Seq[FormError], T] = {
    val bound = form.bindFromRequest()(request)
    val unknown = ParameterVerifier(parameterSet).verify(bound.data.keySet)
    if (unknown.nonEmpty) Left(unknown) else bound.fold(formWithErrors => Left(formWithErrors.errors), Right(_))
  }
}
