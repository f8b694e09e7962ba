/*
 * Holds what each request carries into the application services: who asks, in which space,
 * language and licence. It also builds request ids, declares the message lookup for a language,
 * and builds the API addresses that responses point at.
 */
package backlog.domain.model

import java.util.UUID

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.git.GitRepository
import backlog.domain.model.issue.{Comment, Issue}
import backlog.domain.model.licence.Licence
import backlog.domain.model.project.Project
import backlog.domain.model.pullrequest.PullRequest
import backlog.domain.model.space.{Language, Space, SpaceId, User, UserSetting}
import backlog.domain.model.wiki.Wiki

/**
 * Who makes the request, in which space, under which licence and language: what every application
 * service takes implicitly.
 */
trait UserContext {
  def requestId: String
  def language: Language
  def baseUrl: String
  def messages: AbstractBacklogMessages
  def configuration: BacklogConfiguration
  def space: Space
  def licence: Licence
  def user: User
}

/**
 * Satisfies the space and user members of the trait through loginSpace and loginUser; the
 * remaining fields are extra request data.
 */
case class DefaultUserContext(
    requestId: String,
    userAgent: Option[String],
    language: Language,
    requestParams: Map[String, Seq[String]],
    headers: Map[String, Seq[String]],
    baseUrl: String,
    messages: AbstractBacklogMessages,
    configuration: BacklogConfiguration,
    loginSpace: Space,
    licence: Licence,
    loginSpaceOwner: User,
    loginUser: User,
    loginUserSetting: UserSetting,
    loginUserIsProjectLeader: Boolean) extends UserContext {

  def space: Space = loginSpace

  def user: User = loginUser
}

object RequestContext {
  /** A request id that names the space and the user, and is unique for each request. */
  def buildRequestId(spaceId: SpaceId, user: Option[User]): String =
    // Space 3 with user 42 gives "3-42-<uuid>"; with no user the middle part is "-", giving
    // "3---<uuid>"; the random UUID makes each id unique.
    s"${spaceId.value}-${user.map(_.id.value.toString).getOrElse("-")}-${UUID.randomUUID()}"
}

/**
 * The messages of the request's language.
 */
abstract class AbstractBacklogMessages {
  def apply(key: String): String

  def apply(key: String, args: Any*): String

  def isDefinedAt(key: String): Boolean

  def dateFormat(): String

  def dateTimeFormat(): String
}

/**
 * Addresses of the resources that responses point at.
 */
object BacklogUrl {
  def userUrl(baseUrl: String, user: User): String = s"$baseUrl/api/v2/users/${user.id.value}"

  /**
   * Issues are addressed by the key that issue.key builds from the project, not by their numeric
   * id.
   */
  def issueUrl(baseUrl: String, project: Project, issue: Issue): String = s"$baseUrl/api/v2/issues/${issue.key(project)}"

  def commentUrl(baseUrl: String, project: Project, issue: Issue, comment: Comment): String =
    // The comment's address extends the issue's address, giving
    // "<base>/api/v2/issues/<key>/comments/<id>".
    s"${issueUrl(baseUrl, project, issue)}/comments/${comment.id.value}"

  def wikiUrl(baseUrl: String, wiki: Wiki): String = s"$baseUrl/api/v2/wikis/${wiki.id.value}"

  def pullRequestUrl(baseUrl: String, project: Project, repository: GitRepository, pullRequest: PullRequest): String =
    // Pull requests are addressed by project key, repository name and pull request number, with no
    // global id.
    s"$baseUrl/api/v2/projects/${project.projectKey}/git/repositories/${repository.name}/pullRequests/${pullRequest.number}"
}
