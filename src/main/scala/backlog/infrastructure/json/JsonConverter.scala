package backlog.infrastructure.json

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import backlog.domain.model.UserContext
import play.api.libs.json._

/**
 * Writes a value as JSON in the language and addresses of the request's user.
 */
trait WritesWithContext[T] {
  def writes(o: T)(implicit context: UserContext): JsValue
}

object JsonConverter {

  implicit def writesWithContextToWrites[T](implicit writes: WritesWithContext[T], context: UserContext): Writes[T] =
    Writes[T](o => writes.writes(o))

  implicit def writesWithContextToTraversableWrites[T](implicit writes: WritesWithContext[T], context: UserContext): Writes[Traversable[T]] =
    Writes[Traversable[T]](os => JsArray(os.map(writes.writes(_)).toSeq))

  /** A date in ISO-8601. */
  def date(value: ZonedDateTime): JsValue = JsString(value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
}
