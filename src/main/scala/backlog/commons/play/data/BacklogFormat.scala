package backlog.commons.play.data

import play.api.data.{FormError, Mapping}
import play.api.data.format.Formatter

object BacklogFormat {

  /**
   * A field of a partial update: None when the request leaves it out, Some(None) when it sends it
   * empty, Some(Some(value)) when it sends a value.
   */
  def patchFormat[A](mapping: Mapping[Option[A]]): Formatter[Option[Option[A]]] = new Formatter[Option[Option[A]]] {
    def bind(key: String, data: Map[String, String]): Either[Seq[FormError], Option[Option[A]]] =
      if (data.keys.exists(k => k == key || k.startsWith(key + "[") || k.startsWith(key + "."))) mapping.withPrefix(key).bind(data).right.map(Some(_))
      else Right(None)

    def unbind(key: String, value: Option[Option[A]]): Map[String, String] =
      value.map(mapping.withPrefix(key).unbind(_)).getOrElse(Map.empty)
  }
}
