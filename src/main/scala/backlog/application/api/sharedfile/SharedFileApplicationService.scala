/*
 * Lists and reads a project's shared files by joining what the storage holds at a path with the
 * ids that the repository keeps for each path. The two public reads that take a project id or key
 * first pass ProjectAccess.readable. sharedFilesOf and sharedFileOf instead take a project already
 * found. sharedFileOf turns an id into a path through the repository, then looks that path up in a
 * fresh storage listing, and both downloadFile and sharedFilesOf build on it.
 */
package backlog.application.api.sharedfile

import backlog.application.api.ApplicationService
import java.io.InputStream
import javax.inject.{Inject, Singleton}

import backlog.application.api.project.ProjectAccess
import backlog.domain.model.UserContext
import backlog.domain.model.project.{Project, ProjectResource}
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
      // A trailing slash is added so that dir + entry.name is a full path: "docs" becomes "docs/",
      // and an entry "a.txt" becomes "docs/a.txt".
      dir = if (path.endsWith("/")) path else path + "/"
      // The key (!directory, name) puts folders first because false sorts before true, then orders
      // by name. The page is cut after sorting, so its bounds run across folders and files
      // together, and only entries in the page reach the repository.
      entries = pagination.page(storage.list(project.projectKey, dir).sortBy(e => (!e.directory, e.name)))
      // Future.sequence keeps the order of the entries, and a failed id lookup fails the whole
      // listing.
      files <- Future.sequence(entries.map { entry =>
        sharedFileRepository.idOf(project.id, dir + entry.name).map { id =>
          SharedFile(id, project.id, dir, entry.name, entry.directory, if (entry.directory) None else Some(entry.size), entry.lastModified)
        }
      })
    } yield ProjectResource(project, files)

  def downloadFile(projectIdOrKey: String, id: SharedFileId)(implicit context: UserContext): Future[ProjectResource[(SharedFile, InputStream)]] =
    for {
      project <- access.readable(projectIdOrKey)
      // Folders never match here, because sharedFileOf only accepts non-directory entries, so a
      // folder's id fails as not found. The caller receives the opened InputStream and has to
      // close it.
      file <- sharedFileOf(project, id)
    } yield ProjectResource(project, (file, storage.open(project.projectKey, file.path)))

  /** The project's shared files of the ids, but those no longer in the store. */
  def sharedFilesOf(project: Project, ids: List[SharedFileId]): Future[List[SharedFile]] =
    // Only NoSuchElementException becomes None, and other failures still fail the result. For ids
    // 1, 2 and 3 where the file of 2 has gone, the files of 1 and 3 come back in that order.
    Future.traverse(ids)(id => sharedFileOf(project, id).map(Option(_)).recover { case _: NoSuchElementException => None }).map(_.flatten)

  /** The project's shared file (not folder) of the id, as the store holds it now. */
  def sharedFileOf(project: Project, id: SharedFileId): Future[SharedFile] =
    for {
      // The split is made after the last slash, so "docs/a.txt" gives ("docs/", "a.txt"), keeping
      // the slash on the folder as the listing uses it. A path with no slash gives ("", the whole
      // path).
      path <- sharedFileRepository.pathOf(project.id, id)
      (dir, name) = path.splitAt(path.lastIndexOf('/') + 1)
      entry = storage.list(project.projectKey, dir).find(e => e.name == name && !e.directory)
        .getOrElse(throw new NoSuchElementException(s"No such shared file. (${id.value})"))
    } yield SharedFile(id, project.id, dir, name, directory = false, Some(entry.size), entry.lastModified)
}
