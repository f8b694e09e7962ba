/*
 * Serves a project's wiki pages to users who may read that project: listing, counting, tags,
 * viewing, adding, importing, editing and deleting pages, and also page history, attachments and
 * shared-file links. Every call first resolves the project through projectAccess.readable, either
 * directly or through wikiOf, so a reader without access fails before any store is touched. Pages
 * are answered as payloads built by payloadOf, which joins a page with its stored attachments and
 * its shared files. Adding, editing and deleting go through changed, which records an activity,
 * mails members when asked and queues the page for IndexingPageJob.
 */
package backlog.application.api.wiki

import java.time.ZonedDateTime
import javax.inject.{Inject, Singleton}

import backlog.application.api.ApplicationService
import backlog.application.api.activity.ActivityApplicationService
import backlog.application.api.project.{ProjectAccess, ProjectApplicationService}
import backlog.application.api.sharedfile.SharedFileApplicationService
import backlog.application.api.space.UserApplicationService
import backlog.application.job.IndexingPageJob
import backlog.domain.model.{BacklogUrl, UserContext}
import backlog.domain.model.activity.ActivityType
import backlog.domain.model.file.{FileStore, StoredFile, StoredFileKind}
import backlog.domain.model.notification.MailService
import backlog.domain.model.project.{Project, ProjectId, ProjectResource}
import backlog.domain.model.sharedfile.{SharedFile, SharedFileId}
import backlog.domain.model.space.{DateTimes, User, UserId}
import backlog.domain.model.temp.TemporaryAttachmentId
import backlog.domain.model.wiki._
import backlog.infrastructure.json.DefaultWikiWrites.WikiPayloadWrites
import backlog.support.{IOContextProvider, OffsetPagination, PaginationQuery}

import scala.concurrent.Future

case class AddWikiCommand(projectId: ProjectId, name: String, content: String, mailNotify: Boolean)

/** A page brought from elsewhere, with who made and changed it and when. */
case class ImportWikiPageCommand(projectId: ProjectId, name: String, content: String, mailNotify: Boolean, createdUserId: Option[UserId],
  created: Option[ZonedDateTime], updatedUserId: Option[UserId], updated: Option[ZonedDateTime])

/** What a page's update changes: None leaves it as it is. */
case class UpdateWikiCommand(name: Option[String], content: Option[String], mailNotify: Boolean)

case class DeleteWikiCommand(mailNotify: Boolean)

/**
 * addWikiAttachment passes each id's fileId to the file store.
 */
case class AddWikiAttachmentCommand(attachmentId: List[TemporaryAttachmentId])

/** A page as answered: with its attachments and its shared files. */
case class WikiPayload(wiki: Wiki, attachments: List[StoredFile], sharedFiles: List[SharedFile])

/**
 * The pages of the projects' wikis, for the members of their projects: their versions, attachments
 * and shared files. Each change is recorded as an activity, mailed to the project's members when
 * asked, and queued for the page index.
 */
