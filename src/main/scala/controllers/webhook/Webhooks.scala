/*
 * Serves a project's webhooks over HTTP, with actions to read one, list all, add, update and
 * delete, each run asynchronously inside secured.baseAction. Every action hands the work to
 * WebhookApplicationService, maps the returned future, and renders the WebhookJson result with
 * Json.toJson through the imported implicit Writes conversions. Add and update first turn the
 * request into a command with executeAsync and the matching form's fromRequest.
 */
package controllers.webhook

import javax.inject.Inject

import play.api.libs.concurrent.Execution.Implicits.defaultContext

import play.api.libs.json.Json
import play.api.mvc.Controller

import backlog.application.api.webhook.WebhookApplicationService
import backlog.application.api.webhook.WebhookJson
import backlog.domain.model.webhook.WebhookId
import backlog.infrastructure.json.DefaultWebhookWrites.WebhookPayloadWrites
import backlog.infrastructure.json.JsonConverter.writesWithContextToTraversableWrites
import backlog.infrastructure.json.JsonConverter.writesWithContextToWrites

import controllers.builder.Secured
import controllers.support.ControllerSupport

class Webhooks @Inject()(secured: Secured, webhookApplicationService: WebhookApplicationService)
  extends Controller
  with ControllerSupport {

  def index(projectIdOrKey: String, id: Int) = secured.baseAction.async { implicit request =>
    webhookApplicationService.webhookOfId(projectIdOrKey, WebhookId(id)).map { webhook =>
      withXBacklogProjectHeader(webhook) { res: WebhookJson =>
        Ok(Json.toJson(res))
      }
    }
  }

  def list(projectIdOrKey: String) = secured.baseAction.async { implicit request =>
    webhookApplicationService.allWebhooksOfProject(projectIdOrKey).map { webhooks =>
      withXBacklogProjectHeader(webhooks) { res: List[WebhookJson] =>
        Ok(Json.toJson(res))
      }
    }
  }

  def add(projectIdOrKey: String) = secured.baseAction.async { implicit request =>
    // The command is built from the implicit request, and the service is called only inside
    // executeAsync's callback.
    executeAsync(AddWebhookCommandForm.fromRequest) { command =>
      webhookApplicationService.addWebhook(projectIdOrKey, command).map { webhook =>
        withXBacklogProjectHeader(webhook) { res: WebhookJson =>
          Ok(Json.toJson(res))
        }
      }
    }
  }

  def update(projectIdOrKey: String, id: Int) = secured.baseAction.async { implicit request =>
    executeAsync(UpdateWebhookCommandForm.fromRequest) { command =>
      webhookApplicationService.updateWebhook(projectIdOrKey, WebhookId(id), command).map { webhook =>
        withXBacklogProjectHeader(webhook) { res: WebhookJson =>
          Ok(Json.toJson(res))
        }
      }
    }
  }

  def delete(projectIdOrKey: String, id: Int) = secured.baseAction.async { implicit request =>
    // the webhook is fetched first so its data can be returned after deletion
    for {
      webhook <- webhookApplicationService.webhookOfId(projectIdOrKey, WebhookId(id))
      // The for-comprehension chains the futures, so the delete starts only after the lookup
      // succeeds, and a failed lookup skips it.
      _ <- webhookApplicationService.deleteWebhook(projectIdOrKey, WebhookId(id))
    } yield {
      // This call passes the finished Ok result and the project id straight to the header helper,
      // not the callback form the other actions use.
      withXBacklogProjectHeader(Ok(Json.toJson(webhook.data)), webhook.project.id)
    }
  }

}
