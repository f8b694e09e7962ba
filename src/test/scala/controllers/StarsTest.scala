/*
 * Checks stars on an issue, an issue comment and a wiki page: each is starred once, counted and
 * listed for user 1. Stars on a project a user may not see stay hidden from that user and cannot
 * be given by them. id posts a form and answers the new id as a string, so it can be sent back as
 * a form value.
 */
package controllers

import apitest.ApiTest._
import apitest.Bearer
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.JsObject
import play.api.test.Helpers._

class StarsTest {

  private def id(path: String, fields: (String, String)*): String = (json(send(POST, path, fields)) \ "id").as[Long].toString

  /**
   * Answers only the status, since a successful star has no body.
   */
  private def star(fields: (String, String)*) = status(send(POST, "/api/v2/stars", fields))

  @Test def aStarIsGivenOnceToOneThingAndListed(): Unit = {
    val project = id("/api/v2/projects", "name" -> "Stars", "key" -> "STARS")
    val bug = id("/api/v2/projects/STARS/issueTypes", "name" -> "Bug", "color" -> "#d32f2f")
    val issue = id("/api/v2/issues", "projectId" -> project, "summary" -> "Shiny", "issueTypeId" -> bug, "priorityId" -> "3")
    val comment = id(s"/api/v2/issues/$issue/comments", "content" -> "well said")
    val wiki = id("/api/v2/wikis", "projectId" -> project, "name" -> "Guide", "content" -> "read me")
    // Starts from the current count, because other tests also star things as user 1.
    val before = (json(send(GET, "/api/v2/users/1/stars/count")) \ "count").as[Int]
    assertEquals(List(NO_CONTENT, NO_CONTENT, NO_CONTENT), List(star("issueId" -> issue), star("commentId" -> comment), star("wikiId" -> wiki)))
    assertEquals(before + 3, (json(send(GET, "/api/v2/users/1/stars/count")) \ "count").as[Int])
    val stars = json(send(GET, "/api/v2/users/1/stars?count=3")).as[List[JsObject]]
    // The listing runs newest first, so the wiki star comes first. The issue star and the comment
    // star both take the issue key and summary as their title.
    assertEquals(List("Guide", "STARS-1 Shiny", "STARS-1 Shiny"), stars.map(s => (s \ "title").as[String]))
    assertTrue((stars(1) \ "url").as[String].endsWith(s"/api/v2/issues/STARS-1/comments/$comment"))
    assertEquals(List("admin"), json(send(GET, s"/api/v2/wikis/$wiki/stars")).as[List[JsObject]].map(s => (s \ "presenter" \ "userId").as[String]))
    // Refused in turn: a second star on the same issue, no target, two targets at once, and an
    // unknown comment.
    for (fields <- List(Seq("issueId" -> issue), Nil, Seq("issueId" -> issue, "wikiId" -> wiki), Seq("commentId" -> "9999")))
      assertEquals(fields.toString, BAD_REQUEST, star(fields: _*))
  }

  @Test def othersSeeNoStarsOfProjectsTheyMayNotSee(): Unit = {
    val project = id("/api/v2/projects", "name" -> "Hidden stars", "key" -> "STARHID")
    val wiki = id("/api/v2/wikis", "projectId" -> project, "name" -> "Secret", "content" -> "")
    assertEquals(NO_CONTENT, star("wikiId" -> wiki))
    val outsider = Seq(Bearer(addUser("staroutsider")))
    // count=100 widens the page so the absence of Secret is checked beyond the default page.
    assertFalse(json(send(GET, "/api/v2/users/1/stars?count=100", headers = outsider, key = None)).as[List[JsObject]]
      .exists(s => (s \ "title").as[String] == "Secret"))
    assertEquals(FORBIDDEN, status(send(POST, "/api/v2/stars", Seq("wikiId" -> wiki), outsider, key = None)))
    // An unknown user id gives 404.
    assertEquals(NOT_FOUND, status(send(GET, "/api/v2/users/9999/stars")))
  }
}
