package backlog.commons.play

import java.net.InetAddress

import play.api.mvc.RequestHeader

import scala.util.control.Exception.allCatch

object RequestSupport {
  private val addressLiteral = """[0-9a-fA-F:.]+""".r

  /** The client's addresses: those the X-Forwarded-For header names, then the connection's. */
  def remoteIps(request: RequestHeader): Seq[InetAddress] =
    (request.headers.getAll("X-Forwarded-For").flatMap(_.split(',')) :+ request.remoteAddress).map(_.trim).collect {
      case address @ addressLiteral() => allCatch.opt(InetAddress.getByName(address))
    }.flatten
}
