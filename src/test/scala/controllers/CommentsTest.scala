/*
 * Tests of issue comments and of the notifications and mails they cause, run as the seed
 * administrator or as a project member through a Bearer header. issueOf makes a project, members,
 * an issue type and an issue for each test, under a key of its own. The tests cover adding,
 * paging, editing by the author only, notifying named users with two separate read flags, and
 * mailing a notification to a local SmtpListener.
 */
package controllers

import java.util.concurrent.TimeUnit

import apitest.ApiTest._
import apitest.{Bearer, SmtpListener}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsObject, JsValue}
import play.api.test.Helpers._

class CommentsTest {

  /** A project with the users as members, an issue type and an issue: answers the issue's key. */
  private def issueOf(key: String, members: Long*): String = {
    // Creating the project as the seed administrator also makes the administrator the author of
    // every comment added later.
    val project = (json(send(POST, "/api/v2/projects", Seq("name" -> key, "key" -> key))) \ "id").as[Long]
    members.foreach(member => assertEquals(OK, status(send(POST, s"/api/v2/projects/$key/users", Seq("userId" -> member.toString)))))
    // Issues need a type, so each project gets a "Bug" type; priority 3 is then passed as it is.
    val bug = (json(send(POST, s"/api/v2/projects/$key/issueTypes", Seq("name" -> "Bug", "color" -> "#d32f2f"))) \ "id").as[Long]
    (json(send(POST, "/api/v2/issues", Seq("projectId" -> project.toString, "summary" -> "Talk", "issueTypeId" -> bug.toString,
      "priorityId" -> "3"))) \ "issueKey").as[String]
  }

  /**
   * Extra fields follow the content, and a repeated key reaches the server as several values.
   */
  private def comment(issue: String, content: String, fields: (String, String)*): JsValue =
    json(send(POST, s"/api/v2/issues/$issue/comments", Seq("content" -> content) ++ fields))

  private def contents(path: String): List[String] = json(send(GET, path)).as[List[JsObject]].map(c => (c \ "content").as[String])

  @Test def addIsRecordedAndAnsweredWithItsLocation(): Unit = {
    val issue = issueOf("COMA")
    val added = send(POST, s"/api/v2/issues/$issue/comments", Seq("content" -> "first"))
    assertEquals(CREATED, status(added))
    // The Location header must end in the new comment's own path, built with the id from the
    // answer's body.
    assertTrue(header(LOCATION, added).get.endsWith(s"/api/v2/issues/$issue/comments/${(json(added) \ "id").as[Long]}"))
    // Type 3 is the activity the comment records; head is the newest one.
    val activity = json(send(GET, "/api/v2/projects/COMA/activities?activityTypeId[]=3")).as[List[JsObject]].head
    assertEquals((issue, "first"), ((activity \ "content" \ "issueKey").as[String], (activity \ "content" \ "comment" \ "content").as[String]))
    assertEquals(BAD_REQUEST, status(send(POST, s"/api/v2/issues/$issue/comments", Seq("content" -> ""))))
  }

  @Test def commentsArePagedByIdAndCounted(): Unit = {
    val issue = issueOf("COMP")
    val ids = Seq("a", "b", "c").map(c => (comment(issue, c) \ "id").as[Long])
    // Comments come newest first by default.
    assertEquals(List("c", "b", "a"), contents(s"/api/v2/issues/$issue/comments"))
    // minId is exclusive: starting after the id of "a" and climbing with count=1 gives only "b".
    assertEquals(List("b"), contents(s"/api/v2/issues/$issue/comments?minId=${ids.head}&order=asc&count=1"))
    // maxId is exclusive too: below the id of "b" only "a" is left.
    assertEquals(List("a"), contents(s"/api/v2/issues/$issue/comments?maxId=${ids(1)}"))
    assertEquals(3, (json(send(GET, s"/api/v2/issues/$issue/comments/count")) \ "count").as[Int])
    assertEquals(BAD_REQUEST, status(send(GET, s"/api/v2/issues/$issue/comments?count=101")))
  }

  @Test def onlyTheAuthorChangesAComment(): Unit = {
    val member = addUser("commentmember")
    val issue = issueOf("COMU", member)
    val id = (comment(issue, "draft") \ "id").as[Long]
    assertEquals("final", (json(send(PATCH, s"/api/v2/issues/$issue/comments/$id", Seq("content" -> "final"))) \ "content").as[String])
    assertEquals("final", (json(send(GET, s"/api/v2/issues/$issue/comments/$id")) \ "content").as[String])
    // The member may read the issue but is not the author, so the edit is refused with 403; send
    // takes the form before the headers.
    assertEquals(FORBIDDEN, status(send(PATCH, s"/api/v2/issues/$issue/comments/$id", Seq("content" -> "mine"), Seq(Bearer(member)), key = None)))
    assertEquals(NOT_FOUND, status(send(GET, s"/api/v2/issues/$issue/comments/9999")))
  }

