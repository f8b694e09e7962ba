/*
 * Drives the issue endpoints end to end: creation with per-project numbering and attachments,
 * reading by id or key with custom fields, partial updates, deletion, search filters and paging,
 * recently viewed issues, and import with given users and times. It also covers attachments,
 * shared files, keyword indexing by the scheduled jobs, and cleanup of temporary attachments. The
 * helpers post a project, an issue type or an issue and read back ids or issue keys. addIssue
 * fills the required fields with priority 3 and appends any extra fields. eventually polls for
 * work that happens in the background.
 */
package controllers

import java.nio.file.{Files, Paths}

import apitest.ApiTest._
import apitest.Bearer
import backlog.application.api.temp.TemporaryAttachmentApplicationService
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsObject, JsValue}
import play.api.test.Helpers._

import scala.concurrent.Await
import scala.concurrent.duration._

class IssuesTest {

  private def addProject(key: String): Long = (json(send(POST, "/api/v2/projects", Seq("name" -> key, "key" -> key))) \ "id").as[Long]

  private def add(path: String, fields: (String, String)*): Long = (json(send(POST, path, fields)) \ "id").as[Long]

  /**
   * Each issue type is created with the given name and a fixed color; issues reference the
   * returned id.
   */
  private def addIssueType(key: String, name: String = "Bug"): Long = add(s"/api/v2/projects/$key/issueTypes", "name" -> name, "color" -> "#d32f2f")

  private def addIssue(projectId: Long, issueTypeId: Long, summary: String, fields: (String, String)*): JsValue =
    json(send(POST, "/api/v2/issues", Seq("projectId" -> projectId.toString, "summary" -> summary, "issueTypeId" -> issueTypeId.toString,
      "priorityId" -> "3") ++ fields))

  /**
   * Returns issue keys in the order the reply lists them, so the effect of sorting and paging
   * shows in the result.
   */
  private def keys(path: String): List[String] = json(send(GET, path)).as[List[JsObject]].map(i => (i \ "issueKey").as[String])

  private def uploaded(name: String, content: String): Long = (json(upload(name, content.getBytes("UTF-8"))) \ "id").as[Long]

  /**
   * The Iterator is lazy, so exists stops at the first true. The by-name condition is evaluated
   * again after each half-second sleep, for at most 60 tries or about 30 seconds. The result is
   * false only if every try fails.
   */
  private def eventually(condition: => Boolean): Boolean = Iterator.fill(60)({ Thread.sleep(500); condition }).exists(identity)

  @Test def temporaryAttachmentsAreUploaded(): Unit = {
    val attachment = json(upload("notes.txt", "hello".getBytes("UTF-8")))
    assertEquals(("notes.txt", 5), ((attachment \ "name").as[String], (attachment \ "size").as[Int]))
    // The same upload is refused when the file is sent under a different form part name.
    assertEquals(BAD_REQUEST, status(upload("notes.txt", "hello".getBytes("UTF-8"), part = "other")))
  }

  @Test def addNumbersIssuesByProjectAndTakesTheAttachments(): Unit = {
    val project = addProject("ADDI")
    val bug = addIssueType("ADDI")
    val created = send(POST, "/api/v2/issues", Seq("projectId" -> project.toString, "summary" -> "First", "issueTypeId" -> bug.toString,
      "priorityId" -> "2", "description" -> "details", "attachmentId[]" -> uploaded("a.txt", "abc").toString, "dueDate" -> "2026-12-31"))
    assertEquals(CREATED, status(created))
    // The Location header points at the new issue by its key.
    assertTrue(header(LOCATION, created).get.endsWith("/api/v2/issues/ADDI-1"))
    val issue = json(created)
    assertEquals(("ADDI-1", "details", "Open", "2026-12-31", List("a.txt")), ((issue \ "issueKey").as[String], (issue \ "description").as[String],
      (issue \ "status" \ "name").as[String], (issue \ "dueDate").as[String], (issue \ "attachments").as[List[JsObject]].map(a => (a \ "name").as[String])))
    // Numbering is per project: the second issue in ADDI becomes ADDI-2.
    assertEquals("ADDI-2", (addIssue(project, bug, "Second") \ "issueKey").as[String])
    assertEquals(1, (json(send(GET, "/api/v2/projects/ADDI/activities?activityTypeId[]=1&count=1")).as[List[JsObject]].head \ "type").as[Int])
    // Without a summary, creation is refused.
    assertEquals(BAD_REQUEST, status(send(POST, "/api/v2/issues", Seq("projectId" -> project.toString, "issueTypeId" -> bug.toString, "priorityId" -> "3"))))
    // An unknown project id answers 404 rather than 400.
    assertEquals(NOT_FOUND, status(send(POST, "/api/v2/issues", Seq("projectId" -> "9999", "summary" -> "x", "issueTypeId" -> bug.toString, "priorityId" -> "3"))))
    // The block creates project ISSUEX and yields an empty string, so the issue type is made in
    // ISSUEX, not in ADDI.
    val other = addIssueType("ISSUEX" + { addProject("ISSUEX"); "" })
    // An issue type that belongs to another project is refused.
    assertEquals(BAD_REQUEST, status(send(POST, "/api/v2/issues", Seq("projectId" -> project.toString, "summary" -> "x", "issueTypeId" -> other.toString, "priorityId" -> "3"))))
  }

