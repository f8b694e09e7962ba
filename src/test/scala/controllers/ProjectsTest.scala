/*
 * Exercises the project endpoints end to end through the send and json helpers. Each test first
 * adds its own project under a key no other test uses, so tests do not share project data. Calls
 * made with the helpers' default credentials act as the user the results show as admin (user id
 * 1), who becomes a member of each project it adds. Calls that pass a Bearer header with key =
 * None act as another user. Some tests write straight to the FileStore or to the shared-files
 * folder on disk, then check what the API reports.
 */
package controllers

import java.nio.file.{Files, Paths}

import backlog.domain.model.file.{FileStore, StoredFileKind}
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.SpaceId
import backlog.support.IOContextProvider
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsObject, JsValue}
import play.api.test.Helpers._
import apitest.Bearer
import apitest.ApiTest._

import scala.concurrent.Await
import scala.concurrent.duration._

class ProjectsTest {

  /**
   * Posts a project named after the key, adds any extra form fields, and answers the new numeric
   * id. The extra fields are appended after name and key rather than replacing them.
   */
  private def addProject(key: String, fields: (String, String)*): Long =
    (json(send(POST, "/api/v2/projects", Seq("name" -> s"Project $key", "key" -> key) ++ fields)) \ "id").as[Long]

  /**
   * Reads a JSON array of projects from the path and answers their projectKey values in response
   * order. It fails with a JSON error if the body is not an array of objects that carry that
   * field.
   */
  private def keys(path: String): List[String] = json(send(GET, path)).as[List[JsObject]].map(p => (p \ "projectKey").as[String])

  /**
   * Works like keys for any listing whose elements carry a name. It serves versions, categories,
   * issue types and the fixed space-wide lists.
   */
  private def names(path: String): List[String] = json(send(GET, path)).as[List[JsObject]].map(v => (v \ "name").as[String])

  @Test def addIsForAdministratorsAndMakesTheAdderAMember(): Unit = {
    // chartEnabled is sent along with name and key; the update test relies on it being false when
    // left out.
    addProject("ADDED", "chartEnabled" -> "true")
    assertTrue(keys("/api/v2/projects").contains("ADDED"))
    // A repeated key is refused, and so is the key lower, which otherwise differs from an accepted
    // key only in case.
    assertEquals(BAD_REQUEST, status(send(POST, "/api/v2/projects", Seq("name" -> "Again", "key" -> "ADDED"))))
    assertEquals(BAD_REQUEST, status(send(POST, "/api/v2/projects", Seq("name" -> "Lower", "key" -> "lower"))))
    // The new user belongs to no project. key = None drops the default credential, so the bearer
    // token alone identifies the caller.
    val byUser = send(POST, "/api/v2/projects", Seq("name" -> "Mine", "key" -> "MINE"), Seq(Bearer(addUser("projectless"))), key = None)
    assertEquals(FORBIDDEN, status(byUser))
  }

  @Test def listTakesMembershipAllAndArchived(): Unit = {
    addProject("LISTED")
    // Removing user 1 hides the project from the plain listing, which follows the caller's
    // membership, while all=true still shows it.
    assertEquals(OK, status(send(DELETE, "/api/v2/projects/LISTED/users", Seq("userId" -> "1"))))
    assertFalse(keys("/api/v2/projects").contains("LISTED"))
    assertTrue(keys("/api/v2/projects?all=true").contains("LISTED"))
    addProject("SHELVED")
    // The PATCH answers the updated project. After it, the archived filter puts this project on
    // the true side only.
    assertEquals(true, (json(send(PATCH, "/api/v2/projects/SHELVED", Seq("archived" -> "true"))) \ "archived").as[Boolean])
    assertTrue(keys("/api/v2/projects?archived=true").contains("SHELVED"))
    assertFalse(keys("/api/v2/projects?archived=false").contains("SHELVED"))
  }

  @Test def projectByIdOrKeyCountsAsViewed(): Unit = {
    val first = addProject("VIEWEDA")
    addProject("VIEWEDB")
    val byId = send(GET, s"/api/v2/projects/$first")
    assertEquals("VIEWEDA", (json(byId) \ "projectKey").as[String])
    // The response also names the project's numeric id in the X-Backlog-Project header.
    assertEquals(Some(first.toString), header("X-Backlog-Project", byId))
    assertEquals(first, (json(send(GET, "/api/v2/projects/VIEWEDA")) \ "id").as[Long])
    assertEquals(OK, status(send(GET, "/api/v2/projects/VIEWEDB")))
    val viewed = json(send(GET, "/api/v2/users/myself/recentlyViewedProjects")).as[List[JsObject]].map(v => (v \ "project" \ "projectKey").as[String])
    // Both lookups, by id and by key, count as views, and the most recent comes first. VIEWEDB,
    // fetched last, therefore leads VIEWEDA. The prefix filter drops projects viewed by other
    // tests.
    assertEquals(List("VIEWEDB", "VIEWEDA"), viewed.filter(_.startsWith("VIEWED")))
    assertEquals(NOT_FOUND, status(send(GET, "/api/v2/projects/NOSUCH")))
  }

