/*
 * Binds a request's shared file ids into a LinkSharedFileCommand, and the form fails when the list
 * breaks the nonEmptyList constraint.
 */
package controllers.wiki

import backlog.application.api.wiki.LinkSharedFileCommand
import backlog.commons.play.data.BacklogForms._
import controllers.support.FormSupport
import infrastructure.Constraints._
import play.api.data.Forms._
import play.api.data._

object WikiLinkSharedFileCommandForm extends FormSupport[LinkSharedFileCommand] {

  /**
   * The bracketed key is how array-style parameters arrive; the mapping below reads them as the
   * indexed fileId list.
   */
  override val parameterSet = Set(
    "fileId[]"
  )

  override val form: Form[LinkSharedFileCommand] = Form(
    mapping(
      "fileId" -> list(sharedFileIdValue)
        .verifying(nonEmptyList)
    )(LinkSharedFileCommand.apply)(LinkSharedFileCommand.unapply)
  )

}
