package backlog.domain.model.sharedfile

import java.io.InputStream
import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.project.ProjectId
import backlog.support.{IOContext, InMemoryStore}

import scala.collection.JavaConverters._
import scala.concurrent.Future

case class SharedFileId(value: Long)

/**
 * A file or folder among a project's shared files.
 *
 * @param dir  the folder it lies in, from the project's root, ending with "/"
 * @param size the file's length; a folder has none
 */
case class SharedFile(id: SharedFileId, projectId: ProjectId, dir: String, name: String, directory: Boolean, size: Option[Long], updated: ZonedDateTime) {
  def path: String = dir + name
}

/** A file or folder as the store of shared files holds it. */
case class SharedFileEntry(name: String, directory: Boolean, size: Long, lastModified: ZonedDateTime)

/**
 * The store of the projects' shared files, a WebDAV server, by project key and path; it lies
 * outside this program.
 */
trait SharedFileStorage {
  def list(projectKey: String, dir: String): List[SharedFileEntry]

  def open(projectKey: String, path: String): InputStream
}

/**
 * The ids given to the shared files' paths, each path keeping its id.
 */
@Singleton
class SharedFileRepository {
  private val data = new InMemoryStore[(ProjectId, String), SharedFileId]

  def idOf(projectId: ProjectId, path: String)(implicit io: IOContext): Future[SharedFileId] =
    Future(data.synchronized(data.get(projectId -> path).getOrElse(data.put(projectId -> path, SharedFileId(data.nextId())))))(io.executor)

  def pathOf(projectId: ProjectId, id: SharedFileId)(implicit io: IOContext): Future[String] = Future {
    data.entries.asScala.collectFirst { case ((`projectId`, path), `id`) => path }
      .getOrElse(throw new NoSuchElementException(s"No such shared file. (${id.value})"))
  }(io.executor)
}
