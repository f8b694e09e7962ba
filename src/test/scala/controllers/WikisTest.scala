/*
 * Drives the wiki API end to end through the HTTP helpers from apitest.ApiTest, and checks the
 * statuses and JSON fields of the answers. Each test adds its own project, and every test in this
 * class uses a project key and user names that no other test here uses. Most tests create pages
 * with addPage and then read them back with names or json. Checks on work that finishes later,
 * such as the full-text index, go through eventually.
 */
package controllers

import java.nio.file.{Files, Paths}
import java.util.concurrent.TimeUnit

import apitest.ApiTest._
import apitest.{Bearer, SmtpListener}
import backlog.application.job.OptimizingPageIndexApplicationService
import backlog.domain.model.fulltext.PageIndex
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsObject, JsValue}
import play.api.test.Helpers._
import schedulers.OptimizingPageIndexJobScheduler

class WikisTest {

  /**
   * The project's name and key are both set to the given key. The method returns the new project's
   * numeric id.
   */
  private def addProject(key: String): Long = (json(send(POST, "/api/v2/projects", Seq("name" -> key, "key" -> key))) \ "id").as[Long]

  /**
   * The extra fields go after the defaults, and toMap keeps the last value for each key, so an
   * extra field replaces a default. For example, addPage(p, "Printer", "content" -> "toner
   * cartridge") sends "toner cartridge" as the content instead of "about Printer".
   */
  private def addPage(projectId: Long, name: String, fields: (String, String)*): JsValue =
    json(send(POST, "/api/v2/wikis", (Seq("projectId" -> projectId.toString, "name" -> name, "content" -> s"about $name") ++ fields).toMap.toSeq))

  private def id(page: JsValue): Long = (page \ "id").as[Long]

  /**
   * With in empty, this reads each list element's own name. Otherwise it reads the name of the
   * object nested under that key, as with "page" for recently viewed wikis.
   */
  private def names(path: String, in: String = ""): List[String] =
    json(send(GET, path)).as[List[JsObject]].map(p => ((if (in.isEmpty) p else (p \ in).as[JsObject]) \ "name").as[String])

  /**
   * Makes up to 60 tries, sleeping 500 ms before each one, so the wait is about 30 seconds. The
   * iterator is lazy, so exists stops at the first true and returns false only if every try fails.
   */
  private def eventually(condition: => Boolean): Boolean = Iterator.fill(60)({ Thread.sleep(500); condition }).exists(identity)

  @Test def addAnswersThePageAndRefusesTakenOrEmptyNames(): Unit = {
    val project = addProject("WIKIADD")
    val created = send(POST, "/api/v2/wikis", Seq("projectId" -> project.toString, "name" -> "Home", "content" -> "Welcome"))
    assertEquals(CREATED, status(created))
    assertTrue(header(LOCATION, created).get.endsWith(s"/api/v2/wikis/${id(json(created))}"))
    assertEquals(("Home", "Welcome"), ((json(created) \ "name").as[String], (json(created) \ "content").as[String]))
    // Expects the project's activities, filtered by type 5, to begin with an entry of that type
    // once the page has been added.
    assertEquals(5, (json(send(GET, "/api/v2/projects/WIKIADD/activities?activityTypeId[]=5")).as[List[JsObject]].head \ "type").as[Int])
    // "Home" is already taken in this project, so a second page with that name is refused.
    assertEquals(BAD_REQUEST, status(send(POST, "/api/v2/wikis", Seq("projectId" -> project.toString, "name" -> "Home", "content" -> ""))))
    assertEquals(BAD_REQUEST, status(send(POST, "/api/v2/wikis", Seq("projectId" -> project.toString, "name" -> "", "content" -> "x"))))
    // The same name with empty content is accepted in another project. So empty content is
    // allowed, and a name is only taken within one project.
    assertEquals(CREATED, status(send(POST, "/api/v2/wikis", Seq("projectId" -> addProject("WIKIADDB").toString, "name" -> "Home", "content" -> ""))))
  }

  @Test def listCountAndTagsOfAProject(): Unit = {
    val project = addProject("WIKILIST")
    Seq("[api][draft] Endpoints", "[api] Errors", "Plain").foreach(addPage(project, _))
    // Pages are listed by name in code-point order, where 'P' sorts before '['.
    assertEquals(List("Plain", "[api] Errors", "[api][draft] Endpoints"), names("/api/v2/wikis?projectIdOrKey=WIKILIST"))
    // The count takes the numeric id, whereas the other calls take the key. So projectIdOrKey
    // accepts either form.
    assertEquals(3, (json(send(GET, s"/api/v2/wikis/count?projectIdOrKey=$project")) \ "count").as[Int])
    // Tags come from the bracketed prefixes of the names. "api" appears on two pages but is listed
    // once.
    assertEquals(List("api", "draft"), json(send(GET, "/api/v2/wikis/tags?projectIdOrKey=WIKILIST")).as[List[String]])
    // Without projectIdOrKey, the list and the count answer this message. Tags are only checked
    // for their status.
    Seq("/api/v2/wikis", "/api/v2/wikis/count").foreach(path =>
      assertEquals("Expect projectIdOrKey", (json(send(GET, path)) \ "errors" \ 0 \ "message").as[String]))
    assertEquals(BAD_REQUEST, status(send(GET, "/api/v2/wikis/tags")))
  }

