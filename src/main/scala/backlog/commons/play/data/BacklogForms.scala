package backlog.commons.play.data

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import backlog.domain.model.activity.ActivityType
import backlog.domain.model.customfield.definition.CustomFieldType
import backlog.domain.model.oatuth2.OAuth2ClientType
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project._
import backlog.domain.model.pullrequest.PullRequestStatus
import backlog.domain.model.sharedfile.SharedFileId
import backlog.domain.model.space.{RoleType, UserId}
import backlog.domain.model.temp.TemporaryAttachmentId
import backlog.support.Order
import play.api.data.Forms.{longNumber, of, optional}
import play.api.data.Mapping
import play.api.data.format.Formatter
import play.api.data.format.Formats._
import play.api.data.FormError

import scala.util.control.Exception.allCatch

/**
 * Form mappings of the project's own value types.
 */
object BacklogForms {

  /** A mapping of a value read through another one, failing with the error key when it reads nothing. */
  def valueOf[A, B](error: String)(read: A => Option[B], write: B => A)(implicit formatter: Formatter[A]): Mapping[B] =
    of(new Formatter[B] {
      def bind(key: String, data: Map[String, String]): Either[Seq[FormError], B] =
        formatter.bind(key, data).right.flatMap(a => read(a).toRight(Seq(FormError(key, error, Nil))))

      def unbind(key: String, value: B): Map[String, String] = formatter.unbind(key, write(value))
    })

  /** A field of a partial update (see BacklogFormat.patchFormat). */
  def patch[A](mapping: Mapping[Option[A]]): Mapping[Option[Option[A]]] = of(BacklogFormat.patchFormat(mapping))

  /** A text of a partial update: None when the request leaves it out, else what it sends, empty or not. */
  def patchText(mapping: Mapping[String]): Mapping[Option[String]] = sent(mapping)

  /** A list of a partial update: None when the request leaves it out, else what it sends; sent empty, an empty list. */
  def patchList[A](mapping: Mapping[List[A]]): Mapping[Option[List[A]]] = sent(mapping)

  private def sent[A](mapping: Mapping[A]): Mapping[Option[A]] = of(new Formatter[Option[A]] {
    def bind(key: String, data: Map[String, String]): Either[Seq[FormError], Option[A]] =
      if (data.keys.exists(k => k == key || k.startsWith(key + "[")))
        mapping.withPrefix(key).bind(data.filterNot { case (k, v) => v.isEmpty && k.startsWith(key + "[") }).right.map(Some(_))
      else Right(None)

    def unbind(key: String, value: Option[A]): Map[String, String] = value.fold(Map.empty[String, String])(mapping.withPrefix(key).unbind(_))
  })

  val activityTypeValue: Mapping[ActivityType] = valueOf[Int, ActivityType]("error.activityType")(ActivityType.of, _.id)

  val roleValue: Mapping[RoleType] = valueOf[Int, RoleType]("error.roleType")(RoleType.of, _.value)

  val orderValue: Mapping[Order] = valueOf[String, Order]("error.order")(Order.of, _.value)

  val userIdValue: Mapping[UserId] = longNumber.transform(UserId(_), _.value)

  val issueTypeIdValue: Mapping[IssueTypeId] = longNumber.transform(IssueTypeId(_), _.value)

  val projectIdValue: Mapping[ProjectId] = longNumber.transform(ProjectId(_), _.value)

  val issueIdValue: Mapping[IssueId] = longNumber.transform(IssueId(_), _.value)

  val categoryIdValue: Mapping[CategoryId] = longNumber.transform(CategoryId(_), _.value)

  val versionIdValue: Mapping[VersionId] = longNumber.transform(VersionId(_), _.value)

  val temporaryAttachmentIdValue: Mapping[TemporaryAttachmentId] = longNumber.transform(TemporaryAttachmentId(_), _.value)

  val sharedFileIdValue: Mapping[SharedFileId] = longNumber.transform(SharedFileId(_), _.value)

  val priorityValue: Mapping[Priority] = valueOf[Int, Priority]("error.priority")(id => Priority.all.find(_.id == id), _.id)

  val statusValue: Mapping[Status] = valueOf[Int, Status]("error.status")(id => Status.all.find(_.id == id), _.id)

  val resolutionValue: Mapping[Resolution] = valueOf[Int, Resolution]("error.resolution")(id => Resolution.all.find(_.id == id), _.id)

  val pullRequestStatusValue: Mapping[PullRequestStatus] = valueOf[Int, PullRequestStatus]("error.status")(PullRequestStatus.of, _.id)

  val customFieldTypeValue: Mapping[CustomFieldType] = valueOf[Int, CustomFieldType]("error.customFieldType")(CustomFieldType.of, _.id)

  // The values that an issue search takes for each field.
  val issueTypeCondition: Mapping[IssueTypeId] = issueTypeIdValue
  val categoryCondition: Mapping[CategoryId] = categoryIdValue
  val versionCondition: Mapping[VersionId] = versionIdValue
  val statusCondition: Mapping[Status] = statusValue
  val priorityCondition: Mapping[Priority] = priorityValue
  val userCondition: Mapping[UserId] = userIdValue
  val resolutionCondition: Mapping[Resolution] = resolutionValue

  val oauth2ClientTypeValue: Mapping[OAuth2ClientType] = valueOf[Int, OAuth2ClientType]("error.clientType")(OAuth2ClientType.of, _.value)

  /** A description's id; a new description has none. */
  val oauth2ClientDescriptionIdValue: Mapping[Option[Long]] = optional(longNumber)

  /** A date and time in ISO-8601 with its offset, such as 2026-01-02T03:04:05Z. */
  val zonedDateTime: Mapping[ZonedDateTime] =
    valueOf[String, ZonedDateTime]("error.date")(s => allCatch.opt(ZonedDateTime.parse(s)), _.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
}
