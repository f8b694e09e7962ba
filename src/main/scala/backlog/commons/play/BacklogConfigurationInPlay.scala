/*
 * Reads the program's settings from the "backlog" section of Play's configuration into typed
 * fields. Every field is read eagerly as the object is built, so a required key that is absent
 * throws during construction. Folder settings pass through folder, which resolves relative paths
 * against the program's root folder.
 */
package backlog.commons.play

import backlog.domain.model.config._
import play.api.{Configuration, Environment, Mode}

import scala.collection.JavaConverters._

/**
 * The program's settings, read from Play's configuration under "backlog".
 */
class BacklogConfigurationInPlay(environment: Environment, configuration: Configuration) extends BacklogConfiguration {

  /**
   * A missing "backlog" section becomes an empty configuration, so nothing fails here; the first
   * required read below throws instead.
   */
  private val conf = configuration.getConfig("backlog").getOrElse(Configuration.empty).underlying

  /** The path of a folder setting: an absolute path as it stands, a relative one under the program's root folder. */
  private def folder(key: String): String = {
    // "data/git" resolves through environment.getFile under the root folder, while "/var/git" is
    // kept as it stands.
    val file = new java.io.File(conf.getString(key))
    (if (file.isAbsolute) file else environment.getFile(file.getPath)).getPath
  }

  val envname: String = conf.getString("envname")

  /**
   * Taken from Play's run mode, not from any key in the configuration.
   */
  val isProd: Boolean = environment.mode == Mode.Prod

  val domain: String = conf.getString("domain")

  val scheme: String = conf.getString("scheme")

  /** The file of confidential client hosts. */
  val oauth2ConfidentialClientHosts: String = folder("oauth2.confidentialClientHosts")

  val oauth2AccessTokenLifeSeconds: Long = conf.getLong("oauth2.accessTokenLifeSeconds")

  /**
   * getBytes accepts HOCON sizes, so "10G" yields 10737418240 bytes.
   */
  val spaceCapacity: Long = conf.getBytes("space.capacity")

  /**
   * HOCON durations such as "30m" are accepted; a bare number is read as milliseconds.
   */
  val temporaryAttachmentLifetime: java.time.Duration = conf.getDuration("temporaryAttachment.lifetime")

  /**
   * The port is None when the key is absent, rather than failing as the other required keys do.
   */
  val webdav = WebdavConfiguration(
    conf.getString("webdav.host"),
    if (conf.hasPath("webdav.port")) Some(conf.getInt("webdav.port")) else None,
    folder("webdav.root"))

  val gitRoot: String = folder("git.root")

  val mail = MailConfiguration(conf.getString("mail.smtpHost"), conf.getInt("mail.connectionTimeout"), conf.getInt("mail.readTimeout"))

  val s3 = S3Configuration(conf.getBoolean("s3.userIconEnable"), folder("s3.imageDirectory"))

  /**
   * The allowed-address list is converted to an immutable Scala List; every other seed value is a
   * required string.
   */
  val seed = SeedConfiguration(
    conf.getString("seed.spaceKey"),
    conf.getString("seed.spaceName"),
    conf.getStringList("seed.allowedAddresses").asScala.toList,
    conf.getString("seed.admin.userId"),
    conf.getString("seed.admin.name"),
    conf.getString("seed.admin.mailAddress"),
    conf.getString("seed.admin.password"),
    conf.getString("seed.admin.apiKey"))
}
