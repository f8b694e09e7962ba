/*
 * Registers the Backlog API controller helpers with Guice as singletons, so each injector builds
 * one instance and shares it everywhere.
 */
package modules

import javax.inject.Singleton

import com.google.inject.AbstractModule
import play.api.Logger
import controllers.builder._
import controllers.support.UserContextProvider

class BacklogAPIModule extends AbstractModule {
  override def configure(): Unit = {
    Logger.debug("load BacklogAPIModule")

    // for backlog API
    bind(classOf[UserContextProvider]).in(classOf[Singleton])
    // A class bound to itself needs no target; Guice builds it through its injectable constructor.
    bind(classOf[SpaceFinder]).in(classOf[Singleton])
    bind(classOf[RemoteAddressFilter]).in(classOf[Singleton])
    bind(classOf[SpaceActivation]).in(classOf[Singleton])
    bind(classOf[Secured]).in(classOf[Singleton])
    bind(classOf[Authenticated]).in(classOf[Singleton])
  }
}
