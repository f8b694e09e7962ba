/*
 * Binds pull request list filters and paging into a PullRequestQuery, where each filter field is
 * repeated and may be empty.
 */
package controllers.pullrequest

import backlog.application.api.pullrequest.PullRequestQuery
import backlog.commons.play.data.BacklogForms
import controllers.support.FormSupport
import play.api.data.Form
import play.api.data.Forms._

object PullRequestQueryForm extends FormSupport[PullRequestQuery] {

  override val parameterSet = Set("statusId[]", "assigneeId[]", "issueId[]", "createdUserId[]", "offset", "count")

  val form = Form(
    mapping(
      "statusId"      -> list(BacklogForms.pullRequestStatusValue),
      "assigneeId"    -> list(BacklogForms.userIdValue),
      "issueId"       -> list(BacklogForms.issueIdValue),
      "createdUserId" -> list(BacklogForms.userIdValue),
      "offset"        -> optional(number),
      "count"         -> default(number(1, 100), 20)
    )(PullRequestQuery.apply)(PullRequestQuery.unapply)
  )
}
