/*
 * Checks watchings of issues: adding, reading, changing and deleting one, and listing user 1's
 * watchings with filters, sorting, paging and read flags. issuesOf builds a fresh project with a
 * Bug type and issues. Listings are narrowed to this test's issue ids, because user 1 also watches
 * issues from other tests. After markAsRead, a change to the issue or a comment on it makes its
 * watching count as unread again.
 */
package controllers

import apitest.ApiTest._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.JsObject
import play.api.test.Helpers._

class WatchingsTest {

  /** A project with issues of the summaries: answers their keys. */
  private def issuesOf(key: String, summaries: String*): Seq[String] = {
    val project = (json(send(POST, "/api/v2/projects", Seq("name" -> key, "key" -> key))) \ "id").as[Long]
    val bug = (json(send(POST, s"/api/v2/projects/$key/issueTypes", Seq("name" -> "Bug", "color" -> "#d32f2f"))) \ "id").as[Long]
    summaries.map(summary => (json(send(POST, "/api/v2/issues", Seq("projectId" -> project.toString, "summary" -> summary, "issueTypeId" -> bug.toString,
      "priorityId" -> "3"))) \ "issueKey").as[String])
  }

  /**
   * Watches the issue with the note on plus its key, and answers the watching id.
   */
  private def watch(issue: String): Long = (json(send(POST, "/api/v2/watchings", Seq("issueIdOrKey" -> issue, "note" -> s"on $issue"))) \ "id").as[Long]

  private def watched(query: String): List[String] =
    json(send(GET, s"/api/v2/users/1/watchings$query")).as[List[JsObject]].map(w => (w \ "issue" \ "issueKey").as[String])

  private def count(query: String): Int = (json(send(GET, s"/api/v2/users/1/watchings/count$query")) \ "count").as[Int]

  @Test def aWatchingIsAddedReadChangedAndDeleted(): Unit = {
    // The pattern fails unless exactly one key comes back.
    val Seq(issue) = issuesOf("WATCHA", "Watched")
    val added = send(POST, "/api/v2/watchings", Seq("issueIdOrKey" -> issue, "note" -> "keep an eye"))
    assertEquals(CREATED, status(added))
    val id = (json(added) \ "id").as[Long]
    // A second watching of the same issue is refused.
    assertEquals(BAD_REQUEST, status(send(POST, "/api/v2/watchings", Seq("issueIdOrKey" -> issue))))
    assertEquals((issue, "keep an eye"), ((json(send(GET, s"/api/v2/watchings/$id")) \ "issue" \ "issueKey").as[String],
      (json(send(GET, s"/api/v2/watchings/$id")) \ "note").as[String]))
    assertEquals("closer", (json(send(PATCH, s"/api/v2/watchings/$id", Seq("note" -> "closer"))) \ "note").as[String])
    assertEquals("closer", (json(send(DELETE, s"/api/v2/watchings/$id")) \ "note").as[String])
    assertEquals(NOT_FOUND, status(send(GET, s"/api/v2/watchings/$id")))
  }

  @Test def watchingsAreListedFilteredSortedAndCounted(): Unit = {
    val keys = issuesOf("WATCHL", "one", "two", "three")
    val ids = keys.map(watch)
    val issueIds = keys.map(key => (json(send(GET, s"/api/v2/issues/$key")) \ "id").as[Long])
    // Builds a query string that starts with a question mark and has one issueId[] entry per
    // issue, joined by ampersands.
    val mine = issueIds.map(id => s"issueId[]=$id").mkString("?", "&", "")
    // sort=created lists newest first by default, so the keys come back reversed.
    assertEquals(keys.reverse.toList, watched(s"$mine&sort=created"))
    assertEquals(keys.toList, watched(s"$mine&sort=created&order=asc"))
    // Ascending order skips one and keeps one, giving the second issue.
    assertEquals(List(keys(1)), watched(s"$mine&sort=created&order=asc&offset=1&count=1"))
    assertEquals(NO_CONTENT, status(send(POST, s"/api/v2/watchings/${ids.head}/markAsRead")))
    assertEquals(OK, status(send(PATCH, s"/api/v2/issues/${keys(1)}", Seq("summary" -> "two again"))))
    // Editing the second issue brings it to the front of the default order.
    assertEquals(keys(1), watched(s"$mine").head)
    // Among these three, only the edited issue counts as unread.
    assertEquals(List(keys(1)), watched(s"$mine&resourceAlreadyRead=false"))
    assertEquals(CREATED, status(send(POST, s"/api/v2/issues/${keys.head}/comments", Seq("content" -> "news"))))
    // A new comment makes the first issue unread again, even after markAsRead. Sorting ignores the
    // order the listing gives.
    assertEquals(List(keys(1), keys.head).sorted, watched(s"$mine&resourceAlreadyRead=false").sorted)
    assertTrue(count("?alreadyRead=false") >= 2)
    assertEquals(NO_CONTENT, status(send(POST, "/api/v2/users/1/watchings/markAsChecked")))
    // markAsChecked clears alreadyRead for all watchings, while at least the two changed issues
    // stay unread by resourceAlreadyRead.
    assertEquals((0, true), (count("?alreadyRead=false"), count("?resourceAlreadyRead=false") >= 2))
    // An unknown sort key is refused.
    assertEquals(BAD_REQUEST, status(send(GET, "/api/v2/users/1/watchings?sort=nosuch")))
  }
}
