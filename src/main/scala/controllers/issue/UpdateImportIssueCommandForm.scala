/*
 * Turns an HTTP request into an UpdateImportIssueCommand. The request is bound to a 20-field tuple
 * form, and its keys are checked against an allowed set of names. Only when that check passes are
 * the bound values unpacked. Custom field values are parsed on their own from the request data and
 * placed between the 18th and 19th tuple values in the command.
 */
package controllers.issue

import backlog.application.api.issue.UpdateImportIssueCommand
import backlog.commons.play.data.BacklogForms
import backlog.domain.model.customfield.CustomFieldParameter
import backlog.domain.model.customfield.definition.CustomField
import controllers.support.ParameterVerifier
import play.api.data.Forms._
import play.api.data.Form
import play.api.data.format.Formats._
import play.api.mvc.{ AnyContent, Request }

/**
 * The given custom field definitions decide which custom field values are read from the request.
 */
case class UpdateImportIssueCommandForm(customFields: List[CustomField]) {

  import UpdateImportIssueCommandForm._

  def fromRequest(
      request: Request[_]
  ): Either[Seq[play.api.data.FormError], UpdateImportIssueCommand] = {
    val f      = form.bindFromRequest()(request)
    // The check uses the keys of the bound data. Any result it returns is sent back as the error
    // list, even if field validation would also fail.
    val result = parameterVerifier.verify(f.data.keySet)
    if (result.isEmpty) {
      f.fold(
        error => Left(error.errors),
        value => {
          // custom fields are read from both the form body and the query string
          val data = request.body match {
            case body: AnyContent if body.asFormUrlEncoded.isDefined =>
              // Map ++ lets the right side win, so if the body and the query string both carry the
              // same key, the query string's values are used.
              body.asFormUrlEncoded.get ++ request.queryString
            case _ =>
              request.queryString
          }
          val customFieldParams                                    = CustomFieldParameter.fromMap(customFields, data)
          // The argument order must match the command's constructor: customFieldParams sits after
          // value._18 (comment) and before value._19 (updatedUserId).
          Right(
            UpdateImportIssueCommand(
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
              customFieldParams,
              value._19,
              value._20
            )
          )
        }
      )
    } else {
      Left(result)
    }
  }

}

object UpdateImportIssueCommandForm {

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
    "comment",
    "createdUserId",
    "created",
    "updatedUserId",
    "updated"
  )
  /**
   * The allowed names are parameterSet together with "customField_", so requests carrying custom
   * field keys are not rejected as unknown.
   */
  val parameterVerifier = ParameterVerifier(parameterSet, Set("customField_"))

  import BacklogForms._

  /**
   * The tuple order fixes value._1 to value._20 in fromRequest, so adding or moving a field means
   * changing the unpacking there too.
   */
  val form = Form(
    tuple(
      "summary"        -> optional(text(minLength = 1)),
      "parentIssueId"  -> patch(optional(issueIdValue)),
      "description"    -> patch(optional(text)),
      "statusId"       -> optional(statusValue),
      "resolutionId"   -> patch(optional(resolutionValue)),
      "startDate"      -> patch(optional(localDate)),
      "dueDate"        -> patch(optional(localDate)),
      "estimatedHours" -> patch(optional(of[Float])),
      "actualHours"    -> patch(optional(of[Float])),
      "issueTypeId"    -> optional(issueTypeIdValue),
      "categoryId"     -> patchList(list(categoryIdValue)),
      "versionId"      -> patchList(list(versionIdValue)),
      "milestoneId"    -> patchList(list(versionIdValue)),
      "priorityId"     -> optional(priorityValue),
      "assigneeId"     -> patch(optional(userIdValue)),
      "notifiedUserId" -> list(userIdValue),
      "attachmentId"   -> list(temporaryAttachmentIdValue),
      "comment"        -> optional(text),
      "updatedUserId"  -> optional(userIdValue),
      "updated"        -> optional(zonedDateTime)
    )
  )

}
