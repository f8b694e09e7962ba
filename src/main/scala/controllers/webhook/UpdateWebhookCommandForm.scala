/*
 * Binds a partial webhook update into an UpdateWebhookCommand. Every field may be absent, so only
 * the fields that were sent are changed. The length limits match the create form.
 */
package controllers.webhook

import backlog.application.api.webhook.UpdateWebhookCommand
import backlog.commons.play.data.BacklogForms.{ activityTypeValue, patchList, patchText }
import backlog.domain.model.webhook.WebhookValidator._
import controllers.support.FormSupport
import play.api.data.Form
import play.api.data.Forms.{ boolean, list, mapping, nonEmptyText, optional, text }

/**
 * Webhook更新コマンドのフォーム
 */
object UpdateWebhookCommandForm extends FormSupport[UpdateWebhookCommand] {

  /**
   * Accepts the same parameter names as the create form.
   */
  override val parameterSet = Set(
    "name",
    "description",
    "hookUrl",
    "allEvent",
    "activityTypeIds[]"
  )

  /**
   * Name, hookUrl and allEvent become Options, so a missing field binds to None rather than
   * failing. The description and activity type ids go through patchText and patchList.
   */
  val form = Form(
    mapping(
      "name"            -> optional(nonEmptyText(minNameLength, maxNameLength)),
      "description"     -> patchText(text(maxLength = maxDescriptionLength)),
      "hookUrl"         -> optional(text(minHookUrlLength, maxHookUrlLength)),
      "allEvent"        -> optional(boolean),
      "activityTypeIds" -> patchList(list(activityTypeValue))
    )(UpdateWebhookCommand.apply)(UpdateWebhookCommand.unapply)
  )

}
