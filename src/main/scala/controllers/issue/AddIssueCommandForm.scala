/*
 * Turns an add-issue request into an AddIssueCommand or a list of form errors. fromRequest first
 * checks the parameter names, then binds the sixteen fixed fields through the companion's tuple
 * form. Only when binding succeeds does it read custom field values from the raw request, using
 * the definitions held by the case class.
 */
package controllers.issue

import play.api.data.Forms._
import play.api.data._
import backlog.application.api.issue._
import backlog.domain.model.customfield.CustomFieldParameter
import backlog.domain.model.customfield.definition.CustomField
import backlog.domain.model.issue._
import backlog.domain.model.project._
import backlog.domain.model.space.UserId
import backlog.commons.play.data.BacklogForms._
import backlog.domain.model.temp.TemporaryAttachmentId
import controllers.support.ParameterVerifier
import java.time.LocalDate
import play.api.data.format.Formats._
import play.api.data.FormError
import play.api.mvc.{ AnyContent, Request }

case class AddIssueCommandForm(customFields: List[CustomField]) {

  def fromRequest(request: Request[_]): Either[Seq[FormError], AddIssueCommand] = {
    val f = AddIssueCommandForm.form.bindFromRequest()(request)
    // Names are checked before any binding errors are looked at, so an unexpected parameter
    // returns only the verifier's errors, even when some fields would also fail to bind.
    val result = AddIssueCommandForm.parameterVerifier.verify(f.data.keySet)
    if (result.isEmpty) {
      f.fold(
        formWithErrors => Left(formWithErrors.errors),
        value => {
          // Custom field values come from the raw request rather than the form. Only a
          // form-urlencoded body contributes, so a JSON or multipart body leaves only the query
          // string.
          val body = request.body match {
            case c: AnyContent if c.asFormUrlEncoded.isDefined =>
              c.asFormUrlEncoded.get
            case _ => Map.empty[String, Seq[String]]
          }
          // On a shared key the query string wins: a body value of customField_1 = a and a query
          // value of customField_1 = b give b.
          val data = body ++ request.queryString
          val customFieldParams = CustomFieldParameter.fromMap(customFields)(data)
          // Tuple positions map in order onto the command's first sixteen parameters, so
          // reordering the form tuple means reordering these arguments too.
          Right(AddIssueCommand(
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
            customFieldParams
          ))
        }
      )
    } else {
      Left(result)
    }
  }
}

object AddIssueCommandForm {

  val parameterSet = Set(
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
    "attachmentId[]"
  )

  /**
   * Custom field names are open-ended, so they are covered by the customField_ prefix instead of
   * being listed in parameterSet.
   */
  val parameterVerifier: ParameterVerifier = new ParameterVerifier(
    parameterSet,
    prefixSet = Set("customField_")
  )

  /**
   * milestoneId binds with versionIdValue, so milestones arrive as VersionId just like versions.
   * summary must be non-empty. projectId, issueTypeId and priorityId have no optional wrapper,
   * unlike the Option fields.
   */
  val form: Form[(
    ProjectId,
    String,
    Option[IssueId],
    Option[String],
    Option[LocalDate],
    Option[LocalDate],
    Option[Float],
    Option[Float],
    IssueTypeId,
    List[CategoryId],
    List[VersionId],
    List[VersionId],
    Priority,
    Option[UserId],
    List[UserId],
    List[TemporaryAttachmentId]
  )] = Form(
    tuple(
      "projectId" -> projectIdValue,
      "summary" -> nonEmptyText(minLength = 1),
      "parentIssueId" -> optional(issueIdValue),
      "description" -> optional(text),
      "startDate" -> optional(localDate),
      "dueDate" -> optional(localDate),
      "estimatedHours" -> optional(of(floatFormat)),
      "actualHours" -> optional(of(floatFormat)),
      "issueTypeId" -> issueTypeIdValue,
      "categoryId" -> list(categoryIdValue),
      "versionId" -> list(versionIdValue),
      "milestoneId" -> list(versionIdValue),
      "priorityId" -> priorityValue,
      "assigneeId" -> optional(userIdValue),
      "notifiedUserId" -> list(userIdValue),
      "attachmentId" -> list(temporaryAttachmentIdValue)
    )
  )
}
