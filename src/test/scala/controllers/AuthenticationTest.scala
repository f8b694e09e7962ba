/*
 * Tests of how callers are let in or turned away: API keys, Basic passwords, remote addresses,
 * bearer tokens with their client and expiry, the error handler, and the licence check. Tests that
 * need other settings build their own application with ApiTest.build, or directly with no licence
 * override, and stop it in a finally block. Such an application starts with its own data, so users
 * are added to it and not to the shared one.
 */
package controllers

import java.util.Date

import backlog.domain.model.oatuth2._
import backlog.domain.model.space.{DateTimes, SpaceId, UserId}
import backlog.support.IOContextProvider
import org.junit.Assert._
import org.junit.Test
import play.api.Mode
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.test.Helpers._
import play.api.test.FakeRequest
import apitest.{ApiTest, Basic}
import apitest.ApiTest._

import scala.concurrent.Await
import scala.concurrent.duration._

class AuthenticationTest {

  @Test def wrongOrMissingApiKeyAnswers401WithTheJsonError(): Unit =
    // Both a wrong key and no key at all must give 401 with the same first error message.
    for (key <- List(Some("wrong"), None)) {
      val result = send(GET, "/api/v2/users/myself", key = key)
      assertEquals(UNAUTHORIZED, status(result))
      assertEquals("Authentication failure.", (json(result) \ "errors" \ 0 \ "message").as[String])
    }

  @Test def basicAuthChecksThePasswordWhenOn(): Unit = {
    // An application of its own with Basic auth on; users added to the shared application do not
    // exist here.
    val basicOn = ApiTest.build("backlog.auth.basic" -> true)
    try {
      def myself(password: String) = send(GET, "/api/v2/users/myself", headers = Seq(Basic("basic", password)), key = None, to = basicOn)
      val id = addUser("basic", to = basicOn)
      assertEquals("basic", (contentAsJson(myself("password1")) \ "userId").as[String])
      assertEquals(UNAUTHORIZED, status(myself("wrongpassword")))
      assertEquals(OK, status(send(PATCH, s"/api/v2/users/$id", Seq("password" -> "newpassword"), to = basicOn)))
      // After the PATCH the old password must fail and the new one succeed, so the password is
      // checked on every request.
      assertEquals(UNAUTHORIZED, status(myself("password1")))
      assertEquals(OK, status(myself("newpassword")))
      // With no credentials the 401 carries a challenge whose scheme begins with "BASIC".
      assertTrue(header("WWW-Authenticate", send(GET, "/api/v2/users/myself", key = None, to = basicOn)).get.startsWith("BASIC"))
    } finally basicOn.stop()
  }

  @Test def addressOutsideTheSpaceListAnswers403(): Unit = {
    assertEquals(FORBIDDEN, status(send(GET, "/api/v2/space", remoteAddress = "192.0.2.10")))
    assertEquals(OK, status(send(GET, "/api/v2/space", remoteAddress = "127.0.0.2")))
    val noHosts = java.io.File.createTempFile("hosts", "")
    // An empty temporary file as the list of confidential client hosts; the outside address is
    // still refused.
    val noConfidentialHosts = ApiTest.build("backlog.oauth2.confidentialClientHosts" -> noHosts.getAbsolutePath)
    try assertEquals(FORBIDDEN, status(send(GET, "/api/v2/space", remoteAddress = "192.0.2.10", to = noConfidentialHosts)))
    finally noConfidentialHosts.stop()
  }

  @Test def serverErrorsAreLoggedAndAnswer500(): Unit = {
    // ListAppender keeps every event logged under "application" in memory; it is detached in
    // finally, so later tests log as before.
    val logged = new ch.qos.logback.core.read.ListAppender[ch.qos.logback.classic.spi.ILoggingEvent]
    val logger = org.slf4j.LoggerFactory.getLogger("application").asInstanceOf[ch.qos.logback.classic.Logger]
    logged.start()
    logger.addAppender(logged)
    try {
      // The error handler is called directly with a thrown exception, so no route has to fail for
      // the test.
      assertEquals(INTERNAL_SERVER_ERROR, status(app.errorHandler.onServerError(FakeRequest(GET, "/api/v2/space"), new RuntimeException("broken"))))
      assertTrue(logged.list.toArray.exists(_.asInstanceOf[ch.qos.logback.classic.spi.ILoggingEvent].getThrowableProxy.getMessage == "broken"))
    } finally logger.detachAppender(logged)
  }

  @Test def bearerTokensAreCheckedForExpiryClientAndHost(): Unit = {
    implicit val io = instance[IOContextProvider].get()
    val now = DateTimes.now()
    Await.result(instance[OAuth2ClientRepository].store(OAuth2Client(OAuth2ClientId("confidential"), OAuth2ClientType.ConfidentialClient,
      "secret", "authorization_code", "http://localhost/cb", "en", "", disabled = false, Nil, SpaceId(1), UserId(1), now, now)), 5.seconds)
    def myself(token: String, remoteAddress: String = "127.0.0.1") =
      send(GET, "/api/v2/users/myself", headers = Seq("Authorization" -> s"Bearer $token"), key = None, remoteAddress = remoteAddress)
    // Each stored token lives 3600 seconds from its creation time and belongs to the confidential
    // client stored above.
    def store(token: String, created: Date) = Await.result(instance[OAuth2AccessTokenRepository].store(
      OAuth2AccessToken(token, None, UserId(1), "confidential", None, Some(3600), created)), 5.seconds)

    store("fresh", new Date())
    assertEquals("admin", (json(myself("fresh")) \ "userId").as[String])
    val fromOtherHost = myself("fresh", "127.0.0.2")
    assertEquals(FORBIDDEN, status(fromOtherHost))
    assertTrue(header("WWW-Authenticate", fromOtherHost).get.contains("forbidden"))
    // Created 7200 seconds ago with a life of 3600, this token ran out an hour ago.
    store("expired", new Date(System.currentTimeMillis - 7200 * 1000))
    assertEquals("The access token expired.", (json(myself("expired")) \ "errors" \ 0 \ "message").as[String])
    assertEquals(UNAUTHORIZED, status(myself("unknown")))
  }

  @Test def startedProgramAnswersPaymentRequired(): Unit = {
    // Built without the PaidLicenceService override, so the program's own licence source is asked
    // and refuses the space with 403 and "Payment required.".
    val unpaid = new GuiceApplicationBuilder().in(Mode.Dev).build()
    try {
      val result = route(unpaid, FakeRequest(GET, s"/api/v2/space?apiKey=$apiKey")).get
      assertEquals(FORBIDDEN, status(result))
      assertEquals("Payment required.", (contentAsJson(result) \ "errors" \ 0 \ "message").as[String])
    } finally unpaid.stop()
  }
}
