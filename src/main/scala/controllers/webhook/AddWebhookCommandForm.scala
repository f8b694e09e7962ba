/*
 * Binds and validates the request fields for creating a webhook into an AddWebhookCommand. Length
 * limits come from WebhookValidator.
 */
package controllers.webhook

import backlog.application.api.webhook.AddWebhookCommand
import backlog.commons.play.data.BacklogForms.activityTypeValue
import backlog.domain.model.webhook.WebhookValidator._
import controllers.support.FormSupport
import play.api.data.Form
import play.api.data.Forms.{ boolean, default, list, mapping, nonEmptyText, text }

/**
 * 新規Webhookコマンドのフォーム
 */
object AddWebhookCommandForm extends FormSupport[AddWebhookCommand] {

  /**
   * Names the request parameters this form accepts, with the list field written in its repeated
   * "[]" form.
   */
  override val parameterSet = Set(
    "name",
    "description",
    "hookUrl",
    "allEvent",
    "activityTypeIds[]"
  )

  /**
   * The description falls back to "" when absent. The name must be non-empty, and every activity
   * type id must pass activityTypeValue.
   */
  val form = Form(
    mapping(
      "name"            -> nonEmptyText(minNameLength, maxNameLength),
      "description"     -> default(text(maxLength = maxDescriptionLength), ""),
      "hookUrl"         -> text(minHookUrlLength, maxHookUrlLength),
      "allEvent"        -> boolean,
      "activityTypeIds" -> list(activityTypeValue)
    )(AddWebhookCommand.apply)(AddWebhookCommand.unapply)
  )
}
