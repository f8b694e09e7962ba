/*
 * Serves the projects of the space: list, one by id or key, add, update and delete, the user's
 * recently viewed projects, and a project's icon and disk usage. Each action runs inside
 * secured.baseAction and hands its work to ProjectApplicationService.
 */
package controllers.project

import java.nio.file.Paths
import javax.inject.Inject

import backlog.application.api.project.ProjectApplicationService
import backlog.commons.play.{CacheControlSupport, FileTransfer}
import backlog.infrastructure.json.DefaultProjectWrites._
import backlog.infrastructure.json.JsonConverter._
import backlog.support.{LocalImageResource, RemoteImageResource}
import controllers.builder.Secured
import controllers.support.ControllerSupport
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.libs.iteratee.Enumerator
import play.api.libs.json.Json
import play.api.mvc.Controller

/**
 * Secured supplies baseAction for every action; FileTransfer and CacheControlSupport supply the
 * file sending and Last-Modified handling that image uses.
 */
class Projects @Inject() (
    secured: Secured,
    projectApplicationService: ProjectApplicationService
) extends Controller with ControllerSupport with FileTransfer with CacheControlSupport {

  /**
   * archived is passed on as an Option, so an absent parameter stays distinct from false; the
   * router turns a missing all into false before calling here.
   */
  def list(archived: Option[Boolean], all: Boolean) = secured.baseAction.async { implicit request =>
    projectApplicationService.allProjects(archived, all).map { projects =>
      Ok(Json.toJson(projects))
    }
  }

  /**
   * One string carries either the numeric id or the key, and the service decides which; the answer
   * names the project's id in X-Backlog-Project.
   */
  def index(projectIdOrKey: String) = secured.baseAction.async { implicit request =>
    projectApplicationService.projectOfIdOrKey(projectIdOrKey).map { project =>
      withXBacklogProjectHeader(Ok(Json.toJson(project)), project.id)
    }
  }

  /**
   * executeAsync answers 400 with the form errors, any unknown parameter included, before the
   * service is called; only a bound command reaches addProject.
   */
  def add() = secured.baseAction.async { implicit request =>
    executeAsync(AddProjectCommandForm.fromRequest(request)) { command =>
      projectApplicationService.addProject(command).map { project =>
        withXBacklogProjectHeader(Ok(Json.toJson(project)), project.id)
      }
    }
  }

  def update(projectIdOrKey: String) = secured.baseAction.async { implicit request =>
    executeAsync(UpdateProjectCommandForm.fromRequest(request)) { command =>
      projectApplicationService.updateProject(projectIdOrKey, command).map { project =>
        withXBacklogProjectHeader(Ok(Json.toJson(project)), project.id)
      }
    }
  }

  /**
   * The project that the service's future yields is echoed in the body, and its id in the header.
   */
  def delete(projectIdOrKey: String) = secured.baseAction.async { implicit request =>
    projectApplicationService.deleteProject(projectIdOrKey).map { project =>
      withXBacklogProjectHeader(Ok(Json.toJson(project)), project.id)
    }
  }

  def recentlyViewedProjects() = secured.baseAction.async { implicit request =>
    projectApplicationService.recentlyViewedProjects().map { views =>
      Ok(Json.toJson(views))
    }
  }

  def image(projectIdOrKey: String) = secured.baseAction.async { implicit request =>
    projectApplicationService.projectImage(projectIdOrKey).map { resource =>
      withXBacklogProjectHeader(resource) {
        // A local file is opened twice: once through a connection only to learn its last-modified
        // time, then through a fresh stream for the body, named by the last segment of the URL's
        // path.
        case LocalImageResource(_, url) =>
          val connection = url.openConnection()
          // getLastModified is evaluated before the finally block closes the probe's input stream;
          // if opening that stream throws, the future fails and nothing is sent.
          sendWithLastModified(lastModified = try connection.getLastModified finally connection.getInputStream.close()) {
            sendFileEnumerator(Paths.get(url.getPath).getFileName.toString, Enumerator.fromStream(url.openStream()))
          }
        // A remote image is not proxied; Play's Redirect given only a URL answers 303 See Other.
        case RemoteImageResource(_, url) => Redirect(url.toString)
      }
    }
  }

  def diskUsage(projectIdOrKey: String) = secured.baseAction.async { implicit request =>
    projectApplicationService.diskUsageOfProject(projectIdOrKey).map { resource =>
      withXBacklogProjectHeader(resource) { res =>
        Ok(Json.toJson(res))
      }
    }
  }
}
