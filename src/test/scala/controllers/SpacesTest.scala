/*
 * Checks the space-wide endpoints: the space and environment of the request, the logo, the
 * notification text, disk usage and its capacity, and CORS preflight. The disk usage tests store
 * through FileStore directly and compare before and after values. Other tests store files in the
 * same space, so absolute totals would not hold.
 */
package controllers

import backlog.domain.model.file.{FileStore, StoredFileKind}
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.SpaceId
import backlog.support.IOContextProvider
import org.junit.Assert._
import org.junit.Test
import play.api.test.Helpers._
import apitest.Bearer
import apitest.ApiTest._

import scala.concurrent.Await
import scala.concurrent.duration._

class SpacesTest {

  @Test def spaceOfTheRequest(): Unit = {
    val space = json(send(GET, "/api/v2/space"))
    // The request resolves to the space owned by user 1. Naming another spaceKey gives 404.
    assertEquals("nulab", (space \ "spaceKey").as[String])
    assertEquals(1L, (space \ "ownerId").as[Long])
    assertEquals(NOT_FOUND, status(send(GET, "/api/v2/space?spaceKey=other")))
  }

  @Test def environmentNamesTheSettingAndTheSpace(): Unit = {
    val environment = json(send(GET, "/api/v2/space/environment"))
    assertEquals("development", (environment \ "name").as[String])
    assertEquals(1L, (environment \ "spaceId").as[Long])
  }

  @Test def logoIsThePlaceholderImage(): Unit = {
    val result = send(GET, "/api/v2/space/image")
    assertEquals(OK, status(result))
    assertEquals(Some("image/png"), contentType(result))
    val bytes = contentAsBytes(result)(defaultAwaitTimeout, app.materializer)
    // Bytes 1 to 3 of a PNG file spell PNG, so this checks the body is a PNG without comparing the
    // whole image.
    assertEquals("PNG", new String(bytes.slice(1, 4).toArray))
  }

  @Test def notificationIsEmptyUntilSetThenAnswersWhatWasSet(): Unit = {
    assertEquals("", (json(send(GET, "/api/v2/space/notification")) \ "content").as[String])
    // A PUT replaces the text, and the next GET answers what was set.
    assertEquals(OK, status(send(PUT, "/api/v2/space/notification", Seq("content" -> "Maintenance tonight"))))
    assertEquals("Maintenance tonight", (json(send(GET, "/api/v2/space/notification")) \ "content").as[String])
  }

  @Test def onlyAdministratorsSetTheNotification(): Unit = {
    // A user with no administrator role is refused.
    val result = send(PUT, "/api/v2/space/notification", Seq("content" -> "x"), Seq(Bearer(addUser("notifier"))), key = None)
    assertEquals(FORBIDDEN, status(result))
  }

  @Test def diskUsageSumsWhatIsStored(): Unit = {
    val before = json(send(GET, "/api/v2/space/diskUsage"))
    // Stores 300 bytes as a wiki file of project 7. The wiki total rises by exactly 300, the issue
    // total is unchanged, and the per-project details include project 7.
    Await.result(instance[FileStore].store(SpaceId(1), Some(ProjectId(7)), StoredFileKind.Wiki, "a.txt", new Array[Byte](300))(
      instance[IOContextProvider].get()), 5.seconds)
    val after = json(send(GET, "/api/v2/space/diskUsage"))
    assertEquals((before \ "wiki").as[Long] + 300, (after \ "wiki").as[Long])
    assertEquals((before \ "issue").as[Long], (after \ "issue").as[Long])
    assertTrue((after \ "details").as[List[play.api.libs.json.JsObject]].exists(d => (d \ "projectId").as[Long] == 7 && (d \ "wiki").as[Long] >= 300))
    // The capacity is 100 MiB, that is 104857600 bytes.
    assertEquals(100L * 1024 * 1024, (after \ "capacity").as[Long])
  }

  @Test def storingPastTheCapacityFails(): Unit = {
    // 101 MiB alone exceeds the 100 MiB capacity. Await.ready does not rethrow, so
    // value.get.failed.get extracts the exception to check its type.
    val store = instance[FileStore].store(SpaceId(1), None, StoredFileKind.Issue, "big", new Array[Byte](101 * 1024 * 1024))(
      instance[IOContextProvider].get())
    assertTrue(Await.ready(store, 5.seconds).value.get.failed.get.isInstanceOf[backlog.domain.model.error.StorageLimitException])
  }

  @Test def preflightAnswersOnAnyPath(): Unit = {
    // Preflight needs no credential, answers on any path, allows any origin and lists PATCH among
    // the methods.
    val result = send(OPTIONS, "/api/v2/anything/at/all", key = None)
    assertEquals(OK, status(result))
    assertEquals(Some("*"), header("Access-Control-Allow-Origin", result))
    assertTrue(header("Access-Control-Allow-Methods", result).get.contains("PATCH"))
  }
}
