/*
 * Builds a WebdavHost from the configured host and port, always returning Some.
 */
package infrastructure

import javax.inject._

import backlog.domain.model.config.BacklogConfiguration

case class WebdavHost(host: String, port: Int)

object WebdavHost {
  val defaultPort: Int = 80
}

@Singleton
class WebdavHostMap @Inject() (configuration: BacklogConfiguration) {

  def get(spaceKey: String): Option[WebdavHost] = {
    var host = ""
    var port = WebdavHost.defaultPort
    val webdavHost = configuration.webdav.host
    val webdavPort = configuration.webdav.port
    // A "host:port" value is split, so "dav:8080" gives host dav and port 8080. A non-numeric port
    // makes toInt throw.
    if (webdavHost.contains(':')) {
      val split = webdavHost.split(':')
      host = split(0)
      port = split(1).toInt
    } else {
      host = webdavHost
    }
    // A configured port overrides both the split port and the default of 80.
    if (webdavPort.isDefined) {
      port = webdavPort.get
    }
    Some(WebdavHost(host, port))
  }

}
