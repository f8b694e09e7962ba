/*
 * Serves space-wide reads (licence, lookup by key, logo, notification) and writes that only
 * administrators may make. Each administrator check runs inside a Future, so a refusal comes back
 * as a failed Future and the flatMapped step never runs. DiskUsageApplicationService sums the
 * sizes of the space's stored files by StoredFileKind, once over the whole space and once for each
 * project.
 */
package backlog.application.api.space

import backlog.application.api.ApplicationService
import java.io.InputStream
import javax.inject.{Inject, Singleton}

import backlog.application.api.Permissions
import backlog.domain.model.UserContext
import backlog.domain.model.file.{FileStore, StoredFileKind}
import backlog.domain.model.licence.{Licence, LicenceService, LicenceStatus}
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space._
import backlog.support.IOContextProvider

import scala.concurrent.Future

case class UpdateSpaceNotificationCommand(content: String)

/**
 * usage maps a kind's name to its total bytes.
 */
case class ProjectDiskUsage(projectId: ProjectId, usage: Map[String, Long])

/**
 * capacity comes from the request's configuration, and details has one entry for each project that
 * has files.
 */
case class SpaceDiskUsage(capacity: Long, usage: Map[String, Long], details: List[ProjectDiskUsage])

@Singleton
class SpaceApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    licenceService: LicenceService,
    spaceRepository: SpaceRepository,
    spaceNotificationRepository: SpaceNotificationRepository,
    imageStorage: ImageStorage) extends ApplicationService {

  def licenceStatusOfSpace(spaceId: SpaceId): Future[LicenceStatus] = licenceService.statusOf(spaceId)

  def getLicence(spaceId: SpaceId): Future[Licence] = licenceService.licenceOf(spaceId)

  def spaceOfKey(spaceKey: String): Future[Space] = spaceRepository.spaceOfKey(spaceKey)

  /** The space's logo: its name, its bytes and when it last changed. */
  def spaceLogo()(implicit context: UserContext): Future[(String, InputStream, Long)] = Future {
    // The name comes from the space key: for the key "ABC" it is "space-ABC.png".
    val name = s"space-${context.space.spaceKey}.png"
    // Without a stored image the placeholder is served. The stream and the last-modified time both
    // come from the same connection.
    val connection = imageStorage.imageOf(name).getOrElse(ImageStorage.placeholder).openConnection()
    (name, connection.getInputStream, connection.getLastModified)
  }

  def spaceNotification()(implicit context: UserContext): Future[SpaceNotification] =
    spaceNotificationRepository.notificationOfSpace(context.space.id)

  def updateSpaceNotification(command: UpdateSpaceNotificationCommand)(implicit context: UserContext): Future[SpaceNotification] =
    // requireAdministrator throws, and Future turns that throw into a failure, so a
    // non-administrator never reaches the store.
    Future(Permissions.requireAdministrator()).flatMap { _ =>
      // The notification is stamped with the time of each update.
      spaceNotificationRepository.store(SpaceNotification(context.space.id, command.content, DateTimes.now()))
    }
}

@Singleton
class DiskUsageApplicationService @Inject() (protected val ioContextProvider: IOContextProvider, fileStore: FileStore)
    extends ApplicationService {

  /** The bytes the space stores, by kind, in all and for each project. */
  def diskUsageOfSpace()(implicit context: UserContext): Future[SpaceDiskUsage] =
    // Same gate as for the notification: the file store is only read for administrators.
    Future(Permissions.requireAdministrator()).flatMap { _ =>
      fileStore.filesOfSpace(context.space.id)
    }.map { files =>
      def usage(files: List[backlog.domain.model.file.StoredFile]) =
        // Every kind in StoredFileKind.all gets a key, with 0 where it has no files. Files of 10
        // and 5 bytes of one kind and none of another give 15 and 0.
        StoredFileKind.all.map(kind => kind.name -> files.filter(_.kind == kind).map(_.size).sum).toMap
      // Files without a projectId count in the space's total but appear in no project's detail.
      val details = files.groupBy(_.projectId).collect { case (Some(projectId), projectFiles) => ProjectDiskUsage(projectId, usage(projectFiles)) }
      // Details are ordered by the numeric project id.
      SpaceDiskUsage(context.configuration.spaceCapacity, usage(files), details.toList.sortBy(_.projectId.value))
    }
}
