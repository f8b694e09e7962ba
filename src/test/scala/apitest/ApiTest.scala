package apitest

import backlog.domain.model.licence.{Licence, LicenceService, LicenceStatus}
import backlog.application.api.oauth2.OAuth2ApplicationService
import backlog.domain.model.oatuth2.{OAuth2Client, OAuth2ClientId, OAuth2ClientRepository, OAuth2ClientType}
import backlog.domain.model.space.{DateTimes, SpaceId, UserId}
import backlog.support.{IOContext, IOContextProvider}
import play.api.inject.bind
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.JsValue
import play.api.mvc.{AnyContentAsEmpty, AnyContentAsFormUrlEncoded, Result}
import play.api.test.FakeRequest
import play.api.test.Helpers._
import play.api.{Application, Mode}

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._
import scala.reflect.ClassTag

/** The licence source of the tests: every space has paid. */
class PaidLicenceService extends LicenceService {
  def statusOf(spaceId: SpaceId): Future[LicenceStatus] = Future.successful(LicenceStatus.Active)

  def licenceOf(spaceId: SpaceId): Future[Licence] = Future.successful(Licence(spaceId, customFieldEnabled = true))
}

/**
 * The program as it starts, but with the paid licence source, shared by all tests; and requests to
 * it with the seed administrator's API key.
 */
object ApiTest {
  /**
   * Started as the current application, as the multipart body parser of uploads asks for one; its
   * Git repositories in an absolute folder.
   */
  lazy val app: Application = {
    val started = build("backlog.git.root" -> java.nio.file.Files.createTempDirectory("git").toFile.getAbsolutePath)
    play.api.Play.start(started)
    started
  }

  /** The program with the paid licence source and the settings given. */
  def build(settings: (String, Any)*): Application =
    new GuiceApplicationBuilder().in(Mode.Dev).configure(settings: _*).overrides(bind[LicenceService].to[PaidLicenceService]).build()

  val apiKey: String = app.configuration.getString("backlog.seed.admin.apiKey").get

  def instance[T: ClassTag]: T = app.injector.instanceOf[T]

  def send(method: String, path: String, form: Seq[(String, String)] = Nil, headers: Seq[(String, String)] = Nil,
           key: Option[String] = Some(apiKey), remoteAddress: String = "127.0.0.1", to: Application = app): Future[Result] = {
    val uri = key.fold(path)(k => path + (if (path.contains("?")) "&" else "?") + "apiKey=" + k)
    val request = FakeRequest(method, uri).withHeaders(headers: _*).copyFakeRequest(remoteAddress = remoteAddress)
    if (form.isEmpty) route(to, request.withBody(AnyContentAsEmpty)).get
    else route(to, request.withBody(AnyContentAsFormUrlEncoded(form.groupBy(_._1).mapValues(_.map(_._2))))).get
  }

  /** Uploads the bytes as a temporary attachment, in a multipart part named "file" unless said otherwise. */
  def upload(name: String, bytes: Array[Byte], part: String = "file", to: Application = app): Future[Result] = {
    val boundary = "ApiTestBoundary"
    val body = s"""--$boundary\r\nContent-Disposition: form-data; name="$part"; filename="$name"\r\n\r\n""".getBytes("UTF-8") ++ bytes ++
      s"\r\n--$boundary--\r\n".getBytes("UTF-8")
    route(to, FakeRequest(POST, "/api/v2/space/attachment?apiKey=" + apiKey).withHeaders(CONTENT_TYPE -> s"multipart/form-data; boundary=$boundary").withBody(body)).get
  }

  def json(result: Future[Result]): JsValue = contentAsJson(result)(defaultAwaitTimeout, app.materializer)

  /** Adds a user through the API and answers his id. */
  def addUser(userId: String, password: String = "password1", roleType: Int = 2, to: Application = app): Long =
    (json(send(to = to, method = POST, path = "/api/v2/users", form = Seq("userId" -> userId, "password" -> password, "name" -> userId,
      "mailAddress" -> s"$userId@example.com", "roleType" -> roleType.toString))) \ "id").as[Long]
}

/** An SMTP server on this machine that takes every mail and keeps its text. */
class SmtpListener {
  private val socket = new java.net.ServerSocket(0)
  val port: Int = socket.getLocalPort
  val mails = new java.util.concurrent.LinkedBlockingQueue[String]()

  private val server = new Thread {
    override def run(): Unit = while (!socket.isClosed) scala.util.Try(socket.accept()).foreach { client =>
      val in = new java.io.BufferedReader(new java.io.InputStreamReader(client.getInputStream, "UTF-8"))
      val out = client.getOutputStream
      def reply(line: String): Unit = out.write((line + "\r\n").getBytes("UTF-8"))
      scala.util.Try {
        reply("220 localhost")
        Iterator.continually(in.readLine()).takeWhile(_ != null).foreach {
          case line if line.startsWith("DATA") =>
            reply("354 go on")
            mails.put(Iterator.continually(in.readLine()).takeWhile(_ != ".").mkString("\n"))
            reply("250 kept")
          case line if line.startsWith("QUIT") => reply("221 bye"); client.close()
          case _ => reply("250 ok")
        }
      }
    }
  }
  server.setDaemon(true)
  server.start()

  def stop(): Unit = socket.close()
}

object Basic {
  def apply(userId: String, password: String = "password1"): (String, String) =
    "Authorization" -> ("Basic " + java.util.Base64.getEncoder.encodeToString(s"$userId:$password".getBytes("UTF-8")))
}

/** An Authorization header with a token for the user, as a registered public client gets it. */
object Bearer {
  private implicit lazy val io: IOContext = ApiTest.instance[IOContextProvider].get()

  private lazy val client = Await.result(ApiTest.instance[OAuth2ClientRepository].store(OAuth2Client(OAuth2ClientId("test-client"),
    OAuth2ClientType.PublicClient, "test-secret", "authorization_code", "http://localhost/callback", "en", "", disabled = false, Nil,
    SpaceId(1), UserId(1), DateTimes.now(), DateTimes.now())), 5.seconds)

  def apply(id: Long, clientId: String = "test-client"): (String, String) = {
    client
    "Authorization" -> ("Bearer " + Await.result(ApiTest.instance[OAuth2ApplicationService].createAccessToken(UserId(id), clientId, None), 5.seconds).token)
  }
}
