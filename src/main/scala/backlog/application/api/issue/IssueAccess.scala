/*
 * Resolves an issue reference to its project and issue within the request's space, then requires
 * that the user may read that project. It loads every project and issue of the space and searches
 * them in memory on each call.
 */
package backlog.application.api.issue

import javax.inject.{Inject, Singleton}

import backlog.application.api.ApplicationService
import backlog.application.api.project.ProjectAccess
import backlog.domain.model.UserContext
import backlog.domain.model.issue.{Issue, IssueRepository}
import backlog.domain.model.project.{Project, ProjectRepository}
import backlog.support.IOContextProvider

import scala.concurrent.Future

/**
 * Finds an issue of the request's space by its id or its key (PROJECTKEY-n), for a user who may
 * see its project.
 */
@Singleton
class IssueAccess @Inject() (
    protected val ioContextProvider: IOContextProvider,
    projectAccess: ProjectAccess,
    projectRepository: ProjectRepository,
    issueRepository: IssueRepository) extends ApplicationService {

  /**
   * The first group is greedy, so "WEB-APP-12" splits into key "WEB-APP" and number 12; as an
   * extractor the pattern must match the whole string.
   */
  private val issueKey = """(.+)-(\d+)""".r

  def issueOf(issueIdOrKey: String)(implicit context: UserContext): Future[(Project, Issue)] =
    for {
      projects <- projectRepository.allProjects(context.space.id)
      issues <- issueRepository.issuesOfSpace(context.space.id)
      (project, issue) = (issueIdOrKey match {
        case issueKey(key, number) =>
          // A key whose project does not exist, or whose number that project lacks, gives no match
          // and fails below.
          projects.find(_.projectKey == key).flatMap(p => issues.find(i => i.projectId == p.id && i.keyId == number.toLong).map(p -> _))
        // Anything not shaped like a key is compared with the issue id in decimal, e.g. "345"; an
        // issue whose project is not found is treated as missing.
        case id => issues.find(_.id.value.toString == id).flatMap(i => projects.find(_.id == i.projectId).map(_ -> i))
      }).getOrElse(throw new NoSuchElementException(s"No such issue. ($issueIdOrKey)"))
      // Read access is checked on the project's id, so an issue in a project the user cannot read
      // fails here.
      _ <- projectAccess.readable(project.id.value.toString)
    } yield (project, issue)
}
