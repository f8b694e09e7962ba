/*
 * Builds download responses by streaming bytes from a Play iteratee Enumerator through Akka
 * Streams. Each response carries an attachment disposition and a content type guessed from the
 * file name.
 */
package backlog.commons.play

import play.api.http.HttpEntity
import play.api.libs.iteratee.Enumerator
import play.api.libs.streams.Streams
import play.api.mvc.{Controller, ResponseHeader, Result}

import akka.stream.scaladsl.Source
import akka.util.ByteString

/**
 * Answers a file's bytes as a download.
 */
trait FileTransfer { self: Controller =>

  def sendFileEnumerator(fileName: String, content: Enumerator[Array[Byte]], size: Option[Long] = None): Result = {
    // The Enumerator is turned into a reactive-streams publisher, and each byte array chunk is
    // wrapped as a ByteString.
    val source = Source.fromPublisher(Streams.enumeratorToPublisher(content)).map(ByteString(_))
    // Double quotes are stripped from the name so it cannot end the quoted filename early; an
    // unknown extension falls back to BINARY; a None size declares no length.
    Result(
      ResponseHeader(OK, Map(CONTENT_DISPOSITION -> s"""attachment; filename="${fileName.replace("\"", "")}"""")),
      HttpEntity.Streamed(source, size, play.api.libs.MimeTypes.forFileName(fileName).orElse(Some(BINARY))))
  }

  def sendFileEnumerator(fileName: String)(content: Enumerator[Array[Byte]]): Result = sendFileEnumerator(fileName, content)

  /**
   * The array's length is known, so it is passed as the entity size.
   */
  def sendFileByteArray(fileName: String, content: Array[Byte]): Result = sendFileEnumerator(fileName, Enumerator(content), Some(content.length.toLong))
}