  @Test def usersNamedAreNotifiedOfIssuesAndComments(): Unit = {
    val reader = addUser("commentreader")
    val issue = issueOf("COMN", reader)
    val as = Seq(Bearer(reader))
    assertEquals(OK, status(send(PATCH, s"/api/v2/issues/$issue", Seq("summary" -> "Talk more", "notifiedUserId[]" -> reader.toString))))
    val id = (comment(issue, "look", "notifiedUserId[]" -> reader.toString) \ "id").as[Long]
    // Notifying the same user again adds a second notification to the comment instead of replacing
    // the first, so there are two.
    val again = json(send(POST, s"/api/v2/issues/$issue/comments/$id/notifications", Seq("notifiedUserId[]" -> reader.toString)))
    assertEquals(2, (again \ "notifications").as[List[JsObject]].size)
    val notified = json(send(GET, s"/api/v2/issues/$issue/comments/$id/notifications")).as[List[JsObject]]
    assertEquals(List("commentreader", "commentreader"), notified.map(n => (n \ "user" \ "userId").as[String]))
    val notifications = json(send(GET, "/api/v2/notifications", headers = as, key = None)).as[List[JsObject]]
    // The reader gets three notifications, one each for the issue update, the new comment and the
    // second notice; index 1 is the one carrying the comment.
    assertEquals(List(4, 3, 2), notifications.map(n => (n \ "reason").as[Int]))
    assertEquals(("look", issue), ((notifications(1) \ "comment" \ "content").as[String], (notifications(1) \ "issue" \ "issueKey").as[String]))
    def count(query: String) = (json(send(GET, s"/api/v2/notifications/count$query", headers = as, key = None)) \ "count").as[Int]
    assertEquals(3, count("?alreadyRead=false"))
    // Marking all as read answers a count of 0, and afterwards alreadyRead drops to 0 while
    // resourceAlreadyRead stays at 3; these are two separate flags.
    assertEquals(0, (json(send(POST, "/api/v2/notifications/markAsRead", headers = as, key = None)) \ "count").as[Int])
    assertEquals((0, 3), (count("?alreadyRead=false"), count("?resourceAlreadyRead=false")))
    val first = (notifications.head \ "id").as[Long]
    // Marking a single notification's resource as read lowers only that count, from 3 to 2.
    assertEquals(NO_CONTENT, status(send(POST, s"/api/v2/notifications/$first/markAsRead", headers = as, key = None)))
    assertEquals(2, count("?resourceAlreadyRead=false"))
    // The administrator is not the owner of the reader's notification, so it is not found for
    // them.
    assertEquals(NOT_FOUND, status(send(POST, s"/api/v2/notifications/$first/markAsRead")))
    // An unknown user id among those to notify rejects the whole comment.
    assertEquals(BAD_REQUEST, status(send(POST, s"/api/v2/issues/$issue/comments", Seq("content" -> "x", "notifiedUserId[]" -> "9999"))))
  }

  @Test def eachNotificationIsMailedToItsUser(): Unit = {
    // The listener takes mail on a free port and keeps each message's text in its queue.
    val listener = new SmtpListener
    val mailing = build("backlog.mail.smtpHost" -> s"localhost:${listener.port}")
    try {
      val user = addUser("mailreader", to = mailing)
      val project = (json(send(POST, "/api/v2/projects", Seq("name" -> "Mail", "key" -> "MAILED"), to = mailing)) \ "id").as[Long]
      val bug = (json(send(POST, "/api/v2/projects/MAILED/issueTypes", Seq("name" -> "Bug", "color" -> "#d32f2f"), to = mailing)) \ "id").as[Long]
      assertEquals(CREATED, status(send(POST, "/api/v2/issues", Seq("projectId" -> project.toString, "summary" -> "Mailed issue",
        "issueTypeId" -> bug.toString, "priorityId" -> "3", "notifiedUserId[]" -> user.toString), to = mailing)))
      // Mail is sent apart from the request, so this waits up to ten seconds; a null result would
      // fail at contains.
      val mail = listener.mails.poll(10, TimeUnit.SECONDS)
      assertTrue(mail.contains("To: mailreader@example.com"))
      // The mailed text holds the project key, the issue key and the summary together.
      assertTrue(mail.contains("[MAILED] MAILED-1 Mailed issue"))
    } finally listener.stop()
  }
}
