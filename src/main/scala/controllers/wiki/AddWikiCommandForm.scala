/*
 * Maps request fields to an AddWikiCommand, bounding the name and content lengths by WikiValidator
 * limits.
 */
package controllers.wiki

import backlog.application.api.wiki.AddWikiCommand
import backlog.domain.model.wiki.WikiValidator

import backlog.commons.play.data.BacklogForms._
import controllers.support.FormSupport
import play.api.data.Forms._
import play.api.data._

object AddWikiCommandForm extends FormSupport[AddWikiCommand] {

  override val parameterSet: Set[String] = Set(
    "projectId",
    "name",
    "content",
    "mailNotify")

  /**
   * The name must be non-empty and within the WikiValidator bounds; content may be empty but is
   * capped; a missing mailNotify binds as false.
   */
  val form = Form(mapping(
    "projectId" -> projectIdValue,
    "name" -> nonEmptyText(WikiValidator.minNameLength, WikiValidator.maxNameLength),
    "content" -> text(maxLength = WikiValidator.maxContentLength),
    "mailNotify" -> default(boolean, false)
  )(AddWikiCommand.apply)(AddWikiCommand.unapply))

}
