package backlog.application.api.sharedfile

import backlog.application.api.ApplicationService
import java.io.InputStream
import javax.inject.{Inject, Singleton}

import backlog.application.api.project.ProjectAccess
import backlog.domain.model.UserContext
import backlog.domain.model.project.ProjectResource
import backlog.domain.model.sharedfile._
import backlog.support.{IOContextProvider, OffsetPagination}

import scala.concurrent.Future

@Singleton
class SharedFileApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    access: ProjectAccess,
    storage: SharedFileStorage,
    sharedFileRepository: SharedFileRepository) extends ApplicationService {

  /** The folders, then the files, in the folder at the path, by name, a page of them. */
  def allSharedFilesOfProject(projectIdOrKey: String, path: String, pagination: OffsetPagination)(implicit context: UserContext): Future[ProjectResource[List[SharedFile]]] =
    for {
      project <- access.readable(projectIdOrKey)
      dir = if (path.endsWith("/")) path else path + "/"
      entries = pagination.page(storage.list(project.projectKey, dir).sortBy(e => (!e.directory, e.name)))
      files <- Future.sequence(entries.map { entry =>
        sharedFileRepository.idOf(project.id, dir + entry.name).map { id =>
          SharedFile(id, project.id, dir, entry.name, entry.directory, if (entry.directory) None else Some(entry.size), entry.lastModified)
        }
      })
    } yield ProjectResource(project, files)

  def downloadFile(projectIdOrKey: String, id: SharedFileId)(implicit context: UserContext): Future[ProjectResource[(SharedFile, InputStream)]] =
    for {
      project <- access.readable(projectIdOrKey)
      path <- sharedFileRepository.pathOf(project.id, id)
      (dir, name) = path.splitAt(path.lastIndexOf('/') + 1)
      entry = storage.list(project.projectKey, dir).find(e => e.name == name && !e.directory)
        .getOrElse(throw new NoSuchElementException(s"No such shared file. (${id.value})"))
    } yield ProjectResource(project, (SharedFile(id, project.id, dir, name, directory = false, Some(entry.size), entry.lastModified),
      storage.open(project.projectKey, path)))
}
