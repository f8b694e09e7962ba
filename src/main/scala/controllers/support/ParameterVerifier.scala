/*
 * Reports request keys that are neither expected names nor covered by an allowed prefix, each as
 * an unknownParameter form error.
 */
package controllers.support

import play.api.data.FormError

case class ParameterVerifier(names: Set[String], prefixSet: Set[String] = Set()) {
  def verify(data: Set[String]): Seq[FormError] = {

    (
      for {
        // Ignored keys are skipped first, then prefixed keys; with prefix "filter", the key
        // "filter.x" is never reported.
        key <- data.diff(ParameterVerifier.ignoredParameterSet) if prefixSet.find(p => key.startsWith(p)).isEmpty
      } yield key.replaceAll("\\[\\d+\\]", "[]") // indexed keys like "a[0]" are compared as "a[]"
    ).diff(names).map(key => FormError(key, "error.unknownParameter")).toSeq
  }
}

object ParameterVerifier {
  var ignoredParameterSet = Set[String]("apiKey", "access_token", "")
}
