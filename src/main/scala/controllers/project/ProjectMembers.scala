/*
 * Play controller whose HTTP actions list, add and remove project members and project
 * administrators. Every action runs asynchronously inside secured.baseAction. The write actions
 * first turn the request into a command through executeAsync, then call the project service and,
 * where one user is returned, the user service. Every response passes through
 * withXBacklogProjectHeader, given either the service result or the changed project's id.
 */
package controllers.project

import play.api.libs.concurrent.Execution.Implicits.defaultContext
import javax.inject.Inject
import play.api.mvc.{ BodyParsers, Controller }
import backlog.application.api.project._
import backlog.application.api.space.UserApplicationService
import backlog.infrastructure.json.DefaultSpaceWrites._
import backlog.infrastructure.json.JsonConverter._
import play.api.libs.json.Json
import controllers.builder.Secured
import controllers.support.ControllerSupport

class ProjectMembers @Inject()(
    implicit secured: Secured,
    projectApplicationService: ProjectApplicationService,
    userApplicationService: UserApplicationService
  ) extends Controller with ControllerSupport {

  /**
   * The service result is handed straight to withXBacklogProjectHeader, which builds the Ok
   * response from it through the supplied function.
   */
  def list(projectIdOrKey: String) = secured.baseAction.async { implicit request =>
    projectApplicationService.allUsersOfProject(projectIdOrKey).map(
      withXBacklogProjectHeader(_)(res => Ok(Json.toJson(res)))
    )
  }

  def add(projectIdOrKey: String) = secured.baseAction.async { implicit request =>
    // The body of executeAsync runs only with the command parsed from the request.
    executeAsync(AddProjectMemberCommandForm.fromRequest(request)) { command =>
      projectApplicationService.addProjectMember(projectIdOrKey, command).map(
        withXBacklogProjectHeader(_)(user => Ok(Json.toJson(user)))
      )
    }
  }

  /**
   * The body is parsed as anyContent, so the delete form is read from whatever body the request
   * carries.
   */
  def delete(projectIdOrKey: String) = secured.baseAction.async(BodyParsers.parse.anyContent) { implicit request =>
    executeAsync(DeleteProjectMemberCommandForm.fromRequest(request)) { command =>
      // the user is looked up before removal so it can still be returned
      for {
        user <- userApplicationService.userOfId(command.userId, Some(true))
        deleted <- projectApplicationService.deleteProjectMember(projectIdOrKey, command)
      } yield withXBacklogProjectHeader(Ok(Json.toJson(user)))(deleted.project.id)
    }
  }

  def administratorList(projectIdOrKey: String) = secured.baseAction.async { implicit request =>
    projectApplicationService.allProjectAdministratorsOfProject(projectIdOrKey).map(
      withXBacklogProjectHeader(_)(res => Ok(Json.toJson(res)))
    )
  }

  def addAdministrator(projectIdOrKey: String) = secured.baseAction.async { implicit request =>
    executeAsync(AddProjectAdministratorCommandForm.fromRequest(request)) { command =>
      // Sequential: the user id to look up comes from the membership the add returns, so the
      // lookup waits for the add.
      for {
        member <- projectApplicationService.addProjectAdministrator(projectIdOrKey, command)
        user <- userApplicationService.userOfId(member.data.user.id, Some(true))
      } yield withXBacklogProjectHeader(Ok(Json.toJson(user)))(member.project.id)
    }
  }

  def deleteAdministrator(projectIdOrKey: String) = secured.baseAction.async(BodyParsers.parse.anyContent) { implicit request =>
    executeAsync(DeleteProjectAdministratorCommandForm.fromRequest(request)) { command =>
      // The removal runs before the lookup, so a failed removal ends the chain before any user is
      // fetched.
      for {
        deleted <- projectApplicationService.deleteProjectAdministrator(projectIdOrKey, command)
        user <- userApplicationService.userOfId(command.userId, Some(true))
      } yield withXBacklogProjectHeader(Ok(Json.toJson(user)))(deleted.project.id)
    }
  }

}
