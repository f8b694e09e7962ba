/*
 * Form for UpdateUserWatchCommand with a single optional note, limited to maxNoteLength
 * characters; a longer note makes binding fail.
 */
package controllers.watch

import play.api.data._, Forms._
import backlog.application.api.watch.UpdateUserWatchCommand
import backlog.domain.model.watch.WatchValidator._
import controllers.support.FormSupport

object UpdateUserWatchCommandForm extends FormSupport[UpdateUserWatchCommand] {
  override val parameterSet = Set("note")

  val form = Form(
    mapping(
      "note" -> optional(text(maxLength = maxNoteLength))
    )(UpdateUserWatchCommand.apply)(UpdateUserWatchCommand.unapply)
  )
}
