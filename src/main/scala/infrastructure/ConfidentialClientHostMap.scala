/*
 * Checks whether a request comes from a confidential client host. It reads a configured UTF-8 file
 * of host names once per instance, resolves each into an address and matches the request's remote
 * IPs against that set.
 */
package infrastructure

import java.io.File
import java.net.InetAddress
import javax.inject._

import backlog.domain.model.config.BacklogConfiguration
import play.api.mvc.Request
import backlog.commons.play.RequestSupport

import scala.io.Source
import scala.util.control.Exception.allCatch

@Singleton
class ConfidentialClientHostMap @Inject() (configuration: BacklogConfiguration) {

  val source = configuration.oauth2ConfidentialClientHosts

  lazy val lines = {
    val file = Source.fromFile(new File(source), "UTF-8")
    try file.getLines().toList finally file.close()
  }

  // Lines that cannot be resolved to an address are skipped
  private lazy val addresses: Set[InetAddress] = lines.filter(!_.startsWith("#")).flatMap { line =>
    // Lines are trimmed before lookup, but the '#' check runs on the untrimmed line.
    allCatch.opt(InetAddress.getByName(line.trim))
  }.foldLeft(Set.empty[InetAddress]) { (set, address) => set + address }

  lazy val entries: Set[Int] = addresses.map(_.hashCode())

  // An empty host list accepts no address
  def contains(remoteIp: InetAddress): Boolean = addresses contains remoteIp

  def testConfidentialClientHost(request: Request[_]): Boolean =
    // True when any remote IP taken from the request is one of the resolved addresses.
    RequestSupport.remoteIps(request).exists(contains(_))

}
