/*
 * Play action builder that attaches a Space to each request before the action body runs. refine
 * asks resolveSpace for the space and wraps the request in a SpaceRequest on success; any failure
 * ends the request with a 404 JSON error. In production the space comes from the apiKey query
 * parameter, otherwise from the spaceKey query parameter of the request URI.
 */
package controllers.builder

import javax.inject.Inject

import play.api.Logger
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.libs.json.Json
import play.api.mvc._
import backlog.application.api.space.SpaceApplicationService
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.space.{ApiKeyId, ApiKeyRepository, Space, SpaceRepository, UserRepository}
import backlog.support.{FlagQuery, IOContextProvider}
import controllers.BacklogApiError
import controllers.support.{ApiErrorResponse, ApiErrorResponseWrites}

import scala.concurrent.Future

/**
 * Carries the resolved space alongside the original request, so actions can read request.space.
 */
class SpaceRequest[A](val space: Space, request: Request[A]) extends WrappedRequest[A](request)

case class SpaceFinder @Inject()
(ioContextProvider: IOContextProvider,
 backlogConfiguration: BacklogConfiguration,
 spaceApplicationService: SpaceApplicationService,
 apiKeyRepository: ApiKeyRepository,
 userRepository: UserRepository,
 spaceRepository: SpaceRepository)
  extends ActionBuilder[SpaceRequest] with ActionRefiner[Request, SpaceRequest] {

  private val spaceKeyRegex = """spaceKey=([^&]+)""".r.unanchored

  override protected def refine[A](request: Request[A]): Future[Either[Result, SpaceRequest[A]]] = {
    resolveSpace(request).map { space =>
      Right(new SpaceRequest(space, request))
    }.recover {
      // Every failure, including a missing or unknown api key, maps to the same 404 body with
      // NoResourceError's code.
      case e: Throwable => {
        Logger.error(e.getMessage, e)
        Left(Results.NotFound(Json.toJson(ApiErrorResponse("Invalid api key.", BacklogApiError.NoResourceError.code, ""))(ApiErrorResponseWrites.ApiErrorResponseJson)))
      }
    }
  }

  private def resolveSpace[A](request: Request[A]): Future[Space] = {
    // productionの場合のみapi keyからspaceを推定する
    if (backlogConfiguration.isProd) {
      // The repository lookups below take this IO context implicitly.
      implicit val io = ioContextProvider.get()
      request.getQueryString("apiKey") match {
        // Each lookup needs the previous result: the key gives a user id, and the user gives a
        // space id. A failed step fails the whole Future.
        case Some(strApiKey) => for {
          apiKey <- apiKeyRepository.apiKeyOfId(ApiKeyId(strApiKey))
          user <- userRepository.userOfId(apiKey.userId, FlagQuery.True)
          space <- spaceRepository.spaceOfId(user.spaceId)
        } yield space

        case None => {
          Logger.error("Api key not found.")
          Future.failed(new IllegalArgumentException("Api key not found."))
        }
      }

    } else {
      request.uri match {
        case spaceKeyRegex(spaceKey) => spaceApplicationService.spaceOfKey(spaceKey)
        // A URI without a spaceKey parameter falls back to the space keyed nulab.
        case _ => spaceApplicationService.spaceOfKey("nulab")
      }
    }
  }

  /**
   * Returns the text before the first dot, so "abc.example.com" gives Some("abc"); with no dot the
   * result is None.
   */
  private def extractSpaceKey(url: String): Option[String] = {
    val pos = url.indexOf('.')
    if(pos == -1) None
    else Some(url.substring(0, pos))
  }
}