  @Test def updateChangesTheFieldsGiven(): Unit = {
    addProject("OLDKEY")
    // Only name, key and subtaskingEnabled are sent. chartEnabled stays false because addProject
    // left it unset.
    val updated = json(send(PATCH, "/api/v2/projects/OLDKEY", Seq("name" -> "Renamed", "key" -> "NEWKEY", "subtaskingEnabled" -> "true")))
    assertEquals(("Renamed", "NEWKEY", true, false), ((updated \ "name").as[String], (updated \ "projectKey").as[String],
      (updated \ "subtaskingEnabled").as[Boolean], (updated \ "chartEnabled").as[Boolean]))
    // Once the key changes, the old key no longer resolves.
    assertEquals(NOT_FOUND, status(send(GET, "/api/v2/projects/OLDKEY")))
  }

  @Test def deleteAnswersTheProject(): Unit = {
    addProject("GONE")
    // DELETE answers the JSON of the project it removed.
    assertEquals("GONE", (json(send(DELETE, "/api/v2/projects/GONE")) \ "projectKey").as[String])
    assertEquals(NOT_FOUND, status(send(GET, "/api/v2/projects/GONE")))
  }

  @Test def imageAndDiskUsage(): Unit = {
    val id = addProject("USAGE")
    val image = send(GET, "/api/v2/projects/USAGE/image")
    // A project with no uploaded image still answers a PNG with a Last-Modified header.
    assertEquals(Some("image/png"), contentType(image))
    assertTrue(header(LAST_MODIFIED, image).isDefined)
    // Stores 120 bytes as an issue file of this project directly through FileStore. Awaiting the
    // store keeps the usage read after the write. diskUsage then reports 120 under issue and 0
    // under wiki.
    Await.result(instance[FileStore].store(SpaceId(1), Some(ProjectId(id)), StoredFileKind.Issue, "a", new Array[Byte](120))(
      instance[IOContextProvider].get()), 5.seconds)
    val usage = json(send(GET, "/api/v2/projects/USAGE/diskUsage"))
    assertEquals((120L, 0L), ((usage \ "issue").as[Long], (usage \ "wiki").as[Long]))
  }

  @Test def versionsAreAddedPatchedAndDeleted(): Unit = {
    addProject("VERSIONS")
    val added = json(send(POST, "/api/v2/projects/VERSIONS/versions", Seq("name" -> "1.0", "description" -> "first", "startDate" -> "2026-01-01")))
    val id = (added \ "id").as[Long]
    // An empty description clears the field, so asOpt answers None. name and startDate were not
    // sent and keep their values. An archived version still appears in the plain listing.
    val patched = json(send(PATCH, s"/api/v2/projects/VERSIONS/versions/$id", Seq("description" -> "", "archived" -> "true")))
    assertEquals(("1.0", None, "2026-01-01", true), ((patched \ "name").as[String], (patched \ "description").asOpt[String],
      (patched \ "startDate").as[String], (patched \ "archived").as[Boolean]))
    assertEquals(List("1.0"), names("/api/v2/projects/VERSIONS/versions"))
    assertEquals(OK, status(send(DELETE, s"/api/v2/projects/VERSIONS/versions/$id")))
    assertEquals(Nil, names("/api/v2/projects/VERSIONS/versions"))
  }

  @Test def categoriesAreAddedUpdatedAndDeleted(): Unit = {
    addProject("CATEGORIES")
    val id = (json(send(POST, "/api/v2/projects/CATEGORIES/categories", Seq("name" -> "Backend"))) \ "id").as[Long]
    // Both update and delete answer the category. A second delete of the same id gives 404.
    assertEquals("Frontend", (json(send(PATCH, s"/api/v2/projects/CATEGORIES/categories/$id", Seq("name" -> "Frontend"))) \ "name").as[String])
    assertEquals(List("Frontend"), names("/api/v2/projects/CATEGORIES/categories"))
    assertEquals("Frontend", (json(send(DELETE, s"/api/v2/projects/CATEGORIES/categories/$id")) \ "name").as[String])
    assertEquals(NOT_FOUND, status(send(DELETE, s"/api/v2/projects/CATEGORIES/categories/$id")))
  }

  @Test def issueTypesTakeAnAllowedColourAndASubstituteWhenDeleted(): Unit = {
    addProject("TYPES")
    def add(name: String, color: String) = send(POST, "/api/v2/projects/TYPES/issueTypes", Seq("name" -> name, "color" -> color))
    val bug = (json(add("Bug", "#d32f2f")) \ "id").as[Long]
    val task = (json(add("Task", "#1976d2")) \ "id").as[Long]
    // The colours accepted here and in the PATCH pass, while #123456 is refused, so colours come
    // from a fixed set.
    assertEquals(BAD_REQUEST, status(add("Odd", "#123456")))
    assertEquals("#388e3c", (json(send(PATCH, s"/api/v2/projects/TYPES/issueTypes/$task", Seq("color" -> "#388e3c"))) \ "color").as[String])
    // Deleting an issue type needs a substitute that is neither the type itself nor an unknown id.
    // Only the existing other type is accepted, and the answer is the deleted type.
    assertEquals(BAD_REQUEST, status(send(DELETE, s"/api/v2/projects/TYPES/issueTypes/$bug", Seq("substituteIssueTypeId" -> bug.toString))))
    assertEquals(BAD_REQUEST, status(send(DELETE, s"/api/v2/projects/TYPES/issueTypes/$bug", Seq("substituteIssueTypeId" -> "9999"))))
    assertEquals("Bug", (json(send(DELETE, s"/api/v2/projects/TYPES/issueTypes/$bug", Seq("substituteIssueTypeId" -> task.toString))) \ "name").as[String])
    assertEquals(List("Task"), names("/api/v2/projects/TYPES/issueTypes"))
  }

