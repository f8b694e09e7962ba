/*
 * Binds a partial wiki update into an UpdateWikiCommand. Name and content are optional, so an
 * absent or empty field becomes None, while a given name must be non-empty and within the
 * WikiValidator bounds; mailNotify defaults to false.
 */
package controllers.wiki

import backlog.application.api.wiki.UpdateWikiCommand
import backlog.domain.model.wiki.WikiValidator
import controllers.support.FormSupport
import play.api.data.Form
import play.api.data.Forms._

/**
  * Wiki Page更新フォーム
  */
object UpdateWikiCommandForm extends FormSupport[UpdateWikiCommand] {
  override val parameterSet: Set[String] = Set("name", "content", "mailNotify")

  val form: Form[UpdateWikiCommand] = Form(
    mapping(
      "name"    -> optional(nonEmptyText(WikiValidator.minNameLength, WikiValidator.maxNameLength)),
      "content" -> optional(text(maxLength = WikiValidator.maxContentLength)),
      "mailNotify" -> default(boolean, false)
    )((name, content, mailNotify) =>
      UpdateWikiCommand(name, content, mailNotify))(UpdateWikiCommand.unapply(_)))

}