  @Test def updateKeepsTheOldVersionsAndDeleteAnswersThePageAsItWas(): Unit = {
    val project = addProject("WIKIUPD")
    val page = id(addPage(project, "[spec] Draft"))
    addPage(project, "Taken")
    assertEquals(List("spec"), (json(send(GET, s"/api/v2/wikis/$page")) \ "tags").as[List[String]])
    assertEquals("second", (json(send(PATCH, s"/api/v2/wikis/$page", Seq("content" -> "second"))) \ "content").as[String])
    assertEquals("Final", (json(send(PATCH, s"/api/v2/wikis/$page", Seq("name" -> "Final", "content" -> "third"))) \ "name").as[String])
    // Renaming to a name that another page in the project holds is refused.
    assertEquals(BAD_REQUEST, status(send(PATCH, s"/api/v2/wikis/$page", Seq("name" -> "Taken"))))
    val history = json(send(GET, s"/api/v2/wikis/$page/history?order=asc")).as[List[JsObject]]
    // The history holds only the earlier contents. The current content, "third", is not in it.
    assertEquals(List((1, "about [spec] Draft"), (2, "second")), history.map(v => ((v \ "version").as[Int], (v \ "content").as[String])))
    assertEquals(List(1), json(send(GET, s"/api/v2/wikis/$page/history?maxId=2")).as[List[JsObject]].map(v => (v \ "version").as[Int]))
    // Delete answers with the page as it was, including its last content.
    assertEquals("third", (json(send(DELETE, s"/api/v2/wikis/$page")) \ "content").as[String])
    assertEquals(NOT_FOUND, status(send(GET, s"/api/v2/wikis/$page")))
    // With count=2, the deletion's type 7 comes before the updates' type 6.
    assertEquals(List(7, 6), json(send(GET, "/api/v2/projects/WIKIUPD/activities?activityTypeId[]=6&activityTypeId[]=7&count=2")).as[List[JsObject]]
      .map(a => (a \ "type").as[Int]))
  }

  @Test def attachmentsAreAddedListedDownloadedAndDeleted(): Unit = {
    val page = id(addPage(addProject("WIKIATT"), "Files"))
    val temporary = (json(upload("plan.txt", "plan".getBytes("UTF-8"))) \ "id").as[Long]
    // The upload's id is used to attach the file, and later to download and delete it from the
    // page.
    assertEquals(List("plan.txt"), json(send(POST, s"/api/v2/wikis/$page/attachments", Seq("attachmentId[]" -> temporary.toString))).as[List[JsObject]]
      .map(a => (a \ "name").as[String]))
    assertEquals(List("plan.txt"), names(s"/api/v2/wikis/$page/attachments"))
    // contentAsString needs a materializer, which is passed explicitly from the test app.
    assertEquals("plan", contentAsString(send(GET, s"/api/v2/wikis/$page/attachments/$temporary"))(defaultAwaitTimeout, app.materializer))
    assertEquals("plan.txt", (json(send(DELETE, s"/api/v2/wikis/$page/attachments/$temporary")) \ "name").as[String])
    assertEquals(NOT_FOUND, status(send(GET, s"/api/v2/wikis/$page/attachments/$temporary")))
    // Attaching with no attachmentId[] is refused.
    assertEquals(BAD_REQUEST, status(send(POST, s"/api/v2/wikis/$page/attachments", Nil)))
  }

  @Test def sharedFilesAreLinkedAndUnlinked(): Unit = {
    val page = id(addPage(addProject("WIKISHA"), "Shared"))
    // Writes the file straight into the project's folder under backlog.webdav.root, the layout
    // that the WebDAV storage reads. Its id is then taken from the metadata listing of the
    // folder's root.
    val folder = Paths.get(app.configuration.getString("backlog.webdav.root").get, "WIKISHA")
    Files.createDirectories(folder)
    Files.write(folder.resolve("spec.txt"), "spec".getBytes("UTF-8"))
    val file = (json(send(GET, "/api/v2/projects/WIKISHA/files/metadata/")).as[List[JsObject]].head \ "id").as[Long]
    assertEquals(List("spec.txt"), json(send(POST, s"/api/v2/wikis/$page/sharedFiles", Seq("fileId[]" -> file.toString))).as[List[JsObject]]
      .map(f => (f \ "name").as[String]))
    assertEquals(List("spec.txt"), names(s"/api/v2/wikis/$page/sharedFiles"))
    assertEquals(List("spec.txt"), (json(send(GET, s"/api/v2/wikis/$page")) \ "sharedFiles").as[List[JsObject]].map(f => (f \ "name").as[String]))
    assertEquals("spec.txt", (json(send(DELETE, s"/api/v2/wikis/$page/sharedFiles/$file")) \ "name").as[String])
    assertEquals(Nil, json(send(GET, s"/api/v2/wikis/$page/sharedFiles")).as[List[JsObject]])
  }

