/*
 * Takes a multipart upload through the secured base action, reads the part named "file" from its
 * temporary file, and hands its name, length and bytes to the attachment service, answering with
 * the result as JSON.
 */
package controllers.temp

import java.nio.file._
import javax.inject.Inject

import backlog.application.api.temp.TemporaryAttachmentApplicationService
import backlog.infrastructure.json.DefaultTemporaryWrites._
import backlog.infrastructure.json.JsonConverter._
import controllers.builder.Secured
import controllers.support.ControllerSupport
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.mvc._
import play.api.libs.json._

class TemporaryAttachments @Inject() (
    secured: Secured,
    temporaryAttachmentApplicationService: TemporaryAttachmentApplicationService
) extends Controller with ControllerSupport {

  def add() = secured.baseAction.async(parse.multipartFormData) { implicit request =>
    // A request without a "file" part throws here instead of returning a response.
    val file = request.body.file("file").getOrElse(throw new IllegalArgumentException("No file parameter."))

    val filename = file.filename
    val size = file.ref.file.length
    // The whole upload is read into memory at once.
    val content = Files.readAllBytes(file.ref.file.toPath)

    // The service returns a Future, so the 200 response is built only when it completes.
    temporaryAttachmentApplicationService.add(filename, size, content).map { attachment =>
      Ok(Json.toJson(attachment))
    }
  }
}
