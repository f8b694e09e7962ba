/*
 * Tests OAuth2 client registration and the token endpoint. register posts or puts a client with a
 * fixed secret, redirect URI and allowed grant types, using the admin API key unless told
 * otherwise. token asks for a token with the client id and the secret "secret", so it fails once a
 * client's secret changes. code stores an authorization code straight into
 * OAuth2AuthCodeRepository, and myself calls the API with an issued access token as a bearer. Each
 * test registers its own client id.
 */
package controllers

import backlog.domain.model.oatuth2.{OAuth2AuthCode, OAuth2AuthCodeRepository}
import backlog.domain.model.space.{SpaceId, UserId}
import backlog.support.IOContextProvider
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.JsValue
import play.api.mvc.Result
import play.api.test.Helpers._
import apitest.ApiTest._

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._
import scala.util.Try

class OAuth2Test {

  private def register(clientId: String, method: String = POST, key: Option[String] = Some(apiKey), secret: String = "secret") =
    // POST goes to the collection path; any other method goes to the client's own path.
    send(method, "/api/v2/internal/oauth2/client" + (if (method == POST) "" else s"/$clientId"), Seq(
      "clientId" -> clientId, "clientType" -> "2", "clientSecret" -> secret,
      "grantType" -> "authorization_code,refresh_token,client_credentials,password", "redirectUri" -> "http://localhost/callback",
      "defaultLang" -> "en", "iconUrl" -> "", "disabled" -> "false",
      "descriptions[0].clientId" -> clientId, "descriptions[0].lang" -> "en", "descriptions[0].name" -> "Test client",
      "descriptions[0].description" -> "", "descriptions[0].siteUri" -> "", "descriptions[0].created" -> "2026-01-01T00:00:00Z",
      "descriptions[0].updated" -> "2026-01-01T00:00:00Z", "created" -> "2026-01-01T00:00:00Z", "updated" -> "2026-01-01T00:00:00Z"), key = key)

  private def token(clientId: String, fields: (String, String)*): Future[Result] =
    send(POST, "/api/v2/oauth2/token", Seq("client_id" -> clientId, "client_secret" -> "secret") ++ fields, key = None)

  private def code(clientId: String, code: String, userId: Long = 1): Unit = {
    // The repository needs an implicit IO context, which is taken from the injected provider.
    implicit val io = instance[IOContextProvider].get()
    // The code is stored for space 1 with scope read and the same redirect URI the clients
    // register; userId defaults to 1.
    Await.result(instance[OAuth2AuthCodeRepository].store(
      OAuth2AuthCode(code, SpaceId(1), UserId(userId), clientId, Some("read"), Some("http://localhost/callback"))), 5.seconds)
  }

  private def myself(token: JsValue) =
    send(GET, "/api/v2/users/myself", headers = Seq("Authorization" -> s"Bearer ${(token \ "access_token").as[String]}"), key = None)

  @Test def clientsAreRegisteredOnAnAdministratorsApiKey(): Unit = {
    assertEquals(NO_CONTENT, status(register("registered")))
    // Without an API key, registration answers 404.
    assertEquals(NOT_FOUND, status(register("nokey", key = None)))
    // A wrong key makes the request fail instead of answering with a status, so only the failure
    // is checked. Because of this, badkey is never registered, and its token request gets 401.
    assertTrue(Try(status(register("badkey", key = Some("wrong")))).isFailure)
    assertEquals(UNAUTHORIZED, status(token("badkey", "grant_type" -> "client_credentials")))
  }

