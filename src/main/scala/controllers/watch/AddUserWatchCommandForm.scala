/*
 * Play form binding an issue id or key and an optional note into AddUserWatchCommand; an empty
 * issue value or a note longer than maxNoteLength fails binding.
 */
package controllers.watch

import play.api.data._, Forms._
import backlog.application.api.watch.AddUserWatchCommand
import backlog.domain.model.watch.WatchValidator._
import controllers.support._

object AddUserWatchCommandForm extends FormSupport[AddUserWatchCommand] {
  override val parameterSet = Set("issueIdOrKey", "note")

  val form = Form(
    mapping(
      "issueIdOrKey" -> nonEmptyText,
      "note" -> optional(text(maxLength = maxNoteLength))
    )(AddUserWatchCommand.apply)(AddUserWatchCommand.unapply)
  )
}
