/*
 * Adds, imports, updates, deletes, reads and searches issues, and builds the IssuePayload that
 * answers and activities are written from. The private add and update methods resolve every
 * referenced issue type, category, version, user and parent within the issue's project, turning a
 * missing one into an IllegalArgumentException through argument. After storing the issue they hand
 * it to changed, which records the activity, marks watches changed, notifies and queues indexing.
 * Import commands take the same paths, with authors and times from the command and no one
 * notified. Searching filters the space's issues in memory. The two services at the end serve an
 * issue's attached files and the shared files it links to.
 */
package backlog.application.api.issue

import java.time.{LocalDate, ZonedDateTime}
import javax.inject.{Inject, Singleton}

import backlog.application.api.ApplicationService
import backlog.application.api.activity.ActivityApplicationService
import backlog.application.api.project.ProjectAccess
import backlog.application.api.sharedfile.SharedFileApplicationService
import backlog.application.api.space.UserApplicationService
import backlog.application.job.{IndexingIssueJob, UnIndexingIssueJob}
import backlog.application.api.notification.NotificationApplicationService
import backlog.domain.model.{BacklogUrl, UserContext}
import backlog.domain.model.notification.NotificationReason
import backlog.domain.model.activity.ActivityType
import backlog.domain.model.customfield.CustomFieldParameter
import backlog.domain.model.customfield.definition.{CustomField, CustomFieldRepository}
import backlog.domain.model.file.{FileStore, StoredFile, StoredFileKind}
import backlog.domain.model.fulltext.IssueIndex
import backlog.domain.model.issue._
import backlog.domain.model.project._
import backlog.domain.model.sharedfile.{SharedFile, SharedFileId}
import backlog.domain.model.space.{DateTimes, User, UserId}
import backlog.domain.model.temp.TemporaryAttachmentId
import backlog.domain.model.watch.UserWatchRepository
import backlog.infrastructure.json.DefaultIssueWrites.IssuePayloadWrites
import backlog.support.{IOContextProvider, OffsetPagination, Order}
import play.api.libs.json.{JsObject, Json}

import scala.concurrent.Future

/** What a new issue is made of, whether added or imported. */
trait NewIssue {
  def projectId: ProjectId
  def summary: String
  def parentIssueId: Option[IssueId]
  def description: Option[String]
  def startDate: Option[LocalDate]
  def dueDate: Option[LocalDate]
  def estimatedHours: Option[Float]
  def actualHours: Option[Float]
  def issueTypeId: IssueTypeId
  /**
   * Category, version and milestone ids are deduplicated before lookup, and each must exist in the
   * issue's project.
   */
  def categoryId: List[CategoryId]
  def versionId: List[VersionId]
  def milestoneId: List[VersionId]
  def priorityId: Priority
  def assigneeId: Option[UserId]
  def notifiedUserId: List[UserId]
  def attachmentId: List[TemporaryAttachmentId]
  /**
   * A parameter without a value is not stored, and it does not satisfy a required field.
   */
  def customFields: List[CustomFieldParameter]
}

/**
 * notifiedUserId is used only when addIssue is called with executeNotification set.
 */
case class AddIssueCommand(projectId: ProjectId, summary: String, parentIssueId: Option[IssueId], description: Option[String],
  startDate: Option[LocalDate], dueDate: Option[LocalDate], estimatedHours: Option[Float], actualHours: Option[Float], issueTypeId: IssueTypeId,
  categoryId: List[CategoryId], versionId: List[VersionId], milestoneId: List[VersionId], priorityId: Priority, assigneeId: Option[UserId],
  notifiedUserId: List[UserId], attachmentId: List[TemporaryAttachmentId], customFields: List[CustomFieldParameter]) extends NewIssue