  @Test def membersAndAdministrators(): Unit = {
    addProject("MEMBERS")
    val member = addUser("member")
    val outsider = Bearer(addUser("outsider"))
    def users(path: String) = json(send(GET, path)).as[List[JsObject]].map(u => (u \ "userId").as[String])
    assertEquals(OK, status(send(POST, "/api/v2/projects/MEMBERS/users", Seq("userId" -> member.toString))))
    assertEquals(BAD_REQUEST, status(send(POST, "/api/v2/projects/MEMBERS/users", Seq("userId" -> member.toString))))
    // Order is admin then member, since the adder joined when the project was added.
    assertEquals(List("admin", "member"), users("/api/v2/projects/MEMBERS/users"))
    // An outsider may not even read categories. A plain member may read but may not add them until
    // made a project administrator.
    assertEquals(FORBIDDEN, status(send(GET, "/api/v2/projects/MEMBERS/categories", headers = Seq(outsider), key = None)))
    assertEquals(FORBIDDEN, status(send(POST, "/api/v2/projects/MEMBERS/categories", Seq("name" -> "x"), Seq(Bearer(member)), key = None)))
    assertEquals(OK, status(send(POST, "/api/v2/projects/MEMBERS/administrators", Seq("userId" -> member.toString))))
    assertEquals(List("member"), users("/api/v2/projects/MEMBERS/administrators"))
    assertEquals(OK, status(send(POST, "/api/v2/projects/MEMBERS/categories", Seq("name" -> "x"), Seq(Bearer(member)), key = None)))
    // Dropping the administrator role leaves membership in place. Removing membership then answers
    // the removed user.
    assertEquals(OK, status(send(DELETE, "/api/v2/projects/MEMBERS/administrators", Seq("userId" -> member.toString))))
    assertEquals(Nil, users("/api/v2/projects/MEMBERS/administrators"))
    assertEquals("member", (json(send(DELETE, "/api/v2/projects/MEMBERS/users", Seq("userId" -> member.toString))) \ "userId").as[String])
    assertEquals(List("admin"), users("/api/v2/projects/MEMBERS/users"))
  }

  @Test def fixedListsOfPrioritiesResolutionsAndStatuses(): Unit = {
    // These lists are space-wide, not tied to a project. Resolutions are checked only by their
    // count.
    assertEquals(List("High", "Normal", "Low"), names("/api/v2/priorities"))
    assertEquals(5, names("/api/v2/resolutions").size)
    assertEquals(List("Open", "In Progress", "Resolved", "Closed"), names("/api/v2/statuses"))
  }

  @Test def sharedFilesAreListedAndDownloaded(): Unit = {
    addProject("SHARED")
    // Shared files are read from a folder named by the project key under the configured WebDAV
    // root, so the test writes the tree straight to disk.
    val folder = Paths.get(app.configuration.getString("backlog.webdav.root").get, "SHARED", "docs")
    Files.createDirectories(folder.resolve("drafts"))
    Files.write(folder.resolve("notes.txt"), "shared notes".getBytes("UTF-8"))
    val listed = json(send(GET, "/api/v2/projects/SHARED/files/metadata/docs")).as[List[JsValue]]
    // The listing gives the directory drafts before the file notes.txt, each with its type.
    // count=1 keeps only the first entry.
    assertEquals(List("drafts" -> "directory", "notes.txt" -> "file"), listed.map(f => ((f \ "name").as[String], (f \ "type").as[String])))
    assertEquals(List("drafts"), json(send(GET, "/api/v2/projects/SHARED/files/metadata/docs?count=1")).as[List[JsValue]].map(f => (f \ "name").as[String]))
    // listed(1) is notes.txt by the assertion above. Its content, shared notes, is 12 bytes in
    // UTF-8, hence the Content-Length of 12.
    val download = send(GET, s"/api/v2/projects/SHARED/files/${(listed(1) \ "id").as[Long]}")
    assertEquals(Some("12"), header(CONTENT_LENGTH, download))
    assertEquals("shared notes", contentAsString(download)(defaultAwaitTimeout, app.materializer))
    // A count of 1001 is refused, and so is a path that climbs out of the project folder with ..
    // segments.
    assertEquals(BAD_REQUEST, status(send(GET, "/api/v2/projects/SHARED/files/metadata/docs?count=1001")))
    assertEquals(BAD_REQUEST, status(send(GET, "/api/v2/projects/SHARED/files/metadata/../../other")))
  }
}
