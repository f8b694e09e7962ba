/*
 * Runs pull request endpoints against real Git repositories. withRepository adds a project and
 * builds a temporary working repository with one commit on main and a branch feature at the same
 * commit. It pushes every branch into two bare repositories, app.git and lib.git, under the
 * project's folder in the configured Git root, then hands the test app's pull-request path. Its
 * finally block removes both the bare repositories and the working copy. The add helper fills in a
 * default pull request from feature into main; numbers and count read results back.
 */
package controllers

import java.io.File
import java.nio.file.Files

import apitest.ApiTest._
import apitest.Bearer
import backlog.domain.model.notification.NotificationRepository
import backlog.domain.model.space.UserId
import backlog.support.IOContextProvider
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.util.FileUtils
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsObject, JsValue}
import play.api.test.Helpers._

import scala.concurrent.Await
import scala.concurrent.duration._

class PullRequestsTest {

  /** Runs the test on a new project with bare repositories app.git and lib.git, each with the branches main and feature pushed. */
  private def withRepository(key: String)(test: String => Unit): Unit = {
    // status forces the request to complete. Its result is not checked.
    status(send(POST, "/api/v2/projects", Seq("name" -> key, "key" -> key)))
    val root = new File(app.configuration.getString("backlog.git.root").get, key)
    val work = Files.createTempDirectory("git").toFile
    try {
      val git = Git.init().setDirectory(work).setInitialBranch("main").call()
      Files.write(new File(work, "a.txt").toPath, "a".getBytes("UTF-8"))
      git.add().addFilepattern("a.txt").call()
      git.commit().setMessage("First").call()
      // feature is created at the single commit, so the two branches differ in name only.
      git.branchCreate().setName("feature").call()
      for (name <- List("app", "lib")) {
        Git.init().setBare(true).setDirectory(new File(root, s"$name.git")).call().close()
        // setPushAll sends both main and feature to each bare repository.
        git.push().setRemote(new File(root, s"$name.git").toURI.toString).setPushAll().call()
      }
      git.close()
      test(s"/api/v2/projects/$key/git/repositories/app/pullRequests")
    } finally {
      // Runs even when the test fails, so the repositories and the temporary copy do not stay on
      // disk.
      FileUtils.delete(root, FileUtils.RECURSIVE)
      FileUtils.delete(work, FileUtils.RECURSIVE)
    }
  }

  private def add(path: String, fields: (String, String)*) =
    // Builds a Map so a field passed in replaces the default of the same name instead of adding a
    // second value. Field order in the resulting Seq is not fixed.
    send(POST, path, (Map("summary" -> "Change", "description" -> "", "base" -> "main", "branch" -> "feature") ++ fields).toSeq)

  private def numbers(path: String): List[Int] = json(send(GET, path)).as[List[JsObject]].map(p => (p \ "number").as[Int])

  private def count(path: String): Int = (json(send(GET, path)) \ "count").as[Int]

  /**
   * Uploads content as a.txt and answers the attachment id as a string, ready to send as
   * attachmentId[].
   */
  private def uploaded(content: String): String = (json(upload("a.txt", content.getBytes("UTF-8"))) \ "id").as[Long].toString

  @Test def addNumbersByRepositoryRecordsAndNotifies(): Unit = withRepository("PRADD") { path =>
    val user = addUser("pradd").toString
    val created = add(path, "summary" -> "First", "notifiedUserId[]" -> user)
    assertEquals(CREATED, status(created))
    val pullRequest = json(created)
    assertEquals((1, "main", "feature", "Open"), ((pullRequest \ "number").as[Int], (pullRequest \ "base").as[String], (pullRequest \ "branch").as[String],
      (pullRequest \ "status" \ "name").as[String]))
    // Numbering goes per repository: app reaches 2 while lib starts again at 1.
    assertEquals(2, (json(add(path)) \ "number").as[Int])
    assertEquals(1, (json(add(path.replace("/app/", "/lib/"))) \ "number").as[Int])
    // The last entry of the listing filtered to activity type 9 carries the first pull request's
    // JSON as its content.
    val activity = json(send(GET, "/api/v2/projects/PRADD/activities?activityTypeId[]=9")).as[List[JsObject]].last
    assertEquals(pullRequest, (activity \ "content").as[JsObject])
    implicit val io = instance[IOContextProvider].get()
    // The notified user holds exactly one notification, and its reason id is 5.
    assertEquals(List(5), Await.result(instance[NotificationRepository].notificationsOf(UserId(user.toLong)), 5.seconds).map(_.reason.id))
  }