/** An issue brought from elsewhere, with who made and changed it and when. */
case class ImportIssueCommand(projectId: ProjectId, summary: String, parentIssueId: Option[IssueId], description: Option[String],
  startDate: Option[LocalDate], dueDate: Option[LocalDate], estimatedHours: Option[Float], actualHours: Option[Float], issueTypeId: IssueTypeId,
  categoryId: List[CategoryId], versionId: List[VersionId], milestoneId: List[VersionId], priorityId: Priority, assigneeId: Option[UserId],
  notifiedUserId: List[UserId], attachmentId: List[TemporaryAttachmentId], customFields: List[CustomFieldParameter], createdUserId: Option[UserId],
  created: Option[ZonedDateTime], updatedUserId: Option[UserId], updated: Option[ZonedDateTime]) extends NewIssue

/** What an issue's update changes: None leaves a field as it is, Some(None) clears it. */
trait IssueChange {
  def summary: Option[String]
  def parentIssueId: Option[Option[IssueId]]
  def description: Option[Option[String]]
  def statusId: Option[Status]
  def resolutionId: Option[Option[Resolution]]
  def startDate: Option[Option[LocalDate]]
  def dueDate: Option[Option[LocalDate]]
  def estimatedHours: Option[Option[Float]]
  def actualHours: Option[Option[Float]]
  def issueTypeId: Option[IssueTypeId]
  def categoryId: Option[List[CategoryId]]
  def versionId: Option[List[VersionId]]
  def milestoneId: Option[List[VersionId]]
  def priorityId: Option[Priority]
  def assigneeId: Option[Option[UserId]]
  /**
   * Not optional: an empty list notifies no one, and the import update ignores it.
   */
  def notifiedUserId: List[UserId]
  def attachmentId: List[TemporaryAttachmentId]
  /**
   * An empty string makes no comment, the same as None.
   */
  def comment: Option[String]
  /**
   * Replaces stored values by field id; a parameter with no value removes that field's stored
   * value.
   */
  def customFields: List[CustomFieldParameter]
}

case class UpdateIssueCommand(summary: Option[String], parentIssueId: Option[Option[IssueId]], description: Option[Option[String]],
  statusId: Option[Status], resolutionId: Option[Option[Resolution]], startDate: Option[Option[LocalDate]], dueDate: Option[Option[LocalDate]],
  estimatedHours: Option[Option[Float]], actualHours: Option[Option[Float]], issueTypeId: Option[IssueTypeId], categoryId: Option[List[CategoryId]],
  versionId: Option[List[VersionId]], milestoneId: Option[List[VersionId]], priorityId: Option[Priority], assigneeId: Option[Option[UserId]],
  notifiedUserId: List[UserId], attachmentId: List[TemporaryAttachmentId], comment: Option[String], customFields: List[CustomFieldParameter])
  extends IssueChange

/** An update brought from elsewhere, with who made it and when. */
case class UpdateImportIssueCommand(summary: Option[String], parentIssueId: Option[Option[IssueId]], description: Option[Option[String]],
  statusId: Option[Status], resolutionId: Option[Option[Resolution]], startDate: Option[Option[LocalDate]], dueDate: Option[Option[LocalDate]],
  estimatedHours: Option[Option[Float]], actualHours: Option[Option[Float]], issueTypeId: Option[IssueTypeId], categoryId: Option[List[CategoryId]],
  versionId: Option[List[VersionId]], milestoneId: Option[List[VersionId]], priorityId: Option[Priority], assigneeId: Option[Option[UserId]],
  notifiedUserId: List[UserId], attachmentId: List[TemporaryAttachmentId], comment: Option[String], customFields: List[CustomFieldParameter],
  updatedUserId: Option[UserId], updated: Option[ZonedDateTime]) extends IssueChange

/** An issue as answered: with its project, the project's custom fields, its attachments and its shared files. */
case class IssuePayload(project: Project, issue: Issue, fields: List[CustomField], attachments: List[StoredFile], sharedFiles: List[SharedFile])

