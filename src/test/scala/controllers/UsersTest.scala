/*
 * Checks the user endpoints: listing, lookup by id and as myself, adding with validation and role
 * checks, partial updates, deletion that also ends the deleted user's access, and conditional GET
 * of the icon. Requests with the default credentials act as user 1, whose userId is admin. Users
 * made by addUser supply ids for Bearer headers.
 */
package controllers

import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.JsObject
import play.api.test.Helpers._
import apitest.Bearer
import apitest.ApiTest._

class UsersTest {

  @Test def listsFindsAndAnswersMyself(): Unit = {
    val id = addUser("listed")
    assertTrue(json(send(GET, "/api/v2/users")).as[List[JsObject]].exists(u => (u \ "userId").as[String] == "listed"))
    assertEquals("listed", (json(send(GET, s"/api/v2/users/$id")) \ "userId").as[String])
    assertEquals("admin", (json(send(GET, "/api/v2/users/myself")) \ "userId").as[String])
    // An unknown id gives 404.
    assertEquals(NOT_FOUND, status(send(GET, "/api/v2/users/9999")))
  }

  @Test def addAnswersCreatedWithLocation(): Unit = {
    val result = send(POST, "/api/v2/users", Seq("userId" -> "added", "password" -> "password1", "name" -> "Added",
      "mailAddress" -> "added@example.com", "roleType" -> "2"))
    assertEquals(CREATED, status(result))
    val id = (json(result) \ "id").as[Long]
    // The Location header holds the absolute URL of the new user, built from the id in the body.
    assertEquals(Some(s"http://nulab.localhost:9000/api/v2/users/$id"), header(LOCATION, result))
  }

  @Test def addRefusesBadInput(): Unit = {
    addUser("taken")
    // toMap then ++ makes a given field replace the default of the same name. A new name, such as
    // unknown, is added to the form.
    def add(fields: (String, String)*) = send(POST, "/api/v2/users", Seq("userId" -> "fresh", "password" -> "password1",
      "name" -> "Fresh", "mailAddress" -> "f@example.com", "roleType" -> "2").toMap.++(fields).toSeq)
    // Each of these alone is refused: an empty name, a taken userId, an unknown parameter, and
    // roleType 9.
    assertEquals(BAD_REQUEST, status(add("name" -> "")))
    assertEquals(BAD_REQUEST, status(add("userId" -> "taken")))
    assertEquals(BAD_REQUEST, status(add("unknown" -> "x")))
    assertEquals(BAD_REQUEST, status(add("roleType" -> "9")))
    // The error message names the unknown parameter after its code.
    assertTrue((json(add("unknown" -> "x")) \ "errors" \\ "message").exists(_.as[String] == "error.unknownParameter : unknown"))
  }

  @Test def onlyAdministratorsAddUsers(): Unit = {
    val result = send(POST, "/api/v2/users", Seq("userId" -> "other", "password" -> "password1", "name" -> "Other",
      "mailAddress" -> "o@example.com", "roleType" -> "2"), Seq(Bearer(addUser("plain"))), key = None)
    assertEquals(FORBIDDEN, status(result))
  }

  @Test def updateChangesTheFieldsGiven(): Unit = {
    val id = addUser("changed")
    val user = json(send(PATCH, s"/api/v2/users/$id", Seq("name" -> "Renamed", "roleType" -> "1", "password" -> "newpassword")))
    // Only the fields sent change; the mail address stays the one addUser gave.
    assertEquals("Renamed", (user \ "name").as[String])
    assertEquals("changed@example.com", (user \ "mailAddress").as[String])
    assertEquals(1, (user \ "roleType").as[Int])
  }

  @Test def deleteRemovesTheUserAndAnswersIt(): Unit = {
    val id = addUser("removed")
    assertEquals("removed", (json(send(DELETE, s"/api/v2/users/$id")) \ "userId").as[String])
    assertFalse(json(send(GET, "/api/v2/users")).as[List[JsObject]].exists(u => (u \ "id").as[Long] == id))
    assertEquals(NOT_FOUND, status(send(DELETE, s"/api/v2/users/$id")))
    // The deleted user's token now gives 401, not 403.
    assertEquals(UNAUTHORIZED, status(send(GET, "/api/v2/users/myself", headers = Seq(Bearer(id)), key = None)))
  }

  @Test def iconIsThePlaceholderWithLastModified(): Unit = {
    val result = send(GET, "/api/v2/users/1/icon")
    assertEquals(OK, status(result))
    val lastModified = header(LAST_MODIFIED, result).get
    // Sending the Last-Modified value back as If-Modified-Since answers 304.
    assertEquals(NOT_MODIFIED, status(send(GET, "/api/v2/users/1/icon", headers = Seq(IF_MODIFIED_SINCE -> lastModified))))
  }

  @Test def profileOfTheUser(): Unit = {
    val profile = json(send(GET, "/api/v2/users/1/profile"))
    assertEquals("admin", (profile \ "userId").as[String])
    // The profile carries a non-empty created value.
    assertTrue((profile \ "created").as[String].nonEmpty)
  }
}
