/*
 * Serves HTTP actions that list, count, fetch, create, update and delete a user's watches, and
 * that mark them checked or read. Every action runs inside secured.baseAction.async, so each body
 * returns a Future, which the service calls supply and map turns into a response. Actions that
 * take input hand a form's fromRequest parser to executeAsync and use the parsed query or command.
 * Watches become JSON through the implicit writes imported from DefaultWatchWrites and
 * JsonConverter.
 */
package controllers.watch

import javax.inject.Inject

import backlog.application.api.watch._
import backlog.domain.model.space.UserId
import backlog.domain.model.watch.{ UserWatchQuery, WatchId }
import backlog.infrastructure.json.{ DefaultWatchWrites, JsonConverter }
import controllers.builder.{ Secured, BacklogRequest }
import controllers.support.ControllerSupport
import play.api.libs.json.Json
import play.api.mvc.{ AnyContent, Controller }

import play.api.libs.concurrent.Execution.Implicits._
import DefaultWatchWrites._
import JsonConverter._

class Watchings @Inject() (
  secured: Secured,
  userWatchApplicationService: UserWatchApplicationService) extends Controller with ControllerSupport {

  /**
   * ウォッチ一覧を取得する
   */
  def allWatchingsOfUser(userId: Int) = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    executeAsync(UserWatchQueryForm.fromRequest) { query: UserWatchQuery =>
      // The path integer is wrapped in UserId before the call, and the parsed query narrows the
      // listing.
      userWatchApplicationService.allWatchingsOfUser(UserId(userId), query) map { watches =>
        Ok(Json.toJson(watches))
      }
    }
  }

  /**
   * ウォッチを登録する
   */
  def add() = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    executeAsync(AddUserWatchCommandForm.fromRequest) { command: AddUserWatchCommand =>
      userWatchApplicationService.addUserWatch(command) map { userWatch =>
        // The created watch goes to withXBacklogProjectHeader with a function that builds the 201
        // Created JSON reply from it.
        withXBacklogProjectHeader(userWatch) { res =>
          Created(Json.toJson(res))
        }
      }
    }
  }

  /**
   * ウォッチ数を取得する
   */
  def countWatchingsOfUser(userId: Int, alreadyRead: Option[Boolean] = None, resourceAlreadyRead: Option[Boolean] = None) = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    // Both read filters come straight from the query string and stay None when absent; a count of
    // 3 is returned as {"count":3}.
    userWatchApplicationService.countWatchingsOfUser(UserId(userId), alreadyRead, resourceAlreadyRead) map { count =>
      Ok(Json.obj("count" -> count))
    }
  }

  /**
   * ウォッチ情報を取得する
   */
  def index(watchId: Int) = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    userWatchApplicationService.userWatchOfId(WatchId(watchId)) map { userWatch =>
      withXBacklogProjectHeader(Ok(Json.toJson(userWatch)), userWatch.userWatch.projectId)
    }
  }

  /**
   * ウォッチを更新する
   */
  def update(watchId: Int) = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    executeAsync(UpdateUserWatchCommandForm.fromRequest) { command: UpdateUserWatchCommand =>
      userWatchApplicationService.updateUserWatch(WatchId(watchId), command) map { userWatch =>
        Ok(Json.toJson(userWatch))
      }
    }
  }

  /**
   * ウォッチを削除する
   */
  def delete(watchId: Int) = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    // The watch is read first so its JSON can still be returned once it is gone; deleteWatch
    // starts only after that lookup succeeds, so a failed lookup skips the delete.
    for {
      userWatch <- userWatchApplicationService.userWatchOfId(WatchId(watchId))
      _ <- userWatchApplicationService.deleteWatch(WatchId(watchId))
    } yield Ok(Json.toJson(userWatch))
  }

  /**
   * 通知対象のウォッチのステータスを確認済にする
   */
  def markAsChecked(userId: Int) = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    // The service result is discarded and the reply is 204 with no body.
    userWatchApplicationService.markAsChecked(UserId(userId)) map { _ =>
      NoContent
    }
  }

  /**
   * ウォッチを既読にする
   */
  def markAsRead(watchId: Int) = secured.baseAction.async { implicit request: BacklogRequest[AnyContent] =>
    userWatchApplicationService.markAsRead(WatchId(watchId)) map { _ =>
      NoContent
    }
  }

}