  @Test def addRefusesWhatTheRepositoryOrSpaceLacks(): Unit = withRepository("PRBAD") { path =>
    // Each field set alone fails the request: an unknown branch, an unknown or empty base, or an
    // unknown notified user, assignee or issue. The zero count that follows shows that none of
    // them created anything.
    for (fields <- List(Seq("branch" -> "nosuch"), Seq("base" -> "nosuch"), Seq("base" -> ""), Seq("notifiedUserId[]" -> "9999"),
      Seq("assigneeId" -> "9999"), Seq("issueId" -> "9999")))
      assertEquals(BAD_REQUEST, status(add(path, fields: _*)))
    assertEquals(0, count(path + "/count"))
    // An unknown repository answers 404 rather than 400.
    assertEquals(NOT_FOUND, status(add(path.replace("/app/", "/nosuch/"))))
  }

  @Test def listFiltersAndCounts(): Unit = withRepository("PRLIST") { path =>
    val user = addUser("prlist").toString
    val issueType = (json(send(POST, "/api/v2/projects/PRLIST/issueTypes", Seq("name" -> "Bug", "color" -> "#d32f2f"))) \ "id").as[Long]
    val issue = (json(send(POST, "/api/v2/issues", Seq("projectId" -> (json(send(GET, "/api/v2/projects/PRLIST")) \ "id").as[Long].toString, "summary" -> "Bug", "issueTypeId" -> issueType.toString,
      "priorityId" -> "3"))) \ "id").as[Long].toString
    // Creates pull request 1 with an assignee, 2 linked to the issue, and 3 with neither.
    List(Seq("assigneeId" -> user), Seq("issueId" -> issue), Seq()).foreach(fields => status(add(path, fields: _*)))
    assertEquals(List(3, 2, 1), numbers(path))
    // Listings run newest first. Each filter picks out its one pull request, and statusId 2
    // matches none because all three stay Open.
    assertEquals((List(1), List(2), Nil), (numbers(s"$path?assigneeId[]=$user"), numbers(s"$path?issueId[]=$issue"), numbers(s"$path?statusId[]=2")))
    // offset=1 skips the newest; count=1 keeps only the newest.
    assertEquals((List(2, 1), List(3)), (numbers(s"$path?offset=1"), numbers(s"$path?count=1")))
    // The count endpoint ignores count, so statusId 1 still gives all 3. Combined filters must all
    // hold, leaving 1.
    assertEquals((3, 3, 1), (count(s"$path/count"), count(s"$path/count?statusId[]=1&count=1"), count(s"$path/count?createdUserId[]=1&issueId[]=$issue")))
    assertEquals(BAD_REQUEST, status(send(GET, s"$path?statusId[]=4")))
  }

  @Test def readAndPatchByNumberForMembers(): Unit = withRepository("PRONE") { path =>
    val user = addUser("prone").toString
    status(add(path, "summary" -> "Old", "assigneeId" -> user))
    // An empty assigneeId clears the assignee, and comment is stored as a comment on the pull
    // request.
    val patched = json(send(PATCH, s"$path/1", Seq("summary" -> "New", "assigneeId" -> "", "comment" -> "Why", "notifiedUserId[]" -> user)))
    assertEquals(("New", None), ((patched \ "summary").as[String], (patched \ "assignee" \ "id").asOpt[Long]))
    // A later GET answers exactly what the PATCH answered.
    assertEquals(patched, json(send(GET, s"$path/1")))
    assertEquals("Why", (json(send(GET, s"$path/1/comments")) \ 0 \ "content").as[String])
    assertEquals(NOT_FOUND, status(send(GET, s"$path/9")))
    assertEquals(NOT_FOUND, status(send(PATCH, s"$path/9", Seq("summary" -> "x"))))
    val outsider = Seq(Bearer(addUser("proutsider")))
    // A non-member is refused both the single pull request and the listing. Once added to the
    // project, the same user may read it.
    assertEquals(FORBIDDEN, status(send(GET, s"$path/1", headers = outsider, key = None)))
    assertEquals(FORBIDDEN, status(send(GET, path, headers = outsider, key = None)))
    status(send(POST, "/api/v2/projects/PRONE/users", Seq("userId" -> user)))
    assertEquals(OK, status(send(GET, s"$path/1", headers = Seq(Bearer(user.toLong)), key = None)))
  }

