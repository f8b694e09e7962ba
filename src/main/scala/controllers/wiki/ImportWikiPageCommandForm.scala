/*
 * Binds the fields of a wiki page import into an ImportWikiPageCommand through a Play form and
 * checks name and content lengths against WikiValidator limits. The mapping hands the bound values
 * to the constructor lambda in declaration order. ImportWikiPageCommand.unapply serves as the
 * reverse mapping when the form is filled from a command.
 */
package controllers.wiki

import backlog.application.api.wiki.ImportWikiPageCommand
import backlog.commons.play.data.BacklogForms._
import backlog.domain.model.wiki.WikiValidator
import controllers.support.FormSupport
import play.api.data.Form
import play.api.data.Forms._

/**
  * Wiki Page 作成フォーム
  */
object ImportWikiPageCommandForm extends FormSupport[ImportWikiPageCommand] {

  /**
   * Includes createdTimezone and updatedTimezone, which the mapping below never reads.
   */
  override val parameterSet: Set[String] = Set("projectId",
                                               "name",
                                               "content",
                                               "mailNotify",
                                               "createdUserId",
                                               "created",
                                               "createdTimezone",
                                               "updatedUserId",
                                               "updated",
                                               "updatedTimezone"
  )

  /**
   * Content must be present but may be empty text, while a missing content key fails with a
   * required error; mailNotify falls back to false when absent, and the user and date fields
   * become None when missing or empty.
   */
  val form: Form[ImportWikiPageCommand] = Form(
    mapping(
      "projectId"  -> projectIdValue,
      "name"       -> nonEmptyText(WikiValidator.minNameLength, WikiValidator.maxNameLength),
      "content"    -> text(maxLength = WikiValidator.maxContentLength),
      "mailNotify" -> default(boolean, false),
      "createdUserId" -> optional(userIdValue),
      "created"       -> optional(zonedDateTime),
      "updatedUserId" -> optional(userIdValue),
      "updated"       -> optional(zonedDateTime)
    )((projectId, name, content, mailNotify, createdUserId, created, updatedUserId, updated) =>
      ImportWikiPageCommand(projectId,
                            name,
                            content,
                            mailNotify,
                            createdUserId,
                            created,
                            updatedUserId,
                            updated))(x => ImportWikiPageCommand.unapply(x))
  )
}
