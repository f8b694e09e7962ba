/*
 * Serves a space's own data over HTTP. Every action goes through secured.baseAction, so each
 * handler gets a request that already carries the space and user context. Reads come either
 * straight from that request or from the injected application services, whose futures are mapped
 * to JSON through the imported DefaultSpaceWrites serializers. A missing notification becomes an
 * empty JSON body instead of an error.
 */
package controllers.space

import javax.inject.Inject

import scala.concurrent.Future

import play.api.libs.iteratee.Enumerator
import play.api.mvc.Controller

import backlog.application.api.space.{ DiskUsageApplicationService, SpaceApplicationService }
import backlog.commons.play.{ CacheControlSupport, FileTransfer }
import backlog.infrastructure.json.DefaultSpaceWrites

import controllers.builder.Secured
import controllers.support.ControllerSupport

/**
 * スペースに関連する情報・操作を提供するコントローラです。
 */
class Spaces @Inject() (
  private[this] val secured: Secured,
  private[this] val spaceApplicationService: SpaceApplicationService,
  private[this] val diskUsageApplicationService: DiskUsageApplicationService)
    extends Controller with ControllerSupport with FileTransfer with CacheControlSupport {

  import play.api.libs.concurrent.Execution.Implicits.defaultContext
  import play.api.libs.json.Json
  import backlog.infrastructure.json.JsonConverter.writesWithContextToWrites
  import DefaultSpaceWrites.{ SpaceWrites, SpaceDiskUsageWrites, SpaceNotificationWrites, EmptySpaceInformationJson }

  /**
   * スペースの情報を返します。
   */
  def index() = secured.baseAction.async { implicit request =>
    // The space is already on the request, so no service call is needed; the ready result is only
    // wrapped to fit the async action.
    Future.successful(Ok(Json.toJson(request.space)))
  }

  /**
   * スペースのディスク使用量を取得します
   */
  def diskUsage() = secured.baseAction.async { implicit request =>
    for {
      result <- diskUsageApplicationService.diskUsageOfSpace()
    } yield {
      Ok(Json.toJson(result))
    }
  }

  /**
   * スペースアイコン画像を取得します
   */
  def image() = secured.baseAction.async { implicit request =>
    for {
      (filename, is, lastModified) <- spaceApplicationService.spaceLogo()
    } yield {
      // The logo's input stream is fed to the response as an enumerator, so the image is streamed
      // and not read whole first.
      sendWithLastModified(lastModified, sendFileEnumerator(filename)(Enumerator.fromStream(is)))
    }
  }

  /**
   * スペースのお知らせを取得します
   */
  def notification() = secured.baseAction.async { implicit request =>
    (for {
      n <- spaceApplicationService.spaceNotification()
    } yield {
      Ok(Json.toJson(n))
    }) recover {
      // Only this exception is recovered; any other failure of the service future still fails the
      // request.
      case _: NoSuchElementException =>
        Ok(EmptySpaceInformationJson())
    }
  }

  /**
   * スペースのお知らせを登録します
   */
  def updateNotification() = secured.baseAction.async { implicit request =>
    executeAsync(UpdateSpaceNotificationCommandForm.fromRequest(request)) { command =>
      for {
        result <- spaceApplicationService.updateSpaceNotification(command)
      } yield {
        Ok(Json.toJson(result))
      }
    }
  }

  /**
   * 実行環境名とスペースIDを返します
   */
  def environment() = secured.baseAction.async { request =>
    // Both values come from the request, so this handler calls no service.
    val json = Json.obj(
      "name" -> request.userContext.configuration.envname,
      "spaceId" -> request.space.id.value)
    Future.successful(Ok(json))
  }
}
