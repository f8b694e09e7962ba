/*
 * Tests of activities and webhooks, run through ApiTest.send against the one shared application as
 * the seed administrator, or as another user when a Bearer header is given together with key =
 * None. Every test makes a project under a key of its own, because all tests write to the same
 * running data. Activities are read back filtered, paged and limited to what the reader may see.
 * Webhooks are added, changed and deleted, and then a local HttpServer checks that a matching
 * activity is posted to its hook.
 */
package controllers

import java.net.InetSocketAddress
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import apitest.ApiTest._
import apitest.Bearer
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsObject, Json}
import play.api.test.Helpers._

class ActivitiesTest {

  /**
   * Answers the id of the new project from the response body; if the body holds no id, as[Long]
   * throws and the test fails there.
   */
  private def addProject(key: String): Long =
    (json(send(POST, "/api/v2/projects", Seq("name" -> s"Project $key", "key" -> key))) \ "id").as[Long]

  private def ok(result: scala.concurrent.Future[play.api.mvc.Result]): Unit = assertEquals(OK, status(result))

  /**
   * Fails with an exception unless the answer is a JSON array of objects.
   */
  private def activities(path: String): List[JsObject] = json(send(GET, path)).as[List[JsObject]]

  private def types(path: String): List[Int] = activities(path).map(a => (a \ "type").as[Int])

  @Test def changesAreRecordedWithTypeProjectUserAndContent(): Unit = {
    val id = addProject("ACTED")
    ok(send(POST, "/api/v2/projects/ACTED/versions", Seq("name" -> "1.0")))
    val member = addUser("actedmember")
    ok(send(POST, "/api/v2/projects/ACTED/users", Seq("userId" -> member.toString)))
    ok(send(PATCH, "/api/v2/projects/ACTED", Seq("name" -> "Acted")))
    val all = activities("/api/v2/projects/ACTED/activities")
    // The list comes newest first, so it reads: the rename, the member being added, the version,
    // and the project's creation.
    assertEquals(List(13, 14, 18, 12), all.map(a => (a \ "type").as[Int]))
    val added = all(1)
    // The member's activity was recorded before the rename yet shows "Acted", so the project is
    // given as it is now, not as it was.
    assertEquals((id, "Acted", "admin", "actedmember"), ((added \ "project" \ "id").as[Long], (added \ "project" \ "name").as[String],
      (added \ "createdUser" \ "userId").as[String], (added \ "content" \ "userId").as[String]))
    assertTrue((added \ "created").as[String].nonEmpty)
  }

  @Test def spaceActivitiesAreFilteredAndPaged(): Unit = {
    addProject("PAGED")
    Seq("a", "b", "c").foreach(name => ok(send(POST, "/api/v2/projects/PAGED/categories", Seq("name" -> name))))
    // Type 21 is the one the three new categories record, but other tests also add categories in
    // the same application, so the list may be longer than three.
    val ids = activities("/api/v2/space/activities?activityTypeId[]=21").map(a => (a \ "id").as[Long])
    assertEquals(ids.sorted.reverse, ids)
    // minId is exclusive and order=asc climbs from it: with ids = [30, 29, 28], minId=28 and
    // count=1 give [29], which is ids(size - 2).
    val ascending = activities(s"/api/v2/space/activities?activityTypeId[]=21&minId=${ids.last}&order=asc&count=1")
    assertEquals(List(ids(ids.size - 2)), ascending.map(a => (a \ "id").as[Long]))
    // maxId is exclusive too and the default order falls from it, so maxId=30 with count=1 gives
    // 29, that is ids(1).
    assertEquals(List(ids(1)), activities(s"/api/v2/space/activities?activityTypeId[]=21&maxId=${ids.head}&count=1").map(a => (a \ "id").as[Long]))
    assertEquals(BAD_REQUEST, status(send(GET, "/api/v2/space/activities?activityTypeId[]=999")))
    // A count above 100 is refused, just as an unknown activity type is.
    assertEquals(BAD_REQUEST, status(send(GET, "/api/v2/space/activities?count=101")))
  }

  @Test def userActivitiesOnlyOfProjectsTheReaderMaySee(): Unit = {
    addProject("HIDDEN")
    val outsider = addUser("activityreader")
    assertTrue(types("/api/v2/users/1/activities").contains(12))
    // key = None keeps the administrator's apiKey off the query, so the bearer token alone says
    // who reads user 1's activities.
    val seen = json(send(GET, "/api/v2/users/1/activities", headers = Seq(Bearer(outsider)), key = None)).as[List[JsObject]]
    assertFalse(seen.exists(a => (a \ "project" \ "projectKey").as[String] == "HIDDEN"))
    assertEquals(FORBIDDEN, status(send(GET, "/api/v2/projects/HIDDEN/activities", headers = Seq(Bearer(outsider)), key = None)))
  }

