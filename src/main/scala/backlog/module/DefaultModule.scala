package backlog.module

import javax.inject.{Inject, Singleton}

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.licence.LicenceService
import backlog.domain.model.space._
import backlog.support.IOContextProvider
import com.google.inject.AbstractModule

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * The core's bindings. configure(conf) binds what every mode needs; the bind* methods bind the
 * infrastructure, each part its own.
 */
abstract class DefaultModule extends AbstractModule {

  def configure(conf: BacklogConfiguration): Unit = {
    bind(classOf[Seed]).asEagerSingleton()
  }

  def bindIOContextProvider(): Unit =
    bind(classOf[IOContextProvider]).in(classOf[Singleton])

  /** The contract source of the licences: the billing service's stand-in. */
  def bindContexts(): Unit =
    bind(classOf[LicenceService]).to(classOf[stubs.billing.BillingLicenceService]).in(classOf[Singleton])

  /** The projects' shared files lie on the WebDAV server; a folder stands in for it. */
  def bindWebdav(): Unit =
    bind(classOf[backlog.domain.model.sharedfile.SharedFileStorage]).to(classOf[stubs.webdav.WebdavSharedFileStorage]).in(classOf[Singleton])

  /** The full-text indexes lie in memory, as all the data does. */
  def bindFulltext(): Unit = {
    bind(classOf[backlog.domain.model.fulltext.IssueIndex]).to(classOf[backlog.infrastructure.fulltext.LuceneIssueIndex]).in(classOf[Singleton])
    bind(classOf[backlog.domain.model.fulltext.PageIndex]).to(classOf[backlog.infrastructure.fulltext.LucenePageIndex]).in(classOf[Singleton])
  }

  /** This program serves no Subversion repositories: nothing is bound. */
  def bindSubversion(): Unit = ()

  /** The Git host: bare repositories in a folder on this machine, read with JGit. */
  def bindGit(): Unit =
    bind(classOf[backlog.domain.model.git.GitHost]).to(classOf[backlog.infrastructure.git.JGitHost]).in(classOf[Singleton])

  /** Mail goes out through the SMTP server of the settings. */
  def bindMail(smtpHost: String, domain: String, connectionTimeout: Int, readTimeout: Int, userIconEnable: Boolean): Unit =
    bind(classOf[backlog.domain.model.notification.MailService])
      .toInstance(new backlog.infrastructure.mail.JavaMailService(smtpHost, domain, connectionTimeout, readTimeout))

  /** The account sign-in service keeps the passwords; the icons and logos lie in the S3 store. */
  def bindNulabAccount(): Unit = {
    bind(classOf[AccountService]).to(classOf[stubs.account.AccountSignInService]).in(classOf[Singleton])
    bind(classOf[ImageStorage]).to(classOf[stubs.s3.S3ImageStorage]).in(classOf[Singleton])
  }

  def bindPushNotification(): Unit = ()
}

/**
 * Creates at start the space, its administrator and his API key that the settings name.
 */
@Singleton
class Seed @Inject() (
    configuration: BacklogConfiguration,
    ioContextProvider: IOContextProvider,
    spaceRepository: SpaceRepository,
    userRepository: UserRepository,
    userSettingRepository: UserSettingRepository,
    apiKeyRepository: ApiKeyRepository,
    accountService: AccountService) {

  private implicit val io = ioContextProvider.get()
  private val seed = configuration.seed
  private val now = DateTimes.now()
  private val spaceId = spaceRepository.nextId()
  private val admin = User(userRepository.nextId(), spaceId, seed.adminUserId, seed.adminName, RoleType.Administrator, None,
    seed.adminMailAddress, active = true)

  Await.result(spaceRepository.store(Space(spaceId, seed.spaceKey, seed.spaceName, Some(admin.id), Language("en", ""),
    seed.allowedAddresses, now, now)), 10.seconds)
  Await.result(userRepository.store(admin), 10.seconds)
  Await.result(userSettingRepository.store(UserSetting(admin.id, now)), 10.seconds)
  Await.result(apiKeyRepository.store(ApiKey(ApiKeyId(seed.adminApiKey), admin.id)), 10.seconds)
  Await.result(accountService.register(spaceId, admin.userId, seed.adminPassword), 10.seconds)
}