  @Test def recentlyViewedWikisNewestFirst(): Unit = {
    val project = addProject("WIKISEEN")
    val pages = Seq("One", "Two").map(name => id(addPage(project, name)))
    // Reading each page records it as viewed, with "Two" read last.
    pages.foreach(page => status(send(GET, s"/api/v2/wikis/$page")))
    // take(2) checks only the newest two entries. offset=1 with count=1 then skips the newest.
    assertEquals(List("Two", "One"), names("/api/v2/users/myself/recentlyViewedWikis", "page").take(2))
    assertEquals(List("One"), names("/api/v2/users/myself/recentlyViewedWikis?offset=1&count=1", "page"))
  }

  @Test def importKeepsTheGivenUsersAndTimes(): Unit = {
    val author = addUser("wikiauthor")
    val imported = send(POST, "/api/v2/wikis/import", Seq("projectId" -> addProject("WIKIIMP").toString, "name" -> "Old", "content" -> "text",
      "createdUserId" -> author.toString, "created" -> "2020-01-02T03:04:05Z", "updated" -> "2020-02-03T04:05:06Z"))
    assertEquals(CREATED, status(imported))
    // The given user stands as both creator and updater, and the given times are answered
    // unchanged.
    assertEquals(("wikiauthor", "2020-01-02T03:04:05Z", "wikiauthor", "2020-02-03T04:05:06Z"), ((json(imported) \ "createdUser" \ "userId").as[String],
      (json(imported) \ "created").as[String], (json(imported) \ "updatedUser" \ "userId").as[String], (json(imported) \ "updated").as[String]))
  }

  @Test def theScheduledJobIndexesPagesAndTheIndexIsMerged(): Unit = {
    val project = addProject("WIKIKEY")
    val page = id(addPage(project, "Printer", "content" -> "toner cartridge"))
    val index = instance[PageIndex]
    // The index catches up only after a delay, so each check polls. search answers the set of
    // matching page ids.
    assertTrue(eventually(index.search("toner") == Set(page)))
    status(send(PATCH, s"/api/v2/wikis/$page", Seq("content" -> "paper tray")))
    // After the update, the new word must be found and the replaced word must no longer match.
    assertTrue(eventually(index.search("paper") == Set(page) && index.search("toner").isEmpty))
    status(send(DELETE, s"/api/v2/wikis/$page"))
    assertTrue(eventually(index.search("printer").isEmpty))
    // Runs the optimization directly, then expects the scheduler's cancellable to still be live.
    instance[OptimizingPageIndexApplicationService].optimize()
    assertFalse(instance[OptimizingPageIndexJobScheduler].cancellable.isCancelled)
  }

  @Test def nonMembersMayNotReadOrWritePages(): Unit = {
    val page = id(addPage(addProject("WIKIPRIV"), "Secret"))
    val outsider = Bearer(addUser("wikioutsider"))
    // With key set to None, the requests carry only the outsider's Bearer header.
    assertEquals(FORBIDDEN, status(send(GET, s"/api/v2/wikis/$page", headers = Seq(outsider), key = None)))
    assertEquals(FORBIDDEN, status(send(GET, "/api/v2/wikis?projectIdOrKey=WIKIPRIV", headers = Seq(outsider), key = None)))
    assertEquals(FORBIDDEN, status(send(PATCH, s"/api/v2/wikis/$page", Seq("content" -> "x"), headers = Seq(outsider), key = None)))
  }

  @Test def mailNotifyMailsTheProjectsMembers(): Unit = {
    val smtp = new SmtpListener
    // Builds a separate app whose mail goes to the local listener. Every request in this test is
    // sent to that app through to = mailing.
    val mailing = build("backlog.mail.smtpHost" -> s"localhost:${smtp.port}")
    val project = (json(send(POST, "/api/v2/projects", Seq("name" -> "Mail", "key" -> "WIKIMAIL"), to = mailing)) \ "id").as[Long]
    val member = addUser("wikireader", to = mailing)
    status(send(POST, "/api/v2/projects/WIKIMAIL/users", Seq("userId" -> member.toString), to = mailing))
    assertEquals(CREATED, status(send(POST, "/api/v2/wikis", Seq("projectId" -> project.toString, "name" -> "News", "content" -> "",
      "mailNotify" -> "true"), to = mailing)))
    // Each poll waits up to 20 seconds and gives null when nothing arrives. takeWhile ends at the
    // first null, and exists stops at the first mail to the member that names the page.
    assertTrue(Iterator.continually(smtp.mails.poll(20, TimeUnit.SECONDS)).takeWhile(_ != null)
      .exists(mail => mail.contains("To: wikireader@example.com") && mail.contains("News")))
    smtp.stop()
  }
}