  @Test def webhooksAreKeptByTheProject(): Unit = {
    addProject("HOOKED")
    // The same key given twice is sent as two values, because send groups the form by key, so the
    // hook takes types 1 and 2.
    val added = json(send(POST, "/api/v2/projects/HOOKED/webhooks", Seq("name" -> "ci", "hookUrl" -> "http://localhost:1/hook",
      "allEvent" -> "false", "activityTypeIds[]" -> "1", "activityTypeIds[]" -> "2")))
    val id = (added \ "id").as[Long]
    assertEquals(List(1, 2), (added \ "activityTypeIds").as[List[Int]])
    // An empty activityTypeIds[] value clears the list, while the name, which is not sent, is
    // kept.
    val updated = json(send(PATCH, s"/api/v2/projects/HOOKED/webhooks/$id", Seq("description" -> "build", "activityTypeIds[]" -> "")))
    assertEquals(("ci", "build", List.empty[Int]), ((updated \ "name").as[String], (updated \ "description").as[String], (updated \ "activityTypeIds").as[List[Int]]))
    assertEquals(List(id), json(send(GET, "/api/v2/projects/HOOKED/webhooks")).as[List[JsObject]].map(h => (h \ "id").as[Long]))
    assertEquals("build", (json(send(GET, s"/api/v2/projects/HOOKED/webhooks/$id")) \ "description").as[String])
    // Deleting answers the hook that was removed; the GET after it gets 404.
    assertEquals("ci", (json(send(DELETE, s"/api/v2/projects/HOOKED/webhooks/$id")) \ "name").as[String])
    assertEquals(NOT_FOUND, status(send(GET, s"/api/v2/projects/HOOKED/webhooks/$id")))
    assertEquals(BAD_REQUEST, status(send(POST, "/api/v2/projects/HOOKED/webhooks", Seq("name" -> "long", "hookUrl" -> ("http://" + "x" * 2100), "allEvent" -> "true"))))
    assertEquals(BAD_REQUEST, status(send(POST, "/api/v2/projects/HOOKED/webhooks", Seq("name" -> "odd", "hookUrl" -> "http://localhost/", "allEvent" -> "false", "activityTypeIds[]" -> "999"))))
  }

  @Test def activitiesThatAHookTakesArePostedToIt(): Unit = {
    val received = new LinkedBlockingQueue[String]()
    // Port 0 lets the system pick a free port, read back through getAddress when the hook is
    // added.
    val listener = HttpServer.create(new InetSocketAddress("localhost", 0), 0)
    listener.createContext("/hook", new HttpHandler {
      def handle(exchange: HttpExchange): Unit = {
        received.put(scala.io.Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString)
        // A length of -1 sends the 200 with no body.
        exchange.sendResponseHeaders(200, -1)
        exchange.close()
      }
    })
    listener.start()
    try {
      addProject("DELIVERED")
      ok(send(POST, "/api/v2/projects/DELIVERED/webhooks", Seq("name" -> "categories", "hookUrl" -> s"http://localhost:${listener.getAddress.getPort}/hook",
        "allEvent" -> "false", "activityTypeIds[]" -> "21")))
      // This second hook takes every event but points at port 1, where nothing listens; the
      // categories hook must still be posted to.
      ok(send(POST, "/api/v2/projects/DELIVERED/webhooks", Seq("name" -> "dead", "hookUrl" -> "http://localhost:1/hook", "allEvent" -> "true")))
      // A version activity is not type 21, so the categories hook must not get it.
      ok(send(POST, "/api/v2/projects/DELIVERED/versions", Seq("name" -> "not taken")))
      assertEquals(OK, status(send(POST, "/api/v2/projects/DELIVERED/categories", Seq("name" -> "taken"))))
      // Delivery happens after the response, so this waits up to ten seconds; if nothing arrives,
      // poll gives null and Json.parse fails the test.
      val posted = Json.parse(received.poll(10, TimeUnit.SECONDS))
      assertEquals((21, "taken", "DELIVERED"), ((posted \ "type").as[Int], (posted \ "content" \ "name").as[String], (posted \ "project" \ "projectKey").as[String]))
      // A second post within a second would mean the version activity, or a repeat, reached the
      // hook.
      assertNull(received.poll(1, TimeUnit.SECONDS))
    } finally listener.stop(0)
  }
}