@Singleton
class IssueApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    access: IssueAccess,
    projectAccess: ProjectAccess,
    issueRepository: IssueRepository,
    recentlyViewedIssueRepository: RecentlyViewedIssueRepository,
    commentRepository: CommentRepository,
    issueTypeRepository: IssueTypeRepository,
    categoryRepository: CategoryRepository,
    versionRepository: VersionRepository,
    customFieldRepository: CustomFieldRepository,
    userApplicationService: UserApplicationService,
    sharedFileApplicationService: SharedFileApplicationService,
    fileStore: FileStore,
    issueIndex: IssueIndex,
    indexingIssueJob: IndexingIssueJob,
    unIndexingIssueJob: UnIndexingIssueJob,
    activities: ActivityApplicationService,
    notificationApplicationService: NotificationApplicationService,
    userWatchRepository: UserWatchRepository) extends ApplicationService {

  /** The issue, counted as viewed by the user. */
  def issueOfIdOrKey(issueIdOrKey: String)(implicit context: UserContext): Future[ProjectResource[IssuePayload]] =
    for {
      (project, issue) <- access.issueOf(issueIdOrKey)
      // Each call stores a new view with the current time, before the payload is built.
      _ <- recentlyViewedIssueRepository.store(RecentlyViewedIssue(context.user.id, issue.id, DateTimes.now()))
      payload <- payloadOf(project, issue)
    } yield ProjectResource(project, payload)

  /** Adds the issue; with executeNotification the users named in it are notified. */
  def addIssue(command: AddIssueCommand, executeNotification: Boolean)(implicit context: UserContext): Future[ProjectResource[IssuePayload]] =
    add(command, None, if (executeNotification) command.notifiedUserId else Nil)

  /** Adds the issue as made and changed by the users and at the times given, without notifications. */
  def importIssue(command: ImportIssueCommand)(implicit context: UserContext): Future[ProjectResource[IssuePayload]] =
    // The command goes in twice: as the new issue, and as the source of the creating and updating
    // users and times.
    add(command, Some(command), Nil)

  def updateIssue(issueIdOrKey: String, command: UpdateIssueCommand)(implicit context: UserContext): Future[ProjectResource[IssuePayload]] =
    update(issueIdOrKey, command, None, None, command.notifiedUserId)

  /** Changes the issue as changed by the user and at the time given, without notifications. */
  def updateImportIssue(issueIdOrKey: String, command: UpdateImportIssueCommand)(implicit context: UserContext): Future[ProjectResource[IssuePayload]] =
    // With no user or time in the command, the request's user and the current time apply.
    update(issueIdOrKey, command, command.updatedUserId, command.updated, Nil)

  def deleteIssue(issueIdOrKey: String)(implicit context: UserContext): Future[ProjectResource[IssuePayload]] =
    for {
      (project, issue) <- access.issueOf(issueIdOrKey)
      // The payload is built before removal, so the attachments to delete are known and the
      // activity can describe the deleted issue.
      payload <- payloadOf(project, issue)
      _ <- issueRepository.remove(issue.id)
      // Each attachment file is removed one by one; a failure stops before the activity is
      // recorded.
      _ <- Future.traverse(payload.attachments)(file => fileStore.remove(file.id))
      _ <- activities.record(project, ActivityType.IssueDeleted, IssuePayloadWrites.writes(payload))
    } yield {
      // The removal from the index is queued only after the activity is recorded.
      unIndexingIssueJob.queue.add(issue.id)
      ProjectResource(project, payload)
    }

  def allIssuesOfQuery(query: FindIssueQuery)(implicit context: UserContext): Future[List[IssuePayload]] =
    found(query).flatMap { issues =>
      // Offset defaults to 0; e.g. offset 20 and count 10 answer matches 20 to 29, and fewer, or
      // none, past the end.
      Future.traverse(issues.slice(query.offset.getOrElse(0), query.offset.getOrElse(0) + query.count)) { case (project, issue) => payloadOf(project, issue) }
    }

  /**
   * Counts every match, ignoring offset and count.
   */
  def countIssuesOfQuery(query: FindIssueQuery)(implicit context: UserContext): Future[Int] = found(query).map(_.size)

  /** The issues that the user viewed, newest first. */
  def recentlyViewedIssues(pagination: OffsetPagination)(implicit context: UserContext): Future[List[(IssuePayload, RecentlyViewedIssue)]] =
    for {
      views <- recentlyViewedIssueRepository.viewsOf(context.user.id)
      projects <- projectAccess.memberProjects(all = true)
      issues <- issueRepository.issuesOfSpace(context.space.id)
      // Views are kept in the repository's order; views of deleted issues or of projects the user
      // is not a member of are dropped.
      viewed = views.flatMap(view => issues.find(_.id == view.issueId).flatMap(i => projects.find(_.id == i.projectId).map((_, i, view))))
      // Pagination applies after the filtering, so each page holds only issues that can be shown.
      payloads <- Future.traverse(pagination.page(viewed)) { case (project, issue, view) => payloadOf(project, issue).map(_ -> view) }
    } yield payloads

  def payloadOf(project: Project, issue: Issue)(implicit context: UserContext): Future[IssuePayload] =
    for {
      fields <- customFieldRepository.allOf(project.id)
      attachments <- fileStore.filesOf(StoredFileKind.Issue, issue.id.value)
      // Only the shared files the issue links to are loaded.
      sharedFiles <- sharedFileApplicationService.sharedFilesOf(project, issue.sharedFiles)
    } yield IssuePayload(project, issue, fields, attachments, sharedFiles)

  private def add(command: NewIssue, imported: Option[ImportIssueCommand], notifiedUsers: List[UserId])(implicit context: UserContext) =
    for {
      // Reading the project is enough to add an issue; an unknown project id becomes a bad request
      // through argument.
      project <- argument(projectAccess.readable(command.projectId.value.toString))
      issueType <- issueTypeOf(project, command.issueTypeId)
      categories <- categoriesOf(project, command.categoryId)
      versions <- versionsOf(project, command.versionId)
      milestones <- versionsOf(project, command.milestoneId)
      // The optional id is traversed as a list of at most one, so no assignee stays None without a
      // lookup.
      assignee <- Future.traverse(command.assigneeId.toList)(userOf).map(_.headOption)
      parent <- Future.traverse(command.parentIssueId.toList)(parentOf(project, _)).map(_.headOption)
      fields <- customFieldRepository.allOf(project.id)
      // A required field applies when it lists no issue types or lists this one. E.g. a required
      // field 7 for all types, with no value given, fails with "error.required : customField_7".
      _ = fields.find(f => f.required && (f.applicableIssueTypes.isEmpty || f.applicableIssueTypes.contains(issueType.id)) &&
        !command.customFields.exists(p => p.customFieldId == f.id && p.value.isDefined))
        .foreach(f => throw new IllegalArgumentException(s"error.required : customField_${f.id.value}"))
      // The creating user defaults to the request's user, and the updating user defaults to the
      // creating user.
      createdUser <- imported.flatMap(_.createdUserId).fold(Future.successful(context.user))(userOf)
      updatedUser <- imported.flatMap(_.updatedUserId).fold(Future.successful(createdUser))(userOf)
      // The updated time below defaults to this created time.
      created = imported.flatMap(_.created).getOrElse(DateTimes.now())
      // The id is taken before the store; the repository supplies the per-project key number that
      // the issue is built with.
      id = issueRepository.nextId()
      // A new issue starts with the first status, no resolution and no linked shared files.
      issue <- issueRepository.add(project.id)(keyId => Issue(id, context.space.id, project.id, keyId, parent, issueType, command.summary,
        command.description, None, command.priorityId, Status.all.head, assignee, categories, versions, milestones, command.startDate,
        command.dueDate, command.estimatedHours, command.actualHours, command.customFields.filter(_.value.isDefined), Nil, createdUser, created,
        updatedUser, imported.flatMap(_.updated).getOrElse(created)))
      _ <- fileStore.attach(context.space.id, command.attachmentId.map(_.fileId), project.id, StoredFileKind.Issue, issue.id.value)
      // An added issue has no comment, and the notification list may be empty.
      resource <- changed(project, issue, ActivityType.IssueCreated, None, NotificationReason.IssueCreated, notifiedUsers)
    } yield resource

  private def update(issueIdOrKey: String, command: IssueChange, updatedUserId: Option[UserId], updatedTime: Option[ZonedDateTime],
      notifiedUsers: List[UserId])(implicit context: UserContext) =
    for {
      (project, issue) <- access.issueOf(issueIdOrKey)
      // Each reference is resolved again only when the command gives it; otherwise the issue's
      // current value is kept.
      issueType <- command.issueTypeId.fold(Future.successful(issue.issueType))(issueTypeOf(project, _))
      categories <- command.categoryId.fold(Future.successful(issue.categories))(categoriesOf(project, _))
      versions <- command.versionId.fold(Future.successful(issue.versions))(versionsOf(project, _))
      milestones <- command.milestoneId.fold(Future.successful(issue.milestones))(versionsOf(project, _))
      // patched keeps the assignee on None, clears it on Some(None), and looks up the user on
      // Some(Some(id)).
      assignee <- patched(command.assigneeId, issue.assignee)(userOf)
      parent <- patched(command.parentIssueId, issue.parentIssueId)(parentOf(project, _))
      // The updating user defaults to the request's user.
      updatedUser <- updatedUserId.fold(Future.successful(context.user))(userOf)
      updated = updatedTime.getOrElse(DateTimes.now())
      // Custom field values merge by field id: a given value replaces the stored one, a parameter
      // without a value removes it, and others stay. E.g. stored {1:a, 2:b} with command {2:None,
      // 3:c} becomes {1:a, 3:c}.
      changedIssue <- issueRepository.store(issue.copy(
        summary = command.summary.getOrElse(issue.summary),
        parentIssueId = parent,
        description = command.description.getOrElse(issue.description),
        status = command.statusId.getOrElse(issue.status),
        resolution = command.resolutionId.getOrElse(issue.resolution),
        startDate = command.startDate.getOrElse(issue.startDate),
        dueDate = command.dueDate.getOrElse(issue.dueDate),
        estimatedHours = command.estimatedHours.getOrElse(issue.estimatedHours),
        actualHours = command.actualHours.getOrElse(issue.actualHours),
        issueType = issueType,
        categories = categories,
        versions = versions,
        milestones = milestones,
        priority = command.priorityId.getOrElse(issue.priority),
        assignee = assignee,
        customFields = issue.customFields.filterNot(v => command.customFields.exists(_.customFieldId == v.customFieldId)) ++
          command.customFields.filter(_.value.isDefined),
        updatedUser = updatedUser,
        updated = updated))
      // Attachments go to the issue as stored by its id, the same as on adding.
      _ <- fileStore.attach(context.space.id, command.attachmentId.map(_.fileId), project.id, StoredFileKind.Issue, issue.id.value)
      // A non-empty comment is stored as written by the updating user at the update time.
      comment <- Future.traverse(command.comment.filter(_.nonEmpty).toList) { content =>
        commentRepository.store(Comment(commentRepository.nextId(), issue.id, content, updatedUser, updated, updated))
      }
      // The stored issue is answered, with the comment carried into the activity and the
      // notification.
      resource <- changed(project, changedIssue, ActivityType.IssueUpdated, comment.headOption, NotificationReason.IssueUpdated, notifiedUsers)
    } yield resource

  /**
   * Records the change of the issue with the comment made with it, makes its watchings unread,
   * notifies the users named, and queues the issue for indexing.
   */
  private def changed(project: Project, issue: Issue, activityType: ActivityType, comment: Option[Comment], reason: NotificationReason,
      notifiedUsers: List[UserId])(implicit context: UserContext) =
    for {
      payload <- payloadOf(project, issue)
      // Empty when there is no comment, so the payload JSON gains no "comment" key.
      commentJson = JsObject(comment.map(c => "comment" -> Json.obj("id" -> c.id.value, "content" -> c.content)).toSeq)
      // The activity holds the payload's fields at the top level, with "comment" beside them.
      _ <- activities.record(project, activityType, IssuePayloadWrites.writes(payload).as[JsObject] ++ commentJson)
      _ <- userWatchRepository.issueChanged(issue.id)
      // The notification nests the payload under "issue", unlike the activity.
      _ <- notificationApplicationService.notify(project, notifiedUsers, reason, Json.obj("issue" -> IssuePayloadWrites.writes(payload)) ++ commentJson,
        comment.map(_.id), s"${issue.key(project)} ${issue.summary}", BacklogUrl.issueUrl(context.baseUrl, project, issue))
    } yield {
      // Indexing is queued only when every step before it succeeded.
      indexingIssueJob.queue.add(issue.id)
      ProjectResource(project, payload)
    }

  /** The issues that the query finds among those the user may see, sorted. */
  private def found(query: FindIssueQuery)(implicit context: UserContext): Future[List[(Project, Issue)]] =
    for {
      projects <- projectAccess.memberProjects(all = true)
      issues <- issueRepository.issuesOfSpace(context.space.id)
      files <- fileStore.filesOfSpace(context.space.id)
    } yield {
      // None means no keyword filter, since forall on None is true; otherwise the index search
      // gives the ids that match.
      val keywordIds = query.keyword.map(issueIndex.search)
      // Ids of the issues that some other issue names as its parent.
      val parents = issues.flatMap(_.parentIssueId).toSet
      // Issue ids that own at least one issue file, compared by the id value.
      val attached = files.filter(_.kind == StoredFileKind.Issue).flatMap(_.owner).toSet
      // The sort's ordering is reversed for any order other than Ascending.
      val ordering = if (query.order == Order.Ascending) query.sort.ordering else query.sort.ordering.reverse
      // Issues are sorted first, then those outside the user's member projects are dropped, so the
      // order holds among the rest.
      issues.filter(i => keywordIds.forall(_.contains(i.id.value)) && query.accepts(i, parents(i.id), attached(i.id.value))).sorted(ordering)
        .flatMap(i => projects.find(_.id == i.projectId).map(_ -> i))
    }

  /** A reference of the request to what does not exist is a bad request. */
  private def argument[T](reference: Future[T]): Future[T] =
    // Only a missing reference becomes IllegalArgumentException; other failures pass through
    // unchanged.
    reference.recover { case e: NoSuchElementException => throw new IllegalArgumentException(e.getMessage) }

  private def patched[A, B](given: Option[Option[A]], was: Option[B])(resolve: A => Future[B]): Future[Option[B]] =
    // None keeps the old value, Some(None) gives None, and Some(Some(a)) resolves a. E.g.
    // Some(Some(42)) looks up 42 and answers Some of the result.
    given.fold(Future.successful(was))(_.fold(Future.successful(Option.empty[B]))(resolve(_).map(Some(_))))

  private def issueTypeOf(project: Project, id: IssueTypeId)(implicit context: UserContext) = argument(issueTypeRepository.ofId(project.id, id))

  private def categoriesOf(project: Project, ids: List[CategoryId])(implicit context: UserContext) =
    // One missing category fails the whole list.
    argument(Future.traverse(ids.distinct)(categoryRepository.ofId(project.id, _)))

  private def versionsOf(project: Project, ids: List[VersionId])(implicit context: UserContext) =
    argument(Future.traverse(ids.distinct)(versionRepository.ofId(project.id, _)))

  /**
   * A missing user becomes a bad request through argument.
   */
  private def userOf(id: UserId)(implicit context: UserContext): Future[User] = argument(userApplicationService.userOfId(id, Some(true)))

  private def parentOf(project: Project, id: IssueId)(implicit context: UserContext): Future[IssueId] =
    argument(issueRepository.issueOfId(id).map { parent =>
      // A parent in another project is reported as missing, which argument turns into
      // IllegalArgumentException.
      if (parent.projectId != project.id) throw new NoSuchElementException(s"No such issue in the project. (${id.value})")
      parent.id
    })
}

