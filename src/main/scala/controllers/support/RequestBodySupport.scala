/*
 * Turns a request into a T. fromRequest picks the parameter source from the body's runtime type,
 * and fromMap rejects any parameter name that the verifier built from parameterSet reports,
 * calling build only when the verifier reports nothing. JSON bodies are refused unless fromJson is
 * overridden.
 */
package controllers.support

import play.api.data.FormError
import play.api.data.Forms.of
import play.api.data.Mapping
import play.api.libs.json.JsValue
import play.api.mvc.AnyContent
import play.api.mvc.MultipartFormData
import play.api.mvc.Request
import backlog.commons.play.data.BacklogFormat

trait RequestBodySupport[T] {

  val parameterSet: Set[String]

  /**
   * A new verifier is created on every call.
   */
  def parameterVerifier: ParameterVerifier = new ParameterVerifier(parameterSet)

  def fromRequest(request: Request[_]): Either[Seq[FormError], T] = {
    request.body match {
      // With Map ++, the right side wins on duplicate keys, so a query-string value replaces a
      // body field of the same name.
      case f: AnyContent if f.asFormUrlEncoded.isDefined => fromMap(f.asFormUrlEncoded.get ++ request.queryString)
      case f: AnyContent if f.asMultipartFormData.isDefined => fromMap(f.asMultipartFormData.get.asFormUrlEncoded ++ request.queryString)
      case f: AnyContent if f.asJson.isDefined => fromJson(f.asJson.get)
      // A plain Map body is used as is, without merging the query string.
      case f: Map[_, _] => fromMap(f.asInstanceOf[Map[String, Seq[String]]])
      case f: MultipartFormData[_] => fromMap(f.asFormUrlEncoded ++ request.queryString)
      case f: JsValue => fromJson(f)
      case _  => fromMap(request.queryString)
    }
  }

  def fromJson(json: JsValue): Either[Seq[FormError], T] = throw new UnsupportedOperationException

  def fromMap(map: Map[String, Seq[String]]): Either[Seq[FormError], T] = {
    // Only the key set is checked, so values are not validated here.
    val result = parameterVerifier verify (map.keySet)
    if (result.isEmpty){
      Right(build(map))
    } else {
      Left(result)
    }
  }

  def build(map: Map[String, Seq[String]]): T

  def patch[A](mapping: Mapping[Option[A]]): Mapping[Option[Option[A]]] = of(BacklogFormat.patchFormat(mapping))
}
