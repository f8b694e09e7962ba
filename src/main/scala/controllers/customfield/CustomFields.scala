/*
 * Exposes a project's custom fields, and the items inside each field, as asynchronous JSON actions
 * behind the secured base action. Each action passes the project id or key to
 * CustomFieldApplicationService and turns the returned resource into an Ok JSON response through
 * withXBacklogProjectHeader. Actions that take a body first build a command from the request form
 * and hand it to executeAsync, which runs the service call with that command.
 */
package controllers.customfield

import javax.inject.Inject

import backlog.application.api.customfield.CustomFieldApplicationService
import backlog.domain.model.customfield.definition.CustomFieldId
import backlog.infrastructure.json.DefaultCustomFieldWrites._
import controllers.builder.Secured
import controllers.support.ControllerSupport
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.libs.json.Json
import play.api.mvc.Controller

class CustomFields @Inject()(secured: Secured, customFieldApplicationService: CustomFieldApplicationService)
    extends Controller
    with ControllerSupport {
  import backlog.infrastructure.json.JsonConverter._

  /**
   * The whole list of the project's fields is serialized as one JSON value.
   */
  def list(projectIdOrKey: String) = secured.baseAction.async { implicit request =>
    for {
      resource <- customFieldApplicationService.allCustomFieldOfProject(projectIdOrKey)
    } yield {
      withXBacklogProjectHeader(resource)(res => Ok(Json.toJson(res)))
    }
  }

  def add(projectIdOrKey: String) = secured.baseAction.async { implicit request =>
    executeAsync(AddCustomFieldCommandForm.fromRequest(request)) { command =>
      for {
        resource <- customFieldApplicationService.addCustomField(projectIdOrKey, command)
      } yield {
        withXBacklogProjectHeader(resource)(res => Ok(Json.toJson(res)))
      }
    }
  }

  /**
   * The raw id is wrapped once and reused for both the lookup and the update.
   */
  def update(projectIdOrKey: String, id: Int) = secured.baseAction.async { implicit request =>
    val customFieldId = CustomFieldId(id)
    for {
      // The current field is loaded and its data unwrapped before the form is read, because the
      // update form is built against the existing field; if this lookup fails, no command is
      // parsed or applied.
      customField <- customFieldApplicationService.customFieldOfId(projectIdOrKey, customFieldId).map(_.data)
      result <- executeAsync(UpdateCustomFieldCommandForm.fromRequest(customField, request)) { command =>
                 for {
                   resource <- customFieldApplicationService.updateCustomField(projectIdOrKey, customFieldId, command)
                 } yield {
                   withXBacklogProjectHeader(resource)(res => Ok(Json.toJson(res)))
                 }
               }
    } yield result
  }

  def delete(projectIdOrKey: String, id: Int) = secured.baseAction.async { implicit request =>
    for {
      // The field is read before it is deleted, and the response body is built from this earlier
      // lookup.
      customField <- customFieldApplicationService.customFieldOfId(projectIdOrKey, CustomFieldId(id))
      resource    <- customFieldApplicationService.deleteCustomField(projectIdOrKey, CustomFieldId(id))
    } yield {
      withXBacklogProjectHeader(customField)(res => Ok(Json.toJson(res)))
    }
  }

  def addItem(projectIdOrKey: String, id: Int) = secured.baseAction.async { implicit request =>
    executeAsync(AddCustomFieldItemCommandForm.fromRequest(request)) { command =>
      for {
        resource <- customFieldApplicationService.addCustomFieldItem(projectIdOrKey, CustomFieldId(id), command)
      } yield {
        withXBacklogProjectHeader(resource)(res => Ok(Json.toJson(res)))
      }
    }
  }

  /**
   * The item id is passed to the service as a plain Int, while the field id is wrapped in
   * CustomFieldId.
   */
  def updateItem(projectIdOrKey: String, id: Int, itemId: Int) = secured.baseAction.async { implicit request =>
    executeAsync(UpdateCustomFieldItemCommandForm.fromRequest(request)) { command =>
      for {
        resource <- customFieldApplicationService.updateCustomFieldItem(projectIdOrKey, CustomFieldId(id), itemId, command)
      } yield {
        withXBacklogProjectHeader(resource)(res => Ok(Json.toJson(res)))
      }
    }
  }

  /**
   * Needs no request body, so no form or executeAsync step is involved.
   */
  def deleteItem(projectIdOrKey: String, id: Int, itemId: Int) = secured.baseAction.async { implicit request =>
    for {
      resource <- customFieldApplicationService.deleteCustomFieldItem(projectIdOrKey, CustomFieldId(id), itemId)
    } yield {
      withXBacklogProjectHeader(resource)(res => Ok(Json.toJson(res)))
    }
  }
}
