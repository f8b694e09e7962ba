package backlog.domain.model.file

import java.time.ZonedDateTime
import javax.inject.{Inject, Singleton}

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.error.StorageLimitException
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.{DateTimes, SpaceId}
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

case class StoredFile(
  id: StoredFileId,
  spaceId: SpaceId,
  projectId: Option[ProjectId],
  kind: StoredFileKind,
  name: String,
  bytes: Array[Byte],
  created: ZonedDateTime) {

  def size: Long = bytes.length.toLong
}

/**
 * The one store of every stored byte, knowing each file's space and project, so that disk usage is
 * summed from it.
 */
@Singleton
class FileStore @Inject() (configuration: BacklogConfiguration) {
  private val data = new InMemoryStore[StoredFileId, StoredFile]

  /** Stores the bytes, unless they would take the space past its capacity. */
  def store(spaceId: SpaceId, projectId: Option[ProjectId], kind: StoredFileKind, name: String, bytes: Array[Byte])(implicit io: IOContext): Future[StoredFile] =
    Future {
      if (usedBytes(spaceId) + bytes.length > configuration.spaceCapacity)
        throw new StorageLimitException(s"The space has no room for $name.")
      val id = StoredFileId(data.nextId())
      data.put(id, StoredFile(id, spaceId, projectId, kind, name, bytes, DateTimes.now()))
    }(io.executor)

  def filesOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[List[StoredFile]] =
    Future(data.values.filter(_.spaceId == spaceId))(io.executor)

  private def usedBytes(spaceId: SpaceId): Long = data.values.filter(_.spaceId == spaceId).map(_.size).sum
}
