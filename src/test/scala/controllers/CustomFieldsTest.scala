/*
 * Tests of custom fields from two sides. Through the API they check adding, listing, changing and
 * deleting fields and their list items, the licence that allows custom fields, and who may read or
 * change them. Directly, they check how CustomFieldParameter and CustomFieldQuery read request
 * maps against a fixed list of four definitions. The API tests give each project a key of its own
 * in the shared application; the direct tests need no running program at all.
 */
package controllers

import java.time.LocalDate

import apitest.{Bearer, PaidLicenceService}
import apitest.ApiTest._
import backlog.domain.model.customfield._
import backlog.domain.model.customfield.definition._
import backlog.domain.model.customfield.definition.CustomFieldType._
import backlog.domain.model.licence.{Licence, LicenceService}
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.SpaceId
import org.junit.Assert._
import org.junit.Test
import play.api.Mode
import play.api.inject.bind
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsObject, JsValue}
import play.api.mvc.Result
import play.api.test.Helpers._

import scala.concurrent.Future
import scala.util.Try

class CustomFieldsTest {

  /** A project of the key with one issue type: answers the issue type's id. */
  private def project(key: String): Long = {
    // The project's creation is asserted here, so a failure shows up at this point and not as a
    // missing issue type later.
    assertEquals(OK, status(send(POST, "/api/v2/projects", Seq("name" -> key, "key" -> key))))
    (json(send(POST, s"/api/v2/projects/$key/issueTypes", Seq("name" -> "Bug", "color" -> "#d32f2f"))) \ "id").as[Long]
  }

  /**
   * Answers the raw result, so tests can check the status of a refused request.
   */
  private def add(key: String, fields: (String, String)*): Future[Result] = send(POST, s"/api/v2/projects/$key/customFields", fields)

  private def added(key: String, fields: (String, String)*): Long = (json(add(key, fields: _*)) \ "id").as[Long]

  /**
   * Pairs of item id and name, in the order the answer gives them.
   */
  private def items(field: JsValue): List[(Long, String)] = (field \ "items").as[List[JsObject]].map(i => ((i \ "id").as[Long], (i \ "name").as[String]))

  @Test def listAnswersTheFieldsWithTheirSettings(): Unit = {
    project("CFLIST")
    added("CFLIST", "typeId" -> "1", "name" -> "Line")
    // Type 5 is a list field; its items are sent as repeated items[] values.
    added("CFLIST", "typeId" -> "5", "name" -> "Pick", "items[]" -> "a", "items[]" -> "b", "allowInput" -> "true")
    val listed = json(send(GET, "/api/v2/projects/CFLIST/customFields")).as[List[JsObject]]
    // Fields are listed in the order they were added.
    assertEquals(List("Line", "Pick"), listed.map(f => (f \ "name").as[String]))
    assertEquals((5, List("a", "b"), true), ((listed(1) \ "typeId").as[Int], items(listed(1)).map(_._2), (listed(1) \ "allowInput").as[Boolean]))
  }

  @Test def addTakesEachKindsSettingsAndIssueTypesOfTheProject(): Unit = {
    val bug = project("CFADD")
    val numeric = json(add("CFADD", "typeId" -> "3", "name" -> "Cost", "applicableIssueTypes[]" -> bug.toString, "max" -> "10.5", "unit" -> "h"))
    assertEquals((List(bug), 10.5, "h"), ((numeric \ "applicableIssueTypes").as[List[Long]], (numeric \ "max").as[Double], (numeric \ "unit").as[String]))
    // The date field's lower bound, initial value type and shift come back just as they were sent.
    val date = json(add("CFADD", "typeId" -> "4", "name" -> "Due", "min" -> "2026-01-01", "initialValueType" -> "2", "initialShift" -> "3"))
    assertEquals(("2026-01-01", 2, 3), ((date \ "min").as[String], (date \ "initialValueType").as[Int], (date \ "initialShift").as[Int]))
    assertEquals((2, true), ((json(add("CFADD", "typeId" -> "2", "name" -> "Notes", "required" -> "true")) \ "typeId").as[Int],
      (json(send(GET, "/api/v2/projects/CFADD/customFields")) \ 2 \ "required").as[Boolean]))
    val otherProjects = project("CFOTHER").toString
    // Refused: a field with no name, an unknown type 9, and an issue type that belongs to another
    // project.
    for (fields <- List(Seq("typeId" -> "1"), Seq("typeId" -> "9", "name" -> "x"), Seq("typeId" -> "1", "name" -> "x", "applicableIssueTypes[]" -> otherProjects)))
      assertEquals(BAD_REQUEST, status(add("CFADD", fields: _*)))
  }

