/*
 * Defines spaces, users and their settings, API keys, role types, languages, validation limits and
 * the clock used for timestamps. A language tag is split into a language and an optional country,
 * and tag joins the two back together. Timestamps come from DateTimes.now in UTC.
 */
package backlog.domain.model.space

import java.time.{ZoneOffset, ZonedDateTime}

case class SpaceId(value: Long)

case class UserId(value: Long)

case class ApiKeyId(value: String)

case class ApiKey(id: ApiKeyId, userId: UserId)

case class Language(language: String, country: String) {
  /**
   * An empty country gives the bare language: Language("ja", "") is ja, and Language("en", "US")
   * is en-US.
   */
  def tag: String = if (country.isEmpty) language else s"$language-$country"
}

object Language {
  val supportLanguages = Set("ja", "en")

  /**
   * Only the language part is checked and the country is ignored, so en passes with any country.
   */
  def isSupportLanguage(language: String, country: String): Boolean = supportLanguages.contains(language)

  /**
   * Splits at the first hyphen only, so zh-Hant-TW gives language zh and country Hant-TW. A tag
   * without a hyphen gets an empty country.
   */
  def of(tag: String): Language = tag.split("-", 2) match {
    case Array(language, country) => Language(language, country)
    case Array(language) => Language(language, "")
  }
}

/**
 * @param allowedAddresses the client addresses (or address/prefix-length ranges) that may reach
 *                         the space; none allows every address
 */
case class Space(
  id: SpaceId,
  spaceKey: String,
  name: String,
  ownerId: Option[UserId],
  lang: Language,
  allowedAddresses: List[String],
  created: ZonedDateTime,
  updated: ZonedDateTime)

case class SpaceNotification(spaceId: SpaceId, content: String, updated: ZonedDateTime)

sealed abstract class RoleType(val value: Int)

object RoleType {
  case object Administrator extends RoleType(1)
  case object NormalUser extends RoleType(2)
  case object Reporter extends RoleType(3)
  case object Viewer extends RoleType(4)
  case object GuestReporter extends RoleType(5)
  case object GuestViewer extends RoleType(6)

  /**
   * Lists the roles in the order of their values, 1 to 6; of searches this list.
   */
  val all = List(Administrator, NormalUser, Reporter, Viewer, GuestReporter, GuestViewer)

  def of(value: Int): Option[RoleType] = all.find(_.value == value)
}

/**
 * @param active false once the user is removed; removed users stay for what refers to them
 */
case class User(
  id: UserId,
  spaceId: SpaceId,
  userId: String,
  name: String,
  roleType: RoleType,
  lang: Option[Language],
  mailAddress: String,
  active: Boolean) {

  /**
   * True only for the Administrator role. Leading a project does not count.
   */
  def isAdmin: Boolean = roleType == RoleType.Administrator
}

/** @param created when the user joined the space */
case class UserSetting(userId: UserId, created: ZonedDateTime)

case class UserProfile(user: User, setting: UserSetting)

object UserValidator {
  val minUserIdLength = 1
  val maxUserIdLength = 50
  val minPasswordLength = 8
  val maxPasswordLength = 64
  val minNameLength = 1
  val maxNameLength = 100
  val minMailAddressLength = 3
  val maxMailAddressLength = 255
}

object DateTimes {
  /**
   * Uses UTC so that timestamps do not depend on the server's time zone.
   */
  def now(): ZonedDateTime = ZonedDateTime.now(ZoneOffset.UTC)
}
