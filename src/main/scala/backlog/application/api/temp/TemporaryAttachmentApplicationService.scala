/*
 * Stores uploads as temporary files of the space, with no project, and later removes them once
 * they pass the configured lifetime. cleanup needs no user context, so it can run outside any
 * request.
 */
package backlog.application.api.temp

import javax.inject.{Inject, Singleton}

import backlog.application.api.ApplicationService
import backlog.domain.model.UserContext
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.file.{FileStore, StoredFile, StoredFileKind}
import backlog.domain.model.space.DateTimes
import backlog.support.IOContextProvider
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.Future

@Singleton
class TemporaryAttachmentApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    configuration: BacklogConfiguration,
    fileStore: FileStore) extends ApplicationService with LazyLogging {

  def add(filename: String, size: Long, content: Array[Byte])(implicit context: UserContext): Future[StoredFile] =
    // The file is stored with no project, under the Temporary kind, with the uploading user as its
    // owner.
    fileStore.store(context.space.id, None, StoredFileKind.Temporary, filename, content, Some(context.user))

  /** Removes the temporary attachments older than the settings keep them; attached ones are no longer temporary. */
  def cleanup(): Future[Unit] =
    // The cutoff is now minus the lifetime: with a lifetime of one hour at 12:00, files stored
    // before 11:00 are removed, and their count is logged.
    fileStore.removeTemporaryFilesBefore(DateTimes.now().minus(configuration.temporaryAttachmentLifetime)).map { removed =>
      logger.info(s"Removed ${removed.size} temporary attachments.")
    }
}