@Singleton
class WikiApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    projectAccess: ProjectAccess,
    wikiRepository: WikiRepository,
    historyRepository: WikiHistoryRepository,
    recentlyViewedWikiRepository: RecentlyViewedWikiRepository,
    userApplicationService: UserApplicationService,
    projectApplicationService: ProjectApplicationService,
    sharedFileApplicationService: SharedFileApplicationService,
    fileStore: FileStore,
    indexingPageJob: IndexingPageJob,
    mailService: MailService,
    activities: ActivityApplicationService) extends ApplicationService {

  /**
   * Future.traverse builds the payloads concurrently but keeps the order that wikisOf gives.
   */
  def allWikisOfProject(projectIdOrKey: String)(implicit context: UserContext): Future[ProjectResource[List[WikiPayload]]] =
    for {
      project <- projectAccess.readable(projectIdOrKey)
      wikis <- wikisOf(project)
      payloads <- Future.traverse(wikis)(payloadOf(project, _))
    } yield ProjectResource(project, payloads)

  /**
   * All pages of the space are loaded, and only those of the project are counted.
   */
  def count(projectIdOrKey: String)(implicit context: UserContext): Future[ProjectResource[Int]] =
    for {
      project <- projectAccess.readable(projectIdOrKey)
      wikis <- wikisOf(project)
    } yield ProjectResource(project, wikis.size)

  /** The tags of the project's pages, by name. */
  def allTagOfProject(projectIdOrKey: String)(implicit context: UserContext): Future[ProjectResource[List[String]]] =
    // Tags are merged across pages, duplicates dropped and the rest sorted; pages tagged [b, a]
    // and [a] give [a, b].
    for {
      project <- projectAccess.readable(projectIdOrKey)
      wikis <- wikisOf(project)
    } yield ProjectResource(project, wikis.flatMap(_.tags).distinct.sorted)

  /** The page, counted as viewed by the user. */
  def wikiOfId(id: WikiId)(implicit context: UserContext): Future[ProjectResource[WikiPayload]] =
    for {
      (project, wiki) <- wikiOf(id)
      // The view is stored before the payload is built, so a failure to store it fails the whole
      // read.
      _ <- recentlyViewedWikiRepository.store(RecentlyViewedWiki(context.user.id, wiki.id, DateTimes.now()))
      payload <- payloadOf(project, wiki)
    } yield ProjectResource(project, payload)

  def addWiki(command: AddWikiCommand)(implicit context: UserContext): Future[ProjectResource[WikiPayload]] =
    // The four Nones make importWiki use the caller as both creator and last editor, and now as
    // both times.
    importWiki(ImportWikiPageCommand(command.projectId, command.name, command.content, command.mailNotify, None, None, None, None))

  /** Adds the page as made and changed by the users and at the times given, or by the user now where none is. */
  def importWiki(command: ImportWikiPageCommand)(implicit context: UserContext): Future[ProjectResource[WikiPayload]] =
    for {
      // The project is resolved by its numeric id as text, because readable takes an id or a key.
      project <- projectAccess.readable(command.projectId.value.toString)
      // With no id to exclude, any page already holding the name refuses the import, and nothing
      // is stored.
      _ <- checkName(project, command.name, None)
      // An unknown creator id fails with IllegalArgumentException through userOf.
      createdUser <- command.createdUserId.fold(Future.successful(context.user))(userOf)
      // A missing editor defaults to the creator, not to the caller.
      updatedUser <- command.updatedUserId.fold(Future.successful(createdUser))(userOf)
      // A missing update time defaults to the creation time: created 10:00 with no update time
      // gives updated 10:00.
      created = command.created.getOrElse(DateTimes.now())
      wiki <- wikiRepository.store(Wiki(wikiRepository.nextId(), context.space.id, project.id, command.name, command.content, Nil, createdUser,
        created, updatedUser, command.updated.getOrElse(created)))
      payload <- payloadOf(project, wiki)
      // The activity and the mail use the payload of the page as stored.
      resource <- changed(project, payload, ActivityType.WikiCreated, command.mailNotify)
    } yield resource

  /** Changes the page, keeping it as it was in its history. */
  def updateWiki(id: WikiId, command: UpdateWikiCommand)(implicit context: UserContext): Future[ProjectResource[WikiPayload]] =
    for {
      (project, wiki) <- wikiOf(id)
      // The name is checked only when a new one is sent, and the page's own id is excluded, so
      // resending the current name passes.
      _ <- Future.traverse(command.name.toList)(checkName(project, _, Some(wiki.id)))
      // The page as it was before this change goes into history, so history holds each earlier
      // version.
      _ <- historyRepository.add(wiki)
      // Fields sent as None keep their values, but the editor and the update time always become
      // the caller and now.
      changedWiki <- wikiRepository.store(wiki.copy(name = command.name.getOrElse(wiki.name), content = command.content.getOrElse(wiki.content),
        updatedUser = context.user, updated = DateTimes.now()))
      payload <- payloadOf(project, changedWiki)
      resource <- changed(project, payload, ActivityType.WikiUpdated, command.mailNotify)
    } yield resource

  def deleteWiki(id: WikiId, command: DeleteWikiCommand)(implicit context: UserContext): Future[ProjectResource[WikiPayload]] =
    for {
      (project, wiki) <- wikiOf(id)
      // The payload is built before the removal, so the activity still describes the page and its
      // attachments.
      payload <- payloadOf(project, wiki)
      _ <- wikiRepository.remove(wiki.id)
      // Each attachment file of the page is removed after the page itself.
      _ <- Future.traverse(payload.attachments)(file => fileStore.remove(file.id))
      resource <- changed(project, payload, ActivityType.WikiDeleted, command.mailNotify)
    } yield resource

  /** The versions of the page before its last change. */
  def allHistoriesOfWiki(id: WikiId)(implicit pagination: PaginationQuery, context: UserContext): Future[ProjectResource[List[WikiHistory]]] =
    for {
      (project, wiki) <- wikiOf(id)
      // Histories are paged with each version number as the key.
      histories <- historyRepository.historiesOf(wiki.id)
    } yield ProjectResource(project, pagination.page(histories)(_.version.toLong))

  /** The pages that the user viewed, newest first. */
  def recentlyViewedWikis(userId: UserId)(implicit pagination: OffsetPagination, context: UserContext): Future[List[(WikiPayload, RecentlyViewedWiki)]] =
    for {
      views <- recentlyViewedWikiRepository.viewsOf(userId)
      projects <- projectAccess.memberProjects(all = true)
      wikis <- wikiRepository.wikisOfSpace(context.space.id)
      // Views keep the order that viewsOf gives; a view is dropped when its page is gone from the
      // space or its project is not among the member projects.
      viewed = views.flatMap(view => wikis.find(_.id == view.wikiId).flatMap(w => projects.find(_.id == w.projectId).map((_, w, view))))
      // Paging applies after that filter, so each page of results holds only views the user may
      // still see.
      payloads <- Future.traverse(pagination.page(viewed)) { case (project, wiki, view) => payloadOf(project, wiki).map(_ -> view) }
    } yield payloads

  def allAttachmentsOfWiki(id: WikiId)(implicit context: UserContext): Future[ProjectResource[List[StoredFile]]] =
    for {
      (project, wiki) <- wikiOf(id)
      files <- fileStore.filesOf(StoredFileKind.Wiki, wiki.id.value)
    } yield ProjectResource(project, files)

  /** Attaches the temporary attachments to the page and answers them. */
  def addWikiAttachment(id: WikiId, command: AddWikiAttachmentCommand)(implicit context: UserContext): Future[ProjectResource[List[StoredFile]]] =
    for {
      (project, wiki) <- wikiOf(id)
      // The files are attached in the page's project under the Wiki kind, keyed by the page id.
      files <- fileStore.attach(context.space.id, command.attachmentId.map(_.fileId), project.id, StoredFileKind.Wiki, wiki.id.value)
    } yield ProjectResource(project, files)

  def attachmentsOfId(id: WikiId, attachmentId: WikiAttachmentId)(implicit context: UserContext): Future[ProjectResource[StoredFile]] =
    for {
      (project, wiki) <- wikiOf(id)
      file <- fileStore.fileOf(StoredFileKind.Wiki, wiki.id.value, attachmentId.fileId)
    } yield ProjectResource(project, file)

  def downloadAttachment(id: WikiId, attachmentId: WikiAttachmentId)(implicit context: UserContext): Future[ProjectResource[(StoredFile, Array[Byte])]] =
    // The answer keeps the project and replaces the file with the pair of the file and its bytes.
    attachmentsOfId(id, attachmentId).map(resource => resource.copy(data = (resource.data, resource.data.bytes)))

  def deleteWikiAttachment(id: WikiId, attachmentId: WikiAttachmentId)(implicit context: UserContext): Future[ProjectResource[StoredFile]] =
    for {
      // The lookup checks access and that the file belongs to this page before anything is
      // removed.
      resource <- attachmentsOfId(id, attachmentId)
      _ <- fileStore.remove(resource.data.id)
    } yield resource

  def allSharedFilesOfWiki(id: WikiId)(implicit context: UserContext): Future[ProjectResource[List[SharedFile]]] =
    for {
      (project, wiki) <- wikiOf(id)
      files <- sharedFileApplicationService.sharedFilesOf(project, wiki.sharedFiles)
    } yield ProjectResource(project, files)

  /** Links the shared files to the page and answers them. */
  def linkSharedFile(id: WikiId, command: LinkSharedFileCommand)(implicit context: UserContext): Future[ProjectResource[List[SharedFile]]] =
    for {
      (project, wiki) <- wikiOf(id)
      // Any failing lookup stops the call before the link is stored.
      files <- Future.traverse(command.fileId.distinct)(sharedFileApplicationService.sharedFileOf(project, _))
      // Appending and then dropping duplicates keeps the existing order and adds only new ids: [1,
      // 2] plus [2, 3] gives [1, 2, 3].
      _ <- wikiRepository.store(wiki.copy(sharedFiles = (wiki.sharedFiles ++ command.fileId).distinct))
    } yield ProjectResource(project, files)

  def unlinkSharedFile(id: WikiId, fileId: SharedFileId)(implicit context: UserContext): Future[ProjectResource[SharedFile]] =
    for {
      (project, wiki) <- wikiOf(id)
      // Throwing here fails the future with NoSuchElementException before the file is looked up or
      // the page stored.
      _ = if (!wiki.sharedFiles.contains(fileId)) throw new NoSuchElementException(s"No such shared file of the wiki. (${fileId.value})")
      file <- sharedFileApplicationService.sharedFileOf(project, fileId)
      _ <- wikiRepository.store(wiki.copy(sharedFiles = wiki.sharedFiles.filterNot(_ == fileId)))
    } yield ProjectResource(project, file)

  /** Records the change of the page, mails it to the project's members when asked, and queues the page for indexing. */
  private def changed(project: Project, payload: WikiPayload, activityType: ActivityType, mailNotify: Boolean)(implicit context: UserContext) =
    for {
      // The payload is recorded as JSON through WikiPayloadWrites.
      _ <- activities.record(project, activityType, WikiPayloadWrites.writes(payload))
      // Members are fetched only when a mail is asked for; otherwise the list is empty and no mail
      // is sent.
      members <- if (mailNotify) projectApplicationService.allUsersOfProject(project.id.toString).map(_.data) else Future.successful(Nil)
    } yield {
      val wiki = payload.wiki
      // One mail goes to each member: the subject holds the project key, the activity type and the
      // page name, and the body holds the caller and the page's URL.
      members.foreach(user => mailService.send(user.mailAddress, s"[${project.projectKey}] $activityType: ${wiki.name}",
        s"${context.user.name}: $activityType: ${wiki.name}\n${BacklogUrl.wikiUrl(context.baseUrl, wiki)}"))
      // The id waits in the job's queue until its next run, which indexes the page or, if the page
      // is gone by then, removes it from the index.
      indexingPageJob.queue.add(wiki.id)
      ProjectResource(project, payload)
    }

  /** The page, for a user who may see its project. */
  def wikiOf(id: WikiId)(implicit context: UserContext): Future[(Project, Wiki)] =
    for {
      // The page is fetched first and its project is checked after, so a page in an unreadable
      // project fails even though it exists.
      wiki <- wikiRepository.wikiOfId(id)
      project <- projectAccess.readable(wiki.projectId.value.toString)
    } yield (project, wiki)

  private def wikisOf(project: Project)(implicit context: UserContext): Future[List[Wiki]] =
    // Every page of the space is loaded and filtered in memory by project.
    wikiRepository.wikisOfSpace(context.space.id).map(_.filter(_.projectId == project.id))

  /** A name is taken once in a project: by no page but the one of the id. */
  private def checkName(project: Project, name: String, of: Option[WikiId])(implicit context: UserContext): Future[Unit] =
    // The excluded id lets a page keep its own name when page 5 is renamed to its current name;
    // any other page with that name fails the future with IllegalArgumentException.
    wikisOf(project).map(_.find(w => w.name == name && !of.contains(w.id))
      .foreach(_ => throw new IllegalArgumentException(s"The name is taken in the project. ($name)")))

  private def payloadOf(project: Project, wiki: Wiki)(implicit context: UserContext): Future[WikiPayload] =
    for {
      // Attachments are fetched first and shared files after, one after the other.
      attachments <- fileStore.filesOf(StoredFileKind.Wiki, wiki.id.value)
      sharedFiles <- sharedFileApplicationService.sharedFilesOf(project, wiki.sharedFiles)
    } yield WikiPayload(wiki, attachments, sharedFiles)

  private def userOf(id: UserId)(implicit context: UserContext): Future[User] =
    // An unknown user becomes IllegalArgumentException, keeping the message; other failures pass
    // through unchanged.
    userApplicationService.userOfId(id, Some(true)).recover { case e: NoSuchElementException => throw new IllegalArgumentException(e.getMessage) }
}
