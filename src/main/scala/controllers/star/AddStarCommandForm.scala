/*
 * Binds what a star is given to into an AddStarCommand: each id is optional, and the service
 * refuses any number of them but one.
 */
package controllers.star

import backlog.application.api.star.AddStarCommand
import backlog.domain.model.issue.{CommentId, IssueId}
import backlog.domain.model.pullrequest.{PullRequestCommentId, PullRequestId}
import backlog.domain.model.wiki.WikiId
import controllers.support.FormSupport
import play.api.data.Form
import play.api.data.Forms._

object AddStarCommandForm extends FormSupport[AddStarCommand] {

  override val parameterSet = Set("issueId", "commentId", "wikiId", "pullRequestId", "pullRequestCommentId")

  val form = Form(
    mapping(
      "issueId" -> optional(longNumber.transform[IssueId](IssueId, _.value)),
      "commentId" -> optional(longNumber.transform[CommentId](CommentId, _.value)),
      "wikiId" -> optional(longNumber.transform[WikiId](WikiId, _.value)),
      "pullRequestId" -> optional(longNumber.transform[PullRequestId](PullRequestId, _.value)),
      "pullRequestCommentId" -> optional(longNumber.transform[PullRequestCommentId](PullRequestCommentId, _.value))
    )(AddStarCommand.apply)(AddStarCommand.unapply)
  )
}