  @Test def readByIdAndKeyWithItsCustomFields(): Unit = {
    val project = addProject("READI")
    val bug = addIssueType("READI")
    // The field accepts values from 0 to 10. An issue sets it through a form field named
    // customField_ followed by the field id.
    val field = add("/api/v2/projects/READI/customFields", "typeId" -> "3", "name" -> "Points", "min" -> "0", "max" -> "10")
    val issue = addIssue(project, bug, "Read me", s"customField_$field" -> "5")
    val byKey = json(send(GET, "/api/v2/issues/READI-1"))
    // Reading by id gives the same JSON as the creation reply.
    assertEquals(issue, json(send(GET, s"/api/v2/issues/${(issue \ "id").as[Long]}")))
    assertEquals(("Points", 5.0), (((byKey \ "customFields")(0) \ "name").as[String], ((byKey \ "customFields")(0) \ "value").as[Double]))
    // The value 11 is above the field's maximum of 10, so creation is refused.
    assertEquals(BAD_REQUEST, status(send(POST, "/api/v2/issues", Seq("projectId" -> project.toString, "summary" -> "x", "issueTypeId" -> bug.toString,
      "priorityId" -> "3", s"customField_$field" -> "11"))))
    assertEquals(NOT_FOUND, status(send(GET, "/api/v2/issues/READI-99")))
  }

  @Test def updateChangesWhatIsGivenAndClearsWhatIsSentEmpty(): Unit = {
    val project = addProject("UPDI")
    val bug = addIssueType("UPDI")
    val task = addIssueType("UPDI", "Task")
    addIssue(project, bug, "Old", "description" -> "text", "dueDate" -> "2026-01-01", "estimatedHours" -> "2")
    // Sending description empty clears it, while dueDate and estimatedHours, which are left out,
    // keep their values. The comment is stored with the update activity.
    val updated = json(send(PATCH, "/api/v2/issues/UPDI-1", Seq("summary" -> "New", "description" -> "", "statusId" -> "3", "resolutionId" -> "0",
      "issueTypeId" -> task.toString, "comment" -> "done")))
    assertEquals(("New", None, "Resolved", "Fixed", "Task", "2026-01-01", 2.0), ((updated \ "summary").as[String], (updated \ "description").asOpt[String],
      (updated \ "status" \ "name").as[String], (updated \ "resolution" \ "name").as[String], (updated \ "issueType" \ "name").as[String],
      (updated \ "dueDate").as[String], (updated \ "estimatedHours").as[Double]))
    // The newest entry of activity type 2 in UPDI is the update above, and it carries the comment.
    val activity = json(send(GET, "/api/v2/projects/UPDI/activities?activityTypeId[]=2")).as[List[JsObject]].head
    assertEquals("done", (activity \ "content" \ "comment" \ "content").as[String])
    val otherType = addIssueType("ISSUEY" + { addProject("ISSUEY"); "" })
    // Switching to an issue type of another project is refused.
    assertEquals(BAD_REQUEST, status(send(PATCH, "/api/v2/issues/UPDI-1", Seq("issueTypeId" -> otherType.toString))))
  }

