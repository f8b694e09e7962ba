/*
 * Serves stars over HTTP: giving one, and listing and counting a user's stars or a wiki page's,
 * each run asynchronously inside secured.baseAction and handed to StarApplicationService.
 */
package controllers.star

import javax.inject.Inject

import backlog.application.api.star.StarApplicationService
import backlog.domain.model.space.UserId
import backlog.domain.model.wiki.WikiId
import backlog.infrastructure.json.DefaultStarWrites._
import backlog.infrastructure.json.JsonConverter._
import controllers.builder.Secured
import controllers.support.{ControllerSupport, PaginationQueryForm}
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.libs.json.Json
import play.api.mvc.Controller

class Stars @Inject() (secured: Secured, starApplicationService: StarApplicationService) extends Controller with ControllerSupport {

  /**
   * fromRequest is given without arguments, so the implicit request in scope is applied; a bound
   * star answers 204 No Content without echoing the star.
   */
  def addStar() = secured.baseAction.async { implicit request =>
    executeAsync(AddStarCommandForm.fromRequest) { command =>
      starApplicationService.addStar(command).map(_ => NoContent)
    }
  }

  /**
   * Paging parameters bind through PaginationQueryForm; a binding failure answers 400 before the
   * service is called.
   */
  def allStarsOfUser(userId: Int) = secured.baseAction.async { implicit request =>
    executeAsync(PaginationQueryForm.fromRequest(request)) { query =>
      starApplicationService.allStarsOfUser(UserId(userId), query).map { stars =>
        Ok(Json.toJson(stars))
      }
    }
  }

  /**
   * The count is wrapped in a one-field object, such as {"count": 3}.
   */
  def countStarsOfUser(userId: Int) = secured.baseAction.async { implicit request =>
    starApplicationService.countStarsOfUser(UserId(userId)).map { count =>
      Ok(Json.obj("count" -> count))
    }
  }

  /**
   * The wiki's stars come wrapped with their project, so the answer carries that project's id in
   * X-Backlog-Project although the path names only the wiki.
   */
  def allStarsOfWiki(wikiId: Int) = secured.baseAction.async { implicit request =>
    starApplicationService.allStarsOfWiki(WikiId(wikiId)).map { stars =>
      withXBacklogProjectHeader(stars) { res =>
        Ok(Json.toJson(res))
      }
    }
  }
}