  @Test def pullRequestsAndTheirCommentsTakeStars(): Unit = withRepository("PRSTAR") { path =>
    val id = (json(add(path, "summary" -> "Starred")) \ "id").as[Long]
    val comment = (json(send(POST, s"$path/1/comments", Seq("content" -> "nice"))) \ "id").as[Long]
    assertEquals(NO_CONTENT, status(send(POST, "/api/v2/stars", Seq("pullRequestId" -> id.toString))))
    assertEquals(NO_CONTENT, status(send(POST, "/api/v2/stars", Seq("pullRequestCommentId" -> comment.toString))))
    // Stars are listed newest first, so the comment star precedes the pull request star.
    val stars = json(send(GET, "/api/v2/users/1/stars?count=2")).as[List[JsObject]]
    val urls = stars.map(s => (s \ "url").as[String])
    // The comment URL ends with a fragment naming the comment id after the pull request URL.
    assertTrue(urls.toString, urls.head.endsWith(s"$path/1#comment-$comment") && urls(1).endsWith(s"$path/1"))
    assertEquals("#1 Starred", (stars(1) \ "title").as[String])
  }

  @Test def commentsArePagedCountedAndChanged(): Unit = withRepository("PRCOM") { path =>
    status(add(path))
    val ids = List("a", "b", "c").map(c => (json(send(POST, s"$path/1/comments", Seq("content" -> c))) \ "id").as[Long])
    def contents(query: String) = json(send(GET, s"$path/1/comments$query")).as[List[JsObject]].map(c => (c \ "content").as[String])
    // The default order is newest first; order=asc with count=2 gives the oldest two.
    assertEquals((List("c", "b", "a"), List("a", "b")), (contents(""), contents("?order=asc&count=2")))
    // minId and maxId exclude their own comments, leaving only b between a and c.
    assertEquals(List("b"), contents(s"?minId=${ids.head}&maxId=${ids(2)}"))
    assertEquals(3, count(s"$path/1/comments/count"))
    assertEquals("B", (json(send(PATCH, s"$path/1/comments/${ids(1)}", Seq("content" -> "B"))) \ "content").as[String])
    // An edited comment keeps its place in the list.
    assertEquals(List("c", "B", "a"), contents(""))
    assertEquals(11, (json(send(GET, "/api/v2/projects/PRCOM/activities?activityTypeId[]=11&count=1")) \ 0 \ "type").as[Int])
    // Empty content is refused.
    assertEquals(BAD_REQUEST, status(send(POST, s"$path/1/comments", Seq("content" -> ""))))
    assertEquals(NOT_FOUND, status(send(PATCH, s"$path/1/comments/9999", Seq("content" -> "x"))))
  }

  @Test def attachmentsAreListedDownloadedAndDeleted(): Unit = withRepository("PRFILE") { path =>
    status(add(path, "attachmentId[]" -> uploaded("abc")))
    status(send(POST, s"$path/1/comments", Seq("content" -> "more", "attachmentId[]" -> uploaded("de"))))
    val files = json(send(GET, s"$path/1/attachments")).as[List[JsObject]]
    // Attachments of both the pull request and its comments are listed: abc is 3 bytes and de is
    // 2.
    assertEquals(List(3, 2), files.map(f => (f \ "size").as[Int]))
    val id = (files.head \ "id").as[Long]
    assertEquals("abc", contentAsString(send(GET, s"$path/1/attachments/$id"))(defaultAwaitTimeout, app.materializer))
    // DELETE answers the JSON of the removed attachment, and a second delete gives 404.
    assertEquals(files.head, json(send(DELETE, s"$path/1/attachments/$id")))
    assertEquals(1, json(send(GET, s"$path/1/attachments")).as[List[JsValue]].size)
    assertEquals(NOT_FOUND, status(send(DELETE, s"$path/1/attachments/$id")))
  }
}