  @Test def deleteAnswersTheIssueAsItWas(): Unit = {
    val (project, bug) = (addProject("DELI"), addIssueType("DELI"))
    addIssue(project, bug, "Gone", "attachmentId[]" -> uploaded("g.txt", "gone").toString)
    // The reply is the issue as it was before deletion, with its attachment still included.
    val deleted = json(send(DELETE, "/api/v2/issues/DELI-1"))
    assertEquals(("Gone", 1), ((deleted \ "summary").as[String], (deleted \ "attachments").as[List[JsObject]].size))
    assertEquals(NOT_FOUND, status(send(GET, "/api/v2/issues/DELI-1")))
    // Deleting the issue frees its attachment's bytes from the project's disk usage.
    assertEquals(0L, (json(send(GET, "/api/v2/projects/DELI/diskUsage")) \ "issue").as[Long])
    // Keys are not reused: the next issue after DELI-1 is DELI-2.
    assertEquals("DELI-2", (addIssue(project, bug, "Next") \ "issueKey").as[String])
  }

  @Test def searchTakesTheConditionsSortAndPage(): Unit = {
    val project = addProject("FIND")
    val bug = addIssueType("FIND")
    val category = add("/api/v2/projects/FIND/categories", "name" -> "ui")
    val assignee = addUser("issuefinder")
    // The assignee is made a project member first; status only waits for the request to finish.
    status(send(POST, "/api/v2/projects/FIND/users", Seq("userId" -> assignee.toString)))
    val parent = (addIssue(project, bug, "Parent", "categoryId[]" -> category.toString, "startDate" -> "2026-03-01") \ "id").as[Long]
    addIssue(project, bug, "Child", "parentIssueId" -> parent.toString, "assigneeId" -> assignee.toString, "attachmentId[]" -> uploaded("c.txt", "c").toString)
    addIssue(project, bug, "Alone")
    val in = s"/api/v2/issues?projectId[]=$project&sort=summary&order=asc"
    // Sorted by summary ascending, the order is Alone (FIND-3), Child (FIND-2), Parent (FIND-1).
    assertEquals(List("FIND-3", "FIND-2", "FIND-1"), keys(in))
    assertEquals(List("FIND-1"), keys(s"$in&categoryId[]=$category"))
    assertEquals(List("FIND-2"), keys(s"$in&assigneeId[]=$assignee&attachment=true&parentChild=2"))
    // The parent starts on 2026-03-01 and still matches an until date of 2026-03-01, so the range
    // includes its end.
    assertEquals(List("FIND-1"), keys(s"$in&parentChild=4&startDateSince=2026-02-01&startDateUntil=2026-03-01"))
    assertEquals(List("FIND-3"), keys(s"$in&parentChild=3&statusId[]=1&priorityId[]=3"))
    // Skipping the first of the three sorted issues and taking one gives the middle one, FIND-2.
    assertEquals(List("FIND-2"), keys(s"$in&offset=1&count=1"))
    // Only the child names the parent as its parent issue.
    assertEquals(List("FIND-2"), keys(s"/api/v2/issues?projectId[]=$project&parentIssueId[]=$parent&sort=created"))
    assertEquals(3, (json(send(GET, s"/api/v2/issues/count?projectId[]=$project")) \ "count").as[Int])
    // id[] narrows the count to the parent alone.
    assertEquals(1, (json(send(GET, s"/api/v2/issues/count?projectId[]=$project&createdUserId[]=1&id[]=$parent")) \ "count").as[Int])
    assertEquals(BAD_REQUEST, status(send(GET, "/api/v2/issues?sort=nosuch")))
    // A page size of 101 is refused.
    assertEquals(BAD_REQUEST, status(send(GET, s"$in&count=101")))
    // A user outside the project gets an empty list, not an error.
    assertEquals(Nil, json(send(GET, s"/api/v2/issues?projectId[]=$project", headers = Seq(Bearer(addUser("issueoutsider"))), key = None)).as[List[JsObject]])
  }

