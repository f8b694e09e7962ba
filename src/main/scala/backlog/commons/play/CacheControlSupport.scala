package backlog.commons.play

import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneOffset, ZonedDateTime}

import play.api.mvc.{Controller, RequestHeader, Result}

import scala.util.control.Exception.allCatch

/**
 * Answers 304 Not Modified to a client whose copy is as new as the resource, and marks answers
 * with when the resource last changed.
 */
trait CacheControlSupport { self: Controller =>

  def sendWithLastModified(lastModified: Long)(result: => Result)(implicit request: RequestHeader): Result = {
    val modifiedSeconds = lastModified / 1000
    val since = request.headers.get(IF_MODIFIED_SINCE).flatMap { value =>
      allCatch.opt(ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond)
    }
    if (since.exists(_ >= modifiedSeconds)) NotModified
    else result.withHeaders(LAST_MODIFIED -> DateTimeFormatter.RFC_1123_DATE_TIME.format(
      Instant.ofEpochSecond(modifiedSeconds).atZone(ZoneOffset.UTC)))
  }

  def sendWithLastModified(lastModified: Long, result: Result)(implicit request: RequestHeader): Result =
    sendWithLastModified(lastModified)(result)
}
