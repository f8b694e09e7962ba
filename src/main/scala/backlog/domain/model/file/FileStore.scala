package backlog.domain.model.file

import java.time.ZonedDateTime
import javax.inject.{Inject, Singleton}

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.error.StorageLimitException
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.{DateTimes, SpaceId, User}
import backlog.support.{IOContext, InMemoryStore}

import scala.concurrent.Future

/** What a stored file is attached to. */
sealed abstract class StoredFileKind(val name: String)

object StoredFileKind {
  case object Issue extends StoredFileKind("issue")
  case object Wiki extends StoredFileKind("wiki")
  case object PullRequest extends StoredFileKind("pullRequest")
  case object Temporary extends StoredFileKind("temporary")

  val all = List(Issue, Wiki, PullRequest, Temporary)
}

case class StoredFileId(value: Long)

/**
 * @param owner the id of the issue, page or pull request that the file is attached to; a
 *              temporary attachment has none
 */
case class StoredFile(
  id: StoredFileId,
  spaceId: SpaceId,
  projectId: Option[ProjectId],
  kind: StoredFileKind,
  owner: Option[Long],
  name: String,
  bytes: Array[Byte],
  createdUser: Option[User],
  created: ZonedDateTime) {

  def size: Long = bytes.length.toLong

  /** When the file last changed, in milliseconds. */
  def updated: Long = created.toInstant.toEpochMilli
}

/**
 * The one store of every stored byte, knowing each file's space and project, so that disk usage is
 * summed from it.
 */
@Singleton
class FileStore @Inject() (configuration: BacklogConfiguration) {
  private val data = new InMemoryStore[StoredFileId, StoredFile]

  /** Stores the bytes, unless they would take the space past its capacity. */
  def store(spaceId: SpaceId, projectId: Option[ProjectId], kind: StoredFileKind, name: String, bytes: Array[Byte], createdUser: Option[User] = None)(
      implicit io: IOContext): Future[StoredFile] =
    Future {
      if (usedBytes(spaceId) + bytes.length > configuration.spaceCapacity)
        throw new StorageLimitException(s"The space has no room for $name.")
      val id = StoredFileId(data.nextId())
      data.put(id, StoredFile(id, spaceId, projectId, kind, None, name, bytes, createdUser, DateTimes.now()))
    }(io.executor)

  /** Attaches the space's temporary attachments to the owner, a resource of the kind in the project. */
  def attach(spaceId: SpaceId, ids: List[StoredFileId], projectId: ProjectId, kind: StoredFileKind, owner: Long)(implicit io: IOContext): Future[List[StoredFile]] =
    Future {
      val files = ids.map(id => data.get(id).filter(f => f.spaceId == spaceId && f.kind == StoredFileKind.Temporary)
        .getOrElse(throw new IllegalArgumentException(s"No such temporary attachment. (${id.value})")))
      files.map(file => data.put(file.id, file.copy(projectId = Some(projectId), kind = kind, owner = Some(owner))))
    }(io.executor)

  def filesOf(kind: StoredFileKind, owner: Long)(implicit io: IOContext): Future[List[StoredFile]] =
    Future(data.values.filter(f => f.kind == kind && f.owner.contains(owner)).sortBy(_.id.value))(io.executor)

  def fileOf(kind: StoredFileKind, owner: Long, id: StoredFileId)(implicit io: IOContext): Future[StoredFile] = Future {
    data.get(id).filter(f => f.kind == kind && f.owner.contains(owner)).getOrElse(throw new NoSuchElementException(s"No such attachment. (${id.value})"))
  }(io.executor)

  def remove(id: StoredFileId)(implicit io: IOContext): Future[Unit] = Future(data.remove(id))(io.executor).map(_ => ())(io.executor)

  /** Removes the temporary attachments stored before the time: those never attached to anything. */
  def removeTemporaryFilesBefore(time: ZonedDateTime)(implicit io: IOContext): Future[List[StoredFile]] =
    Future(data.values.filter(f => f.kind == StoredFileKind.Temporary && f.created.isBefore(time)).flatMap(f => data.remove(f.id)))(io.executor)

  def filesOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[List[StoredFile]] =
    Future(data.values.filter(_.spaceId == spaceId))(io.executor)

  private def usedBytes(spaceId: SpaceId): Long = data.values.filter(_.spaceId == spaceId).map(_.size).sum
}