  @Test def recentlyViewedIssuesNewestFirst(): Unit = {
    val project = addProject("SEEN")
    val bug = addIssueType("SEEN")
    Seq("a", "b").foreach(addIssue(project, bug, _))
    // Each read by key records a view, so SEEN-2, read last, comes first.
    Seq("SEEN-1", "SEEN-2").foreach(key => status(send(GET, s"/api/v2/issues/$key")))
    val viewed = json(send(GET, "/api/v2/users/myself/recentlyViewedIssues")).as[List[JsObject]].map(v => (v \ "issue" \ "issueKey").as[String])
    // Only the first two entries are checked, because the list can also hold issues viewed
    // elsewhere.
    assertEquals(List("SEEN-2", "SEEN-1"), viewed.take(2))
    // offset=1&count=1 skips the newest view and returns SEEN-1.
    assertEquals(List("SEEN-1"), json(send(GET, "/api/v2/users/myself/recentlyViewedIssues?offset=1&count=1")).as[List[JsObject]]
      .map(v => (v \ "issue" \ "issueKey").as[String]))
    assertEquals(BAD_REQUEST, status(send(GET, "/api/v2/users/myself/recentlyViewedIssues?count=101")))
  }

  @Test def importKeepsTheGivenUsersAndTimes(): Unit = {
    val project = addProject("IMPI")
    val author = addUser("issueauthor")
    // The import endpoint takes the creator, the updater and both times from the form rather than
    // from the caller and the clock.
    val imported = send(POST, "/api/v2/issues/import", Seq("projectId" -> project.toString, "summary" -> "Old one", "issueTypeId" -> addIssueType("IMPI").toString,
      "priorityId" -> "3", "createdUserId" -> author.toString, "created" -> "2020-01-02T03:04:05Z", "updatedUserId" -> "1", "updated" -> "2020-02-03T04:05:06Z"))
    assertEquals(CREATED, status(imported))
    assertEquals(("issueauthor", "2020-01-02T03:04:05Z", "admin", "2020-02-03T04:05:06Z"), ((json(imported) \ "createdUser" \ "userId").as[String],
      (json(imported) \ "created").as[String], (json(imported) \ "updatedUser" \ "userId").as[String], (json(imported) \ "updated").as[String]))
    // The import variant of PATCH likewise sets the updater and the update time as given.
    val changed = json(send(PATCH, "/api/v2/issues/IMPI-1/import", Seq("summary" -> "Changed", "updatedUserId" -> author.toString, "updated" -> "2021-01-01T00:00:00Z")))
    assertEquals(("Changed", "issueauthor", "2021-01-01T00:00:00Z"), ((changed \ "summary").as[String], (changed \ "updatedUser" \ "userId").as[String],
      (changed \ "updated").as[String]))
  }

  @Test def attachmentsAreListedDownloadedAndDeleted(): Unit = {
    val project = addProject("ATTI")
    addIssue(project, addIssueType("ATTI"), "With file", "attachmentId[]" -> uploaded("report.txt", "report").toString)
    val attachments = json(send(GET, "/api/v2/issues/ATTI-1/attachments")).as[List[JsObject]]
    val id = (attachments.head \ "id").as[Long]
    val download = send(GET, s"/api/v2/issues/ATTI-1/attachments/$id")
    // contentAsString needs the timeout and this app's materializer to read the streamed body.
    assertEquals("report", contentAsString(download)(defaultAwaitTimeout, app.materializer))
    // The download names the file in Content-Disposition and also carries Last-Modified.
    assertTrue(header(CONTENT_DISPOSITION, download).get.contains("report.txt"))
    assertTrue(header(LAST_MODIFIED, download).isDefined)
    assertEquals("report.txt", (json(send(DELETE, s"/api/v2/issues/ATTI-1/attachments/$id")) \ "name").as[String])
    assertEquals(NOT_FOUND, status(send(GET, s"/api/v2/issues/ATTI-1/attachments/$id")))
  }

  @Test def sharedFilesAreLinkedAndUnlinked(): Unit = {
    val project = addProject("SHAI")
    addIssue(project, addIssueType("SHAI"), "Shared")
    // Shared files are read from a folder named after the project key under backlog.webdav.root,
    // so writing a file there makes it listable.
    val folder = Paths.get(app.configuration.getString("backlog.webdav.root").get, "SHAI")
    Files.createDirectories(folder)
    Files.write(folder.resolve("spec.txt"), "spec".getBytes("UTF-8"))
    // The root metadata listing gives the file's id, which is the id the issue links to.
    val file = (json(send(GET, "/api/v2/projects/SHAI/files/metadata/")).as[List[JsObject]].head \ "id").as[Long]
    assertEquals(List("spec.txt"), json(send(POST, "/api/v2/issues/SHAI-1/sharedFiles", Seq("fileId[]" -> file.toString))).as[List[JsObject]].map(f => (f \ "name").as[String]))
    assertEquals(1, json(send(GET, "/api/v2/issues/SHAI-1/sharedFiles")).as[List[JsObject]].size)
    assertEquals("spec.txt", (json(send(DELETE, s"/api/v2/issues/SHAI-1/sharedFiles/$file")) \ "name").as[String])
    assertEquals(Nil, json(send(GET, "/api/v2/issues/SHAI-1/sharedFiles")).as[List[JsObject]])
    // Linking with no fileId[] at all is refused.
    assertEquals(BAD_REQUEST, status(send(POST, "/api/v2/issues/SHAI-1/sharedFiles", Nil)))
  }