  @Test def updateChangesTheFieldsGivenAndKeepsTheIdsOfItemsKept(): Unit = {
    val bug = project("CFUPD")
    val cost = added("CFUPD", "typeId" -> "3", "name" -> "Cost", "min" -> "0", "unit" -> "h")
    // An empty min clears that bound, max sets a new one, and the unit, which is not sent, stays
    // "h".
    val updated = json(send(PATCH, s"/api/v2/projects/CFUPD/customFields/$cost", Seq("name" -> "Price", "applicableIssueTypes[]" -> bug.toString,
      "description" -> "d", "required" -> "true", "min" -> "", "max" -> "5")))
    assertEquals(("Price", List(bug), "d", true, None, 5.0, "h"), ((updated \ "name").as[String], (updated \ "applicableIssueTypes").as[List[Long]],
      (updated \ "description").as[String], (updated \ "required").as[Boolean], (updated \ "min").asOpt[Double], (updated \ "max").as[Double], (updated \ "unit").as[String]))
    assertEquals(BAD_REQUEST, status(send(PATCH, s"/api/v2/projects/CFUPD/customFields/$cost", Seq("applicableIssueTypes[]" -> "9999"))))
    // Items cannot be given to a numeric field.
    assertEquals(BAD_REQUEST, status(send(PATCH, s"/api/v2/projects/CFUPD/customFields/$cost", Seq("items[]" -> "a"))))
    val tags = json(add("CFUPD", "typeId" -> "6", "name" -> "Tags", "items[]" -> "a", "items[]" -> "b"))
    // The new order "c", "a" is kept, and "a" keeps the id it had before, while "c" gets a new
    // one.
    val patched = items(json(send(PATCH, s"/api/v2/projects/CFUPD/customFields/${(tags \ "id").as[Long]}", Seq("items[]" -> "c", "items[]" -> "a"))))
    assertEquals((List("c", "a"), items(tags).head._1), (patched.map(_._2), patched(1)._1))
  }

  @Test def deleteAnswersTheDeletedField(): Unit = {
    project("CFDEL")
    val id = added("CFDEL", "typeId" -> "1", "name" -> "Gone")
    assertEquals("Gone", (json(send(DELETE, s"/api/v2/projects/CFDEL/customFields/$id")) \ "name").as[String])
    // The field is gone after the first delete, so a second delete answers 404.
    assertEquals(NOT_FOUND, status(send(DELETE, s"/api/v2/projects/CFDEL/customFields/$id")))
  }

  @Test def itemsAreAddedRenamedAndDeletedOnListFieldsOnly(): Unit = {
    project("CFITEMS")
    val checks = added("CFITEMS", "typeId" -> "7", "name" -> "Checks", "items[]" -> "a")
    val path = s"/api/v2/projects/CFITEMS/customFields/$checks/items"
    // Adding an item answers the whole field, in which the new item "b" comes second.
    val b = items(json(send(POST, path, Seq("name" -> "b"))))(1)._1
    assertEquals(List("a", "B"), items(json(send(PATCH, s"$path/$b", Seq("name" -> "B")))).map(_._2))
    // Deleting an item answers the field without it.
    assertEquals(List("a"), items(json(send(DELETE, s"$path/$b"))).map(_._2))
    assertEquals(NOT_FOUND, status(send(DELETE, s"$path/$b")))
    val line = added("CFITEMS", "typeId" -> "1", "name" -> "Line")
    // A text field has no items, so adding one is refused.
    assertEquals(BAD_REQUEST, status(send(POST, s"/api/v2/projects/CFITEMS/customFields/$line/items", Seq("name" -> "x"))))
  }

  @Test def addingNeedsALicenceWithCustomFields(): Unit = {
    // Every space is active here, but its licence turns custom fields off.
    val free = new GuiceApplicationBuilder().in(Mode.Dev).overrides(bind[LicenceService].toInstance(new PaidLicenceService {
      override def licenceOf(spaceId: SpaceId) = Future.successful(Licence(spaceId, customFieldEnabled = false))
    })).build()
    try {
      assertEquals(OK, status(send(POST, "/api/v2/projects", Seq("name" -> "Free", "key" -> "FREE"), to = free)))
      val result = send(POST, "/api/v2/projects/FREE/customFields", Seq("typeId" -> "1", "name" -> "x"), to = free)
      // Creating the project still works; only the custom field is refused, with a 400 and the
      // licence error's code.
      assertEquals((BAD_REQUEST, BacklogApiError.LicenceError.code), (status(result), (json(result) \ "errors" \ 0 \ "code").as[Int]))
    } finally free.stop()
  }

