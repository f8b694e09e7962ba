/*
 * Turns an HTTP request for importing an issue into an ImportIssueCommand, or into the list of
 * form errors that stop it. fromRequest first binds the shared form and checks the bound parameter
 * names with the shared verifier. Only when no name is rejected does it read the field values.
 * Custom field values are then taken from the raw body and query parameters, using the definitions
 * given to the case class. The companion object builds the name set, verifier and form once, and
 * every call shares them.
 */
package controllers.issue

import backlog.application.api.issue.ImportIssueCommand
import backlog.commons.play.data.BacklogForms
import play.api.data.Form
import play.api.data.format.Formats._
import play.api.mvc.{ AnyContent, Request }
import backlog.domain.model.customfield.CustomFieldParameter
import backlog.domain.model.customfield.definition.CustomField
import play.api.data.FormError
import controllers.support.ParameterVerifier

case class ImportIssueCommandForm(customFields: List[CustomField]) {
  def fromRequest(request: Request[_]): Either[Seq[FormError], ImportIssueCommand] = {
    val f = ImportIssueCommandForm.form.bindFromRequest()(request)
    // The verifier's errors are returned as-is. An empty result is the only path on to the field
    // checks, so a request with an unknown name fails even if all its values are valid.
    val result = ImportIssueCommandForm.parameterVerifier.verify(f.data.keySet)
    if (result.isEmpty) {
      f.fold(
        formWithErrors => Left(formWithErrors.errors),
        value => {
          val data = {
            request.body match {
              // Only an AnyContent body that decodes as URL-encoded form data supplies custom
              // field values. Any other body type, or a body that does not decode, adds nothing.
              case c: AnyContent=> c.asFormUrlEncoded.getOrElse(Map.empty)
              case _ => Map.empty
            }
          } ++ request.queryString

          val customFieldParams = CustomFieldParameter.fromMap(customFields, data)
          // The tuple positions follow the form's field order, so adding or moving a field in the
          // form shifts every index used here.
          Right(ImportIssueCommand(
            projectId = value._1,
            summary = value._2,
            parentIssueId = value._3,
            description = value._4,
            startDate = value._5,
            dueDate = value._6,
            estimatedHours = value._7,
            actualHours = value._8,
            issueTypeId = value._9,
            categoryId = value._10,
            versionId = value._11,
            milestoneId = value._12,
            priorityId = value._13,
            assigneeId = value._14,
            notifiedUserId = value._15,
            attachmentId = value._16,
            customFields = customFieldParams,
            createdUserId = value._17,
            created = value._18,
            updatedUserId = value._19,
            updated = value._20
          ))
        }
      )
    } else
      Left(result)
  }
}

object ImportIssueCommandForm {
  val parameterSet: Set[String] = Set(
    "projectId",
    "summary",
    "parentIssueId",
    "description",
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
    "createdUserId",
    "created",
    "updatedUserId",
    "updated"
  )

  /**
   * Built once from parameterSet, together with the "customField_" set passed alongside it.
   */
  val parameterVerifier = new ParameterVerifier(parameterSet, Set("customField_"))

  import play.api.data.Forms._

  /**
   * Optional fields bind to None when absent, and list fields bind to an empty list. The summary
   * must contain at least one character.
   */
  val form = Form(
    tuple(
      "projectId" -> BacklogForms.projectIdValue,
      "summary" -> text(minLength = 1),
      "parentIssueId" -> optional(BacklogForms.issueIdValue),
      "description" -> optional(text),
      "startDate" -> optional(localDate),
      "dueDate" -> optional(localDate),
      "estimatedHours" -> optional(of[Float]),
      "actualHours" -> optional(of[Float]),
      "issueTypeId" -> BacklogForms.issueTypeIdValue,
      "categoryId" -> list(BacklogForms.categoryIdValue),
      "versionId" -> list(BacklogForms.versionIdValue),
      "milestoneId" -> list(BacklogForms.versionIdValue),
      "priorityId" -> BacklogForms.priorityValue,
      "assigneeId" -> optional(BacklogForms.userIdValue),
      "notifiedUserId" -> list(BacklogForms.userIdValue),
      "attachmentId" -> list(BacklogForms.temporaryAttachmentIdValue),
      "createdUserId" -> optional(BacklogForms.userIdValue),
      "created" -> optional(BacklogForms.zonedDateTime),
      "updatedUserId" -> optional(BacklogForms.userIdValue),
      "updated" -> optional(BacklogForms.zonedDateTime)
    )
  )
}
