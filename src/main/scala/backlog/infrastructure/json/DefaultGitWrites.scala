/*
 * Writes a Git repository record as JSON. Wrapped ids become plain values, and pushedAt is
 * ISO-8601 text, or null when absent.
 */
package backlog.infrastructure.json

import backlog.domain.model.UserContext
import backlog.domain.model.git.GitRepository
import backlog.infrastructure.json.JsonConverter.date
import play.api.libs.json._

object DefaultGitWrites {

  implicit object GitRepositoryWrites extends WritesWithContext[GitRepository] {
    def writes(o: GitRepository)(implicit context: UserContext): JsValue = Json.obj(
      "id" -> o.id.value,
      "projectId" -> o.projectId.value,
      "name" -> o.name,
      "description" -> o.description,
      "pushedAt" -> o.pushedAt.map(date))
  }
}
