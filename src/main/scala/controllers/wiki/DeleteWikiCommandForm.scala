/*
 * Binds an optional mailNotify flag into a DeleteWikiCommand.
 */
package controllers.wiki

import backlog.application.api.wiki.DeleteWikiCommand
import controllers.support.FormSupport
import play.api.data.Forms._
import play.api.data._

object DeleteWikiCommandForm extends FormSupport[DeleteWikiCommand] {

  override val parameterSet: Set[String] = Set("mailNotify")

  /**
   * An absent mailNotify binds as false, so an empty request still yields a command.
   */
  val form = Form(mapping(
    "mailNotify" -> default(boolean, false)
  )(DeleteWikiCommand.apply)(DeleteWikiCommand.unapply))

}
