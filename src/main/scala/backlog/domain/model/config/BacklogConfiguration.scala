package backlog.domain.model.config

import backlog.domain.model.space.Space

case class WebdavConfiguration(host: String, port: Option[Int], root: String)

case class MailConfiguration(smtpHost: String, connectionTimeout: Int, readTimeout: Int)

case class S3Configuration(userIconEnable: Boolean, imageDirectory: String)

/** The space, its administrator and his API key that the program creates at start. */
case class SeedConfiguration(
  spaceKey: String,
  spaceName: String,
  allowedAddresses: List[String],
  adminUserId: String,
  adminName: String,
  adminMailAddress: String,
  adminPassword: String,
  adminApiKey: String)

/**
 * The program's settings.
 */
trait BacklogConfiguration {
  def envname: String

  def isProd: Boolean

  /** The host name that spaces are served under. */
  def domain: String

  def scheme: String

  def oauth2ConfidentialClientHosts: String

  def oauth2AccessTokenLifeSeconds: Long

  def spaceCapacity: Long

  /** How long a temporary attachment that was never attached is kept. */
  def temporaryAttachmentLifetime: java.time.Duration

  def webdav: WebdavConfiguration

  /** The folder of the projects' Git repositories. */
  def gitRoot: String

  def mail: MailConfiguration

  def s3: S3Configuration

  def seed: SeedConfiguration

  def baseURL(space: Space): String = s"$scheme://${space.spaceKey}.$domain"
}
