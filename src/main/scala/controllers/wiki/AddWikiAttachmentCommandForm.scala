/*
 * Binds a request's list of temporary attachment ids into an AddWikiAttachmentCommand, rejecting
 * an empty list.
 */
package controllers.wiki

import backlog.application.api.wiki.AddWikiAttachmentCommand
import controllers.support.FormSupport
import infrastructure.Constraints
import play.api.data.Forms._
import play.api.data._

import backlog.commons.play.data.BacklogForms._

object AddWikiAttachmentCommandForm extends FormSupport[AddWikiAttachmentCommand] {

  /**
   * Names the key with a bracket suffix, while the mapping below binds the bare list key
   * "attachmentId".
   */
  override val parameterSet: Set[String] = Set("attachmentId[]")

  val form = Form(mapping(
    "attachmentId" -> list(temporaryAttachmentIdValue).verifying(Constraints.nonEmptyList)
  )(AddWikiAttachmentCommand.apply)(AddWikiAttachmentCommand.unapply))

}
