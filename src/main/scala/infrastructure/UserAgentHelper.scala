/*
 * Reads the User-Agent header and tests it for the iPhone app marker, optionally tied to specific
 * versions.
 */
package infrastructure

import play.api.mvc.Request

object UserAgentHelper {

  val backlogForIPhoneUA = "Backlog for iPhone"

  def extractUserAgent(request: Request[_]): Option[String] =
    request.headers.get("User-Agent")

  def isBacklogForIPhone(userAgent: String): Boolean =
    userAgent.contains(backlogForIPhoneUA)

  /**
   * For example, versions "2.0" and "3.1" match a header containing "Backlog for iPhone 3.1".
   */
  def isBacklogForIPhoneWithVersion(userAgent: String)(version: String*): Boolean = {
    version.filter { v =>
      userAgent.contains(s"Backlog for iPhone ${v}")
    }.nonEmpty
  }

}
