/*
 * Serve the fixed lists that issues take their priority, resolution and status from.
 */
package controllers.project

import javax.inject.Inject

import backlog.domain.model.project.{Priority, Resolution}
import backlog.infrastructure.json.DefaultProjectWrites._
import backlog.infrastructure.json.JsonConverter._
import controllers.builder.Secured
import controllers.support.ControllerSupport
import play.api.libs.json.Json
import play.api.mvc.Controller

import scala.concurrent.Future

/**
 * Answers with the whole Priority.all list as JSON, with no paging and no X-Backlog-Project
 * header.
 */
class Priorities @Inject() (secured: Secured) extends Controller with ControllerSupport {

  /**
   * The result is already known, so Future.successful wraps it and no execution context is needed
   * here.
   */
  def list() = secured.baseAction.async { implicit request =>
    Future.successful(Ok(Json.toJson(Priority.all)))
  }
}

class Resolutions @Inject() (secured: Secured) extends Controller with ControllerSupport {

  def list() = secured.baseAction.async { implicit request =>
    Future.successful(Ok(Json.toJson(Resolution.all)))
  }
}

class Statuses @Inject() (secured: Secured) extends Controller with ControllerSupport {

  def list() = secured.baseAction.async { implicit request =>
    // Status is written with its full package because Controller already brings a member named
    // Status into scope through Results, and that inherited name would win over an import.
    Future.successful(Ok(Json.toJson(backlog.domain.model.project.Status.all)))
  }
}
