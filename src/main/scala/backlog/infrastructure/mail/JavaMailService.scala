/*
 * Sends plain-text UTF-8 mail over SMTP, one message per call. The work runs on the global
 * execution context, so send returns at once and a failure is only logged.
 */
package backlog.infrastructure.mail

import java.util.Properties
import javax.mail.{Message, Session, Transport}
import javax.mail.internet.{InternetAddress, MimeMessage}

import backlog.domain.model.notification.MailService
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.{ExecutionContext, Future}

/**
 * Sends mail through the SMTP server at smtpHost ("host" or "host:port"), from the program's
 * domain.
 */
class JavaMailService(smtpHost: String, domain: String, connectionTimeout: Int, readTimeout: Int) extends MailService with LazyLogging {

  private val session = {
    val properties = new Properties()
    // span splits at the first colon. "smtp:2525" gives host "smtp" and port ":2525", whose tail
    // is 2525; with no colon the port is empty and 25 is used.
    val (host, port) = smtpHost.span(_ != ':')
    properties.put("mail.smtp.host", host)
    properties.put("mail.smtp.port", if (port.isEmpty) "25" else port.tail)
    properties.put("mail.smtp.connectiontimeout", connectionTimeout.toString)
    properties.put("mail.smtp.timeout", readTimeout.toString)
    Session.getInstance(properties)
  }

  /**
   * Any port in domain is cut off, so "host:9000" gives noreply@host.
   */
  private val from = new InternetAddress(s"noreply@${domain.takeWhile(_ != ':')}")

  def send(to: String, subject: String, text: String): Unit =
    Future {
      val message = new MimeMessage(session)
      message.setFrom(from)
      message.setRecipient(Message.RecipientType.TO, new InternetAddress(to))
      message.setSubject(subject, "UTF-8")
      message.setText(text, "UTF-8")
      Transport.send(message)
    }(ExecutionContext.global).failed.foreach(e => logger.warn(s"The mail to $to could not be sent. ($subject)", e))(ExecutionContext.global)
}
