/*
 * Turns an issue search request into either a FindIssueQuery or a list of form errors. Three
 * independent Play forms bind the same request, and the parameter names are checked against an
 * allowed set before any binding errors are reported. Only when all three forms bind cleanly are
 * their tuples merged into one query, with defaults applied. Custom field queries are added from
 * the raw request data.
 */
package controllers.issue

import backlog.commons.play.data.BacklogForms._
import backlog.domain.model.customfield.CustomFieldQuery
import backlog.domain.model.customfield.definition.CustomField
import backlog.domain.model.issue._
import backlog.support.Order
import controllers.support.ParameterVerifier
import play.api.data.Form
import play.api.data.FormError
import play.api.data.Forms._
import play.api.mvc.Request

case class FindIssueQueryForm(customFields: List[CustomField]) {

  /**
   * Unknown parameter names take precedence: if verification fails, the forms' binding errors are
   * not returned, even when there are some.
   */
  def fromRequest(request: Request[_]): Either[Seq[FormError], FindIssueQuery] = {

    val baseParams = FindIssueQueryForm.baseParameters.bindFromRequest()(request)
    val dateParams = FindIssueQueryForm.dateParameters.bindFromRequest()(request)
    val idParams = FindIssueQueryForm.idParameters.bindFromRequest()(request)

    // Each form's data holds the whole request, so this key set also covers the date and id
    // parameters.
    FindIssueQueryForm.parameterVerifier.verify(baseParams.data.keySet) match {
      case errors if errors.nonEmpty => Left(errors)

      case _ if baseParams.hasErrors || dateParams.hasErrors || idParams.hasErrors =>
        // Errors from all three forms are combined, so the caller sees every failing field at
        // once.
        Left(baseParams.errors.union(dateParams.errors).union(idParams.errors))

      case _ =>
        val b = baseParams.get
        val d = dateParams.get
        val i = idParams.get

        // Custom fields belong to no mapping; they are read from the raw data using the field
        // definitions this form was built with.
        val customFieldQueries = CustomFieldQuery.fromMap(customFields, baseParams.data)
        Right {
          FindIssueQuery(
            projectId = b._1,
            issueType = b._2,
            category = b._3,
            versionId = b._4,
            milestoneId = b._5,
            statusId = b._6,
            priorityId = b._7,
            assigneeId = b._8,
            createdUserId = b._9,
            resolutionId = b._10,
            createdSince = d._1,
            createdUntil = d._2,
            updatedSince = d._3,
            updatedUntil = d._4,
            startDateSince = d._5,
            startDateUntil = d._6,
            dueDateSince = d._7,
            dueDateUntil = d._8,
            parentChild = ParentChildIssueCondition(b._11),
            customField = customFieldQueries,
            attachment = b._12,
            sharedFile = b._13,
            sort = b._14.map(IssueSort.apply).getOrElse(IssueSort.SortId),
            order = Order(b._15),
            keyword = b._16,
            id = i._1,
            parentIssueId = i._2,
            offset = b._17,
            count = b._18
          )
        }
    }
  }

}

object FindIssueQueryForm {

  /**
   * Besides the exact names, the verifier is given the customField_ prefix, since custom field
   * keys are not fixed names.
   */
  val parameterVerifier = new ParameterVerifier(Set(
    "projectId[]",
    "issueTypeId[]",
    "categoryId[]",
    "versionId[]",
    "milestoneId[]",
    "statusId[]",
    "priorityId[]",
    "assigneeId[]",
    "createdUserId[]",
    "resolutionId[]",
    "parentChild",
    "attachment",
    "sharedFile",
    "sort",
    "order",
    "keyword",
    "offset",
    "count",
    "createdSince",
    "createdUntil",
    "updatedSince",
    "updatedUntil",
    "startDateSince",
    "startDateUntil",
    "dueDateSince",
    "dueDateUntil",
    "id[]",
    "parentIssueId[]"
  ),
    Set("customField_")
  )

  /**
   * Play's tuple mapping takes at most 18 fields and this one uses all 18, so dates and ids bind
   * in separate forms. Count defaults to 20 and must lie between 1 and 100, so count=0 or
   * count=101 yields a form error.
   */
  val baseParameters = Form(
    tuple(
      "projectId" -> list(projectIdValue),
      "issueTypeId" -> list(issueTypeCondition),
      "categoryId" -> list(categoryCondition),
      "versionId" -> list(versionCondition),
      "milestoneId" -> list(versionCondition),
      "statusId" -> list(statusCondition),
      "priorityId" -> list(priorityCondition),
      "assigneeId" -> list(userCondition),
      "createdUserId" -> list(userCondition),
      "resolutionId" -> list(resolutionCondition),
      "parentChild" -> default(number, 0),
      "attachment" -> optional(boolean),
      "sharedFile" -> optional(boolean),
      "sort" -> optional(text),
      "order" -> default(text, "desc"),
      "keyword" -> optional(text),
      "offset" -> optional(number),
      "count" -> default(number(min = 1, max = 100), 20)
    )
  )

  /**
   * Every date is optional, but an unparseable value becomes an error for that key rather than
   * None.
   */
  val dateParameters = Form(
    tuple(
      "createdSince" -> optional(localDate),
      "createdUntil" -> optional(localDate),
      "updatedSince" -> optional(localDate),
      "updatedUntil" -> optional(localDate),
      "startDateSince" -> optional(localDate),
      "startDateUntil" -> optional(localDate),
      "dueDateSince" -> optional(localDate),
      "dueDateUntil" -> optional(localDate)
    )
  )

  /**
   * Both lists are empty when no id[] or parentIssueId[] values are sent.
   */
  val idParameters = Form(
    tuple(
      "id" -> list(issueIdValue),
      "parentIssueId" -> list(issueIdValue)
    )
  )

}
