/*
 * Turns an issue-update HTTP request into an UpdateIssueCommand, or into a list of form errors. A
 * request is bound to a fixed 18-field tuple form. Any parameter name outside the known set, other
 * than those starting with customField_, is rejected first. Custom field values are then read
 * separately from the raw body and query string against the supplied definitions, and are added as
 * the final command argument.
 */
package controllers.issue

import java.time.LocalDate

import backlog.application.api.issue.UpdateIssueCommand
import backlog.domain.model.project._
import backlog.domain.model.customfield.definition.CustomField
import backlog.domain.model.{ customfield, temp }
import backlog.domain.model.issue.IssueId
import backlog.commons.play.data.BacklogForms._
import backlog.domain.model.space.UserId
import controllers.support.ParameterVerifier
import play.api.data.format.Formats._
import play.api.data.{ Form, FormError }
import play.api.data.Forms._
import play.api.mvc.{ AnyContent, Request }

/**
 * The custom field definitions are used only to pick and parse custom field parameters; the fixed
 * form never sees them.
 */
case class UpdateIssueCommandForm(customFields: List[CustomField]) {

  /**
   * Returns Left when names fail verification or when binding fails, and Right with a complete
   * command otherwise.
   */
  def fromRequest(request: Request[_]): Either[Seq[FormError], UpdateIssueCommand] = {
    val boundForm = UpdateIssueCommandForm.form.bindFromRequest()(request)
    // parameters outside the known set (and not custom fields) are rejected before binding results are used
    val unknownParameterErrors = UpdateIssueCommandForm.parameterVerifier.verify(boundForm.data.keySet)
    // Binding errors are reported only when every parameter name is known, so a request with an
    // unknown name returns just the verifier's errors.
    if (unknownParameterErrors.isEmpty) {
      boundForm.fold(
        formWithErrors => Left(formWithErrors.errors),
        value => {

          // Map ++ keeps the right-hand entry, so a key sent in both the query string and the body
          // takes its values from the query string.
          val data: Map[String, Seq[String]] = {
            (request.body match {
              // Only URL-encoded bodies contribute here; any other body leaves custom fields to
              // come from the query string alone.
              case a: AnyContent if a.asFormUrlEncoded.isDefined => a.asFormUrlEncoded.get
              case _ => Map.empty[String, Seq[String]]
            }) ++ request.queryString
          }

          val customFieldParams = customfield.CustomFieldParameter.fromMap(customFields)(data)

          // Tuple positions map onto the command arguments in the order the form declares them, so
          // reordering either side silently mismatches the fields.
          Right(UpdateIssueCommand(
            value._1,
            value._2,
            value._3,
            value._4,
            value._5,
            value._6,
            value._7,
            value._8,
            value._9,
            value._10,
            value._11,
            value._12,
            value._13,
            value._14,
            value._15,
            value._16,
            value._17,
            value._18,
            customFieldParams
          ))
        }
      )
    } else {
      Left(unknownParameterErrors)
    }
  }
}

object UpdateIssueCommandForm {
  /**
   * List-valued names carry the [] suffix here, while the form mapping keys below do not.
   */
  val parameterSet = Set(
    "summary",
    "parentIssueId",
    "description",
    "statusId",
    "resolutionId",
    "startDate",
    "dueDate",
    "estimatedHours",
    "actualHours",
    "issueTypeId",
    "categoryId[]",
    "versionId[]",
    "milestoneId[]",
    "priorityId",
    "assigneeId",
    "notifiedUserId[]",
    "attachmentId[]",
    "comment"
  )

  val parameterVerifier = new ParameterVerifier(parameterSet, Set("customField_"))

  /**
   * Fields wrapped in patch bind to a nested Option, and notifiedUserId and attachmentId are plain
   * lists that bind empty when omitted.
   */
  val form: Form[(
      Option[String],
      Option[Option[IssueId]],
      Option[Option[String]],
      Option[Status],
      Option[Option[Resolution]],
      Option[Option[LocalDate]],
      Option[Option[LocalDate]],
      Option[Option[Float]],
      Option[Option[Float]],
      Option[IssueTypeId],
      Option[List[CategoryId]],
      Option[List[VersionId]],
      Option[List[VersionId]],
      Option[Priority],
      Option[Option[UserId]],
      List[UserId],
      List[temp.TemporaryAttachmentId],
      Option[String]
  )] = Form(tuple(
    "summary" -> optional(nonEmptyText(minLength = 1)),
    "parentIssueId" -> patch(optional(issueIdValue)),
    "description" -> patch(optional(text)),
    "statusId" -> optional(statusValue),
    "resolutionId" -> patch(optional(resolutionValue)),
    "startDate" -> patch(optional(localDate)),
    "dueDate" -> patch(optional(localDate)),
    "estimatedHours" -> patch(optional(of[Float])),
    "actualHours" -> patch(optional(of[Float])),
    "issueTypeId" -> optional(issueTypeIdValue),
    "categoryId" -> patchList(list(categoryIdValue)),
    "versionId" -> patchList(list(versionIdValue)),
    "milestoneId" -> patchList(list(versionIdValue)),
    "priorityId" -> optional(priorityValue),
    "assigneeId" -> patch(optional(userIdValue)),
    "notifiedUserId" -> list(userIdValue),
    "attachmentId" -> list(temporaryAttachmentIdValue),
    "comment" -> optional(text)
  ))
}
