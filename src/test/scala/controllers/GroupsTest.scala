/*
 * Checks the group endpoints through the API: adding with members, paged listing, renaming,
 * replacing or clearing members, deleting, who may change groups, and which names and member ids
 * are refused. addGroup posts the name and one members[] field per user id. names and members pull
 * each group's name and each member's userId out of a JSON reply.
 */
package controllers

import apitest.ApiTest._
import apitest.Bearer
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsObject, JsValue}
import play.api.test.Helpers._

class GroupsTest {

  private def addGroup(name: String, members: Long*): JsValue =
    json(send(POST, "/api/v2/groups", ("name" -> name) +: members.map("members[]" -> _.toString)))

  private def names(path: String): List[String] = json(send(GET, path)).as[List[JsObject]].map(g => (g \ "name").as[String])

  /**
   * userId here is the login name string, such as groupfirst, not the numeric id that addUser
   * returns.
   */
  private def members(group: JsValue): List[String] = (group \ "members").as[List[JsObject]].map(u => (u \ "userId").as[String])

  @Test def groupsAreAddedListedUpdatedAndDeleted(): Unit = {
    val first = addUser("groupfirst")
    val second = addUser("groupsecond")
    val added = addGroup("group kept", first)
    val id = (added \ "id").as[Long]
    assertEquals((List("groupfirst"), "admin", "admin"), (members(added), (added \ "createdUser" \ "userId").as[String],
      (added \ "updatedUser" \ "userId").as[String]))
    assertTrue((added \ "created").as[String].nonEmpty)
    addGroup("group paged")
    val all = names("/api/v2/groups")
    // Other groups may already exist, so only these two are kept; they are expected in the order
    // they were added.
    assertEquals(List("group kept", "group paged"), all.filter(Set("group kept", "group paged")))
    // The offset is the position of group paged in the full list, so a page of one holds just that
    // group. At index 4 the query reads offset=4&count=1.
    assertEquals(List("group paged"), names(s"/api/v2/groups?offset=${all.indexOf("group paged")}&count=1"))
    val patched = json(send(PATCH, s"/api/v2/groups/$id", Seq("name" -> "group renamed", "members[]" -> second.toString, "members[]" -> first.toString)))
    // Members come back in the order they were sent, second before first.
    assertEquals(("group renamed", List("groupsecond", "groupfirst")), ((patched \ "name").as[String], members(patched)))
    // Leaving members[] out keeps the current members, while sending one empty members[] clears
    // them.
    assertEquals(List("groupsecond", "groupfirst"), members(json(send(PATCH, s"/api/v2/groups/$id", Seq("name" -> "group renamed")))))
    assertEquals(Nil, members(json(send(PATCH, s"/api/v2/groups/$id", Seq("members[]" -> "")))))
    assertEquals("group renamed", (json(send(GET, s"/api/v2/groups/$id")) \ "name").as[String])
    assertEquals("group renamed", (json(send(DELETE, s"/api/v2/groups/$id")) \ "name").as[String])
    assertEquals(NOT_FOUND, status(send(GET, s"/api/v2/groups/$id")))
    // A second delete of the same group finds nothing.
    assertEquals(NOT_FOUND, status(send(DELETE, s"/api/v2/groups/$id")))
  }

  @Test def onlyAdministratorsChangeGroups(): Unit = {
    val id = (addGroup("group guarded") \ "id").as[Long]
    val user = Bearer(addUser("groupnormal"))
    assertEquals(OK, status(send(GET, s"/api/v2/groups/$id", headers = Seq(user), key = None)))
    assertEquals(FORBIDDEN, status(send(POST, "/api/v2/groups", Seq("name" -> "group mine"), Seq(user), key = None)))
    assertEquals(FORBIDDEN, status(send(PATCH, s"/api/v2/groups/$id", Seq("name" -> "group mine"), Seq(user), key = None)))
    assertEquals(FORBIDDEN, status(send(DELETE, s"/api/v2/groups/$id", headers = Seq(user), key = None)))
  }

  @Test def takenNamesAndUnknownMembersAnswerBadRequest(): Unit = {
    addGroup("group taken")
    val id = (addGroup("group other") \ "id").as[Long]
    assertEquals(BAD_REQUEST, status(send(POST, "/api/v2/groups", Seq("name" -> "group taken"))))
    assertEquals(BAD_REQUEST, status(send(PATCH, s"/api/v2/groups/$id", Seq("name" -> "group taken"))))
    // Renaming a group to its own name does not count as a clash with a taken name.
    assertEquals(OK, status(send(PATCH, s"/api/v2/groups/$id", Seq("name" -> "group other"))))
    assertEquals(BAD_REQUEST, status(send(POST, "/api/v2/groups", Seq("name" -> "group unknown", "members[]" -> "9999"))))
    assertEquals(BAD_REQUEST, status(send(PATCH, s"/api/v2/groups/$id", Seq("members[]" -> "9999"))))
    val removed = addUser("groupremoved")
    // A deleted user counts as unknown, like the id 9999 above.
    assertEquals(OK, status(send(DELETE, s"/api/v2/users/$removed")))
    assertEquals(BAD_REQUEST, status(send(POST, "/api/v2/groups", Seq("name" -> "group removed", "members[]" -> removed.toString))))
  }
}
