/*
 * Play controller for user endpoints: each action runs inside secured.baseAction, hands its work
 * to UserApplicationService and turns the returned Future into a JSON result through the imported
 * Writes and converters. Writes parse their body into a command first, and icon either streams a
 * local file or redirects to a remote URL.
 */
package controllers.space

import java.nio.file.Paths
import javax.inject.Inject

import _root_.backlog.application.api.space.UserApplicationService
import _root_.backlog.commons.play.{CacheControlSupport, FileTransfer}
import _root_.backlog.domain.model.BacklogUrl
import _root_.backlog.domain.model.space.UserId
import _root_.backlog.infrastructure.json.DefaultSpaceWrites._
import _root_.backlog.infrastructure.json.JsonConverter._
import _root_.backlog.support.{LocalImageResource, RemoteImageResource}
import controllers.builder._
import controllers.support.ControllerSupport
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.libs.iteratee.Enumerator
import play.api.libs.json.Json
import play.api.mvc.Controller

import scala.concurrent.Future

/**
 *  Users Controller.
 */
class Users @Inject()(secured: Secured,
                      userApplicationService: UserApplicationService)
  extends Controller with FileTransfer with ControllerSupport with CacheControlSupport {

  def index(id: Int) = secured.baseAction.async { implicit request =>
    userApplicationService.userOfId(UserId(id), None).map { result =>
      Ok(Json.toJson(result))
    }
  }

  /**
   * Answers from the user already held in the request's context, so no service call is made and
   * the Future is already complete.
   */
  def myself() = secured.baseAction.async { implicit request =>
    Future.successful(Ok(Json.toJson(request.userContext.user)))
  }

  def list() = secured.baseAction.async { implicit request =>
    userApplicationService.allUsers(Some(true)).map { results =>
      Ok(Json.toJson(results))
    }
  }

  def icon(id: Int) = secured.baseAction.async { implicit request =>
    userApplicationService.icon(UserId(id)).map {
      // Local icons are streamed with a Last-Modified header read from the URL's connection, so
      // clients can use their cached copy.
      case LocalImageResource(_, url) =>
        val connection = url.openConnection()
        sendWithLastModified(lastModified = try connection.getLastModified finally connection.getInputStream.close()) {
          // The download name is the last path segment, so a URL ending in icons/42.png is sent as
          // 42.png.
          sendFileEnumerator(Paths.get(url.getPath).getFileName.toString, Enumerator.fromStream(url.openStream()))
        }
      case RemoteImageResource(_, url)                => Redirect(url.toString)
    }
  }

  def add() = secured.baseAction.async { implicit request =>
    executeAsync(AddUserCommandForm.fromRequest) { command =>
      userApplicationService.addUser(command).map { user =>
        // The Location header points at the new user, built from the request context's base URL.
        Created(Json.toJson(user)).withHeaders(LOCATION -> BacklogUrl.userUrl(request.userContext.baseUrl, user))
      }
    }
  }

  def update(userId: Int) = secured.baseAction.async { implicit request =>
    executeAsync(UpdateUserCommandForm.fromRequest) { command =>
      userApplicationService.updateUser(UserId(userId), command).map { user =>
        Ok(Json.toJson(user))
      }
    }
  }

  def delete(userId: Int) = secured.baseAction.async { implicit request =>
    // The lookup runs before the delete so the response can still return the removed user; if the
    // lookup fails, the delete never runs.
    for {
      user <- userApplicationService.userOfId(UserId(userId), Some(true))
      _    <- userApplicationService.deleteUser(UserId(userId))
    } yield Ok(Json.toJson(user))
  }

  def profile(id: Int) = secured.baseAction.async { implicit request =>
    userApplicationService.profileOfUser(UserId(id)).map { result =>
      Ok(Json.toJson(result))
    }
  }

  def updateProfile(userId: Int) = play.mvc.Results.TODO
}