/**
 * The shared files to link, by id; duplicates are ignored.
 */
case class LinkSharedFileCommand(fileId: List[SharedFileId])

/** The files attached to issues. */
@Singleton
class AttachmentApplicationService @Inject() (protected val ioContextProvider: IOContextProvider, access: IssueAccess, fileStore: FileStore)
    extends ApplicationService {

  def allAttachmentsOfIssue(issueIdOrKey: String)(implicit context: UserContext): Future[ProjectResource[List[StoredFile]]] =
    for {
      (project, issue) <- access.issueOf(issueIdOrKey)
      // Lists the files stored as the issue's own, keyed by the issue's id value.
      files <- fileStore.filesOf(StoredFileKind.Issue, issue.id.value)
    } yield ProjectResource(project, files)

  def attachmentsOfId(issueIdOrKey: String, id: AttachmentId)(implicit context: UserContext): Future[ProjectResource[StoredFile]] =
    for {
      (project, issue) <- access.issueOf(issueIdOrKey)
      // The file must belong to this issue, so an attachment id of another issue is not found.
      file <- fileStore.fileOf(StoredFileKind.Issue, issue.id.value, id.fileId)
    } yield ProjectResource(project, file)

  def downloadAttachment(issueIdOrKey: String, id: AttachmentId)(implicit context: UserContext): Future[ProjectResource[(StoredFile, Array[Byte])]] =
    // Answers the file's record together with its bytes, as a pair.
    attachmentsOfId(issueIdOrKey, id).map(resource => resource.copy(data = (resource.data, resource.data.bytes)))

  def deleteAttachment(issueIdOrKey: String, id: AttachmentId)(implicit context: UserContext): Future[ProjectResource[StoredFile]] =
    for {
      resource <- attachmentsOfId(issueIdOrKey, id)
      // The stored file is removed after the lookup, and the record from before removal is
      // answered.
      _ <- fileStore.remove(resource.data.id)
    } yield resource
}