  @Test def membersReadAndProjectAdministratorsChange(): Unit = {
    project("CFACCESS")
    val memberId = addUser("cfmember")
    assertEquals(OK, status(send(POST, "/api/v2/projects/CFACCESS/users", Seq("userId" -> memberId.toString))))
    val member = Bearer(memberId)
    val id = added("CFACCESS", "typeId" -> "1", "name" -> "Line")
    // Project members may read the fields but not change them, and users outside the project may
    // not even read them.
    assertEquals(OK, status(send(GET, "/api/v2/projects/CFACCESS/customFields", headers = Seq(member), key = None)))
    assertEquals(FORBIDDEN, status(send(PATCH, s"/api/v2/projects/CFACCESS/customFields/$id", Seq("name" -> "x"), Seq(member), key = None)))
    assertEquals(FORBIDDEN, status(send(GET, "/api/v2/projects/CFACCESS/customFields", headers = Seq(Bearer(addUser("cfoutsider"))), key = None)))
  }

  /**
   * A definition in project 1 named "f", with an empty description and no issue types it applies
   * to.
   */
  private def field(id: Long, kind: CustomFieldType, setting: CustomFieldSetting, required: Boolean = false) =
    CustomField(CustomFieldId(id), ProjectId(1), kind, "f", "", required, Nil, setting)

  /**
   * Field 1 is a required number from 0 to 10; field 2 is a single list with items 1 "a" and 2 "b"
   * and no own input; field 3 is a date without limits; field 4 is a line of text.
   */
  private val fields = List(field(1, NumericFieldType, NumericSetting(Some(0), Some(10), None, None), required = true),
    field(2, SingleListFieldType, ListSetting(List(CustomFieldItem(1, "a"), CustomFieldItem(2, "b")), allowInput = false, allowAddItem = false)),
    field(3, DateFieldType, DateSetting(None, None, None, None, None)), field(4, InputTextFieldType, TextSetting))

  @Test def parametersAreTypedAndCheckedAgainstTheSettings(): Unit = {
    // Values are keyed by customField_ and the field id, and the list field's key ends in "[]".
    val sent = Map("customField_1" -> Seq("2.5"), "customField_2[]" -> Seq("2"), "customField_3" -> Seq(""), "customField_4" -> Seq("Hi"))
    // The answer follows the order of the definitions; the date field's empty string gives no
    // value rather than an error.
    assertEquals(List(Some(NumericValue(2.5)), Some(ItemsValue(List(2), None)), None, Some(TextValue("Hi"))), CustomFieldParameter.fromMap(fields)(sent).map(_.value))
    // With nothing sent the answer is Nil, even though field 1 is required; an empty string for
    // it, below, is refused.
    assertEquals(Nil, CustomFieldParameter.fromMap(fields, Map.empty[String, Seq[String]]))
    // Refused: empty, above 10 or non-numeric for field 1; two items for a single list; the plain
    // key naming item 3, which field 2 does not have; and an own value on a list that takes none.
    for (wrong <- List("customField_1" -> Seq(""), "customField_1" -> Seq("11"), "customField_1" -> Seq("x"), "customField_2[]" -> Seq("1", "2"),
      "customField_2" -> Seq("3"), "customField_2_otherValue" -> Seq("own")))
      assertTrue(Try(CustomFieldParameter.fromMap(fields, Map(wrong))).failed.get.isInstanceOf[IllegalArgumentException])
  }

  @Test def queriesMatchTextsRangesAndItems(): Unit = {
    // Range bounds use _min and _max, list items use indexed keys, and projectId[0] names no
    // custom field.
    val data = Map("customField_1_min" -> "1", "customField_2[0]" -> "1", "customField_2[1]" -> "2", "customField_3_max" -> "2026-01-31",
      "customField_4" -> "hel", "projectId[0]" -> "1")
    // Only keys of custom fields count, so projectId[0] adds no id and the four fields give ids 1
    // to 4.
    assertEquals(List(1L, 2L, 3L, 4L), CustomFieldQuery.extractCustomFieldIds(data).map(_.value).sorted)
    val conditions = CustomFieldQuery.fromMap(fields, data).map(q => q.customFieldId.value -> q.condition).toMap
    // A lower bound of 1 takes 1 but not 0.5, and a field with no value never matches.
    assertEquals(List(true, false, false), List(Some(NumericValue(1)), Some(NumericValue(0.5)), None).map(conditions(1).matches))
    // The wanted items are 1 and 2, and the value's items 5 and 2 share item 2, which is enough to
    // match.
    assertTrue(conditions(2).matches(Some(ItemsValue(List(5, 2), None))))
    // The upper date bound includes its own day: the 31st matches, the 1st of the next month does
    // not.
    assertEquals(List(true, false), List("2026-01-31", "2026-02-01").map(d => conditions(3).matches(Some(DateValue(LocalDate.parse(d))))))
    // "hel" matches "Hello" even though the first letter differs in case, so neither an exact
    // match nor the same case is needed.
    assertTrue(conditions(4).matches(Some(TextValue("Hello"))))
    // A bound that is not a number makes reading the query fail.
    assertTrue(Try(CustomFieldQuery.fromMap(fields, Map("customField_1_max" -> "x"))).isFailure)
  }
}
