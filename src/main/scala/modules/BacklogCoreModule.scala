/*
 * Builds the Backlog configuration from Play's environment and settings, then binds it, the Play
 * cache adapter and the inherited default bindings, adding further infrastructure bindings outside
 * test mode.
 */
package modules

import javax.inject.Singleton

import backlog.module.DefaultModule
import play.api.{ Environment, Configuration, Logger, Mode }
import backlog.commons.play.BacklogConfigurationInPlay
import backlog.port.adapter.cache.CacheService
import infrastructure.CacheServiceOnPlay

class BacklogCoreModule(
    environment: Environment,
    configuration: Configuration) extends DefaultModule {

  override def configure(): Unit = {
    Logger.debug("load BacklogCoreModule")

    try {
      // Built first because configure(conf) and bindMail read values from it.
      val conf = new BacklogConfigurationInPlay(environment, configuration)
      bind(classOf[backlog.domain.model.config.BacklogConfiguration]).toInstance(conf)
      bind(classOf[CacheService]).to(classOf[CacheServiceOnPlay]).in(classOf[Singleton])
      configure(conf)

      // In test mode only the configuration, cache and default bindings are made.
      if (environment.mode != Mode.Test) {
        bindIOContextProvider()

        bindContexts()
        bindWebdav()
        bindFulltext()
        bindSubversion()
        bindGit()
        bindMail(conf.mail.smtpHost, conf.domain,
          conf.mail.connectionTimeout, conf.mail.readTimeout, conf.s3.userIconEnable)
        bindNulabAccount()
        bindPushNotification()
      }
    }
    catch {
      // Errors are logged and rethrown, so startup fails rather than run with bindings missing.
      case e: Throwable =>
        Logger.error("", e)
        throw e
    }
  }
}