  @Test def theScheduledJobsIndexAndUnindexIssuesForKeywords(): Unit = {
    val project = addProject("KEYI")
    val bug = addIssueType("KEYI")
    addIssue(project, bug, "Printer jams", "description" -> "paper everywhere")
    addIssue(project, bug, "Screen flickers")
    // Only KEYI-1 holds both words, printer in its summary and paper in its description, so the
    // count is expected to reach 1 once the issue is indexed.
    val search = s"/api/v2/issues/count?projectId[]=$project&keyword=paper%20printer"
    assertTrue(eventually((json(send(GET, search)) \ "count").as[Int] == 1))
    // The comment puts paper on KEYI-2, and deleting KEYI-1 is expected to take it out of the
    // index. The search should therefore settle on KEYI-2 alone.
    status(send(PATCH, "/api/v2/issues/KEYI-2", Seq("comment" -> "the paper tray")))
    status(send(DELETE, "/api/v2/issues/KEYI-1"))
    assertTrue(eventually(keys(s"/api/v2/issues?projectId[]=$project&keyword=paper") == List("KEYI-2")))
  }

  @Test def cleanupRemovesOnlyOldTemporaryAttachments(): Unit = {
    // Builds a separate app whose temporary attachments expire at once. Every request below passes
    // to = expiring so that it reaches that app and not the shared one.
    val expiring = build("backlog.temporaryAttachment.lifetime" -> "0s")
    val project = (json(send(POST, "/api/v2/projects", Seq("name" -> "Clean", "key" -> "CLEANI"), to = expiring)) \ "id").as[Long]
    val bug = (json(send(POST, "/api/v2/projects/CLEANI/issueTypes", Seq("name" -> "Bug", "color" -> "#d32f2f"), to = expiring)) \ "id").as[Long]
    val kept = (json(upload("kept.txt", "kept".getBytes("UTF-8"), to = expiring)) \ "id").as[Long]
    status(upload("dropped.txt", "dropped".getBytes("UTF-8"), to = expiring))
    // Attaching kept.txt to an issue takes it out of the temporary set, while dropped.txt stays
    // temporary.
    assertEquals(CREATED, status(send(POST, "/api/v2/issues", Seq("projectId" -> project.toString, "summary" -> "Keeps", "issueTypeId" -> bug.toString,
      "priorityId" -> "3", "attachmentId[]" -> kept.toString), to = expiring)))
    // Calls the cleanup directly and blocks for up to five seconds while it runs.
    Await.result(expiring.injector.instanceOf[TemporaryAttachmentApplicationService].cleanup(), 5.seconds)
    val usage = json(send(GET, "/api/v2/space/diskUsage", to = expiring))
    // The 4 bytes are the content of kept.txt, now an issue attachment. The expired dropped.txt is
    // gone, so temporary usage is 0.
    assertEquals((4L, 0L), ((usage \ "issue").as[Long], (usage \ "temporary").as[Long]))
  }

  @Test def deletingAnIssueTypeMovesItsIssuesToTheSubstitute(): Unit = {
    val project = addProject("MOVEI")
    val bug = addIssueType("MOVEI")
    val task = addIssueType("MOVEI", "Task")
    addIssue(project, bug, "Moved")
    // The form names the issue type that takes over the issues of the deleted one.
    assertEquals(OK, status(send(DELETE, s"/api/v2/projects/MOVEI/issueTypes/$bug", Seq("substituteIssueTypeId" -> task.toString))))
    assertEquals("Task", (json(send(GET, "/api/v2/issues/MOVEI-1")) \ "issueType" \ "name").as[String])
  }
}