/** The project's shared files that issues link to. */
@Singleton
class IssueSharedFileApplicationService @Inject() (
    protected val ioContextProvider: IOContextProvider,
    access: IssueAccess,
    issueRepository: IssueRepository,
    sharedFileApplicationService: SharedFileApplicationService) extends ApplicationService {

  def allSharedFilesOfIssue(issueIdOrKey: String)(implicit context: UserContext): Future[ProjectResource[List[SharedFile]]] =
    for {
      (project, issue) <- access.issueOf(issueIdOrKey)
      files <- sharedFileApplicationService.sharedFilesOf(project, issue.sharedFiles)
    } yield ProjectResource(project, files)

  /** Links the shared files to the issue and answers them. */
  def linkSharedFile(issueIdOrKey: String, command: LinkSharedFileCommand)(implicit context: UserContext): Future[ProjectResource[List[SharedFile]]] =
    for {
      (project, issue) <- access.issueOf(issueIdOrKey)
      // Each id must be a shared file of the project; one failing lookup stops the call before
      // anything is stored.
      files <- Future.traverse(command.fileId.distinct)(sharedFileApplicationService.sharedFileOf(project, _))
      // Adds the ids to the issue's links without duplicates; the answer lists only the files
      // named in the command.
      _ <- issueRepository.store(issue.copy(sharedFiles = (issue.sharedFiles ++ command.fileId).distinct))
    } yield ProjectResource(project, files)

  def sharedFilesOfId(issueIdOrKey: String, id: SharedFileId)(implicit context: UserContext): Future[ProjectResource[SharedFile]] =
    for {
      (project, issue) <- access.issueOf(issueIdOrKey)
      // Checks the link before loading the file, so an unlinked id fails even if the file exists.
      _ = if (!issue.sharedFiles.contains(id)) throw new NoSuchElementException(s"No such shared file of the issue. (${id.value})")
      file <- sharedFileApplicationService.sharedFileOf(project, id)
    } yield ProjectResource(project, file)

  def unlinkSharedFile(issueIdOrKey: String, id: SharedFileId)(implicit context: UserContext): Future[ProjectResource[SharedFile]] =
    for {
      resource <- sharedFilesOfId(issueIdOrKey, id)
      (_, issue) <- access.issueOf(issueIdOrKey)
      // Removes every occurrence of the id and keeps the other links in order.
      _ <- issueRepository.store(issue.copy(sharedFiles = issue.sharedFiles.filterNot(_ == id)))
    } yield resource
}