  @Test def authorizationCodeGivesATokenOnceAndTheTokenWorks(): Unit = {
    assertEquals(NO_CONTENT, status(register("codeclient")))
    val userId = addUser("coder")
    code("codeclient", "code-1", userId)
    val exchange = Seq("grant_type" -> "authorization_code", "code" -> "code-1", "redirect_uri" -> "http://localhost/callback")
    val issued = json(token("codeclient", exchange: _*))
    assertEquals("Bearer", (issued \ "token_type").as[String])
    assertEquals("read", (issued \ "scope").as[String])
    // expires_in is in seconds and is expected to be above 3500.
    assertTrue((issued \ "expires_in").as[Long] > 3500)
    assertTrue((issued \ "refresh_token").as[String].nonEmpty)
    assertEquals("coder", (json(myself(issued)) \ "userId").as[String])
    // Exchanging the same code a second time is refused with invalid_grant.
    val again = token("codeclient", exchange: _*)
    assertEquals(BAD_REQUEST, status(again))
    assertEquals("invalid_grant", (json(again) \ "error").as[String])
  }

  @Test def refreshTokenGivesANewTokenForTheSameUser(): Unit = {
    assertEquals(NO_CONTENT, status(register("refreshclient")))
    // The code is for user 1, which the reply is expected to show as admin.
    code("refreshclient", "code-2")
    val first = json(token("refreshclient", "grant_type" -> "authorization_code", "code" -> "code-2", "redirect_uri" -> "http://localhost/callback"))
    val refreshed = json(token("refreshclient", "grant_type" -> "refresh_token", "refresh_token" -> (first \ "refresh_token").as[String]))
    assertNotEquals((first \ "access_token").as[String], (refreshed \ "access_token").as[String])
    assertEquals("admin", (json(myself(refreshed)) \ "userId").as[String])
    val unknown = token("refreshclient", "grant_type" -> "refresh_token", "refresh_token" -> "unknown")
    assertEquals(BAD_REQUEST, status(unknown))
    assertEquals("invalid_grant", (json(unknown) \ "error").as[String])
  }

  @Test def clientCredentialsActForTheClientsOwner(): Unit = {
    assertEquals(NO_CONTENT, status(register("ownclient")))
    // The token acts for admin, whose API key registered the client.
    assertEquals("admin", (json(myself(json(token("ownclient", "grant_type" -> "client_credentials")))) \ "userId").as[String])
  }

  @Test def passwordGrantAndBadClientsAreRefused(): Unit = {
    assertEquals(NO_CONTENT, status(register("pwclient")))
    // The password grant is refused as unsupported, even though the client lists it among its
    // grant types.
    val password = token("pwclient", "grant_type" -> "password", "username" -> "admin", "password" -> "adminpassword")
    assertEquals(BAD_REQUEST, status(password))
    assertEquals("unsupported_grant_type", (json(password) \ "error").as[String])
    val badSecret = send(POST, "/api/v2/oauth2/token", Seq("client_id" -> "pwclient", "client_secret" -> "wrong", "grant_type" -> "client_credentials"), key = None)
    assertEquals(UNAUTHORIZED, status(badSecret))
    assertEquals("invalid_client", (json(badSecret) \ "error").as[String])
    assertEquals(UNAUTHORIZED, status(token("nosuchclient", "grant_type" -> "client_credentials")))
    // The implicit grant is refused with 400.
    assertEquals(BAD_REQUEST, status(token("pwclient", "grant_type" -> "implicit")))
  }

  @Test def updateChangesTheClientAndDeleteDisablesIt(): Unit = {
    assertEquals(NO_CONTENT, status(register("changing")))
    val issued = json(token("changing", "grant_type" -> "client_credentials"))
    // PUT replaces the secret, so token, which still sends "secret", now gets 401.
    assertEquals(NO_CONTENT, status(register("changing", PUT, secret = "newsecret")))
    assertEquals(UNAUTHORIZED, status(token("changing", "grant_type" -> "client_credentials")))
    // A token issued before the secret changed keeps working.
    assertEquals(OK, status(myself(issued)))
    // Deleting the client invalidates its earlier token and also refuses the new secret.
    assertEquals(NO_CONTENT, status(send(DELETE, "/api/v2/internal/oauth2/client/changing")))
    assertEquals(UNAUTHORIZED, status(myself(issued)))
    assertEquals(UNAUTHORIZED, status(send(POST, "/api/v2/oauth2/token",
      Seq("client_id" -> "changing", "client_secret" -> "newsecret", "grant_type" -> "client_credentials"), key = None)))
  }
}
