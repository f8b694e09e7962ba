/*
 * Builds a DefaultUserContext for a request that has reached an activated space, by fetching the
 * space owner, the user's project-leader flag and the user's settings, then combining them with
 * request headers, configuration and a messages object bound to the chosen language. The language
 * comes from the first Accept-Language entry if it is supported, otherwise from the user's own
 * setting, otherwise from the space. PlayMessages adapts Play's MessagesApi to
 * AbstractBacklogMessages by fixing one Lang when it is built.
 */
package controllers.support

import scala.concurrent.Future

import com.google.inject.Inject

import play.api.i18n.Lang
import play.api.i18n.MessagesApi
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.mvc.Request
import backlog.domain.model.{ AbstractBacklogMessages, DefaultUserContext, RequestContext }
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.project.ProjectUserRepository
import backlog.domain.model.space.{ Language, User, UserRepository, UserSettingRepository }
import backlog.support.{FlagQuery, IOContextProvider}

import controllers.builder.SpaceActivatedRequest

class UserContextProvider @Inject()(
    ioContextProvider: IOContextProvider,
    configuration: BacklogConfiguration,
    messagesApi: MessagesApi,
    userRepository: UserRepository,
    projectUserRepository: ProjectUserRepository,
    userSettingRepository: UserSettingRepository) {

  def get(request: Request[_], user: User): Future[DefaultUserContext] = {
    request match {
      case activated: SpaceActivatedRequest[_] =>
        // The implicit IO context is picked up by the three repository calls below.
        implicit val io = ioContextProvider.get
        // The for-comprehension chains the lookups, so each starts only after the previous one
        // finishes, and a failure in any of them fails the returned Future.
        for {
          spaceOwner <- userRepository.userOfId(activated.space.ownerId.get, FlagQuery.Both)
          projectLeader <- projectUserRepository.hasProjectLeaderRole(user)
          userSetting <- userSettingRepository.userSettingOfUserId(user.id)
        } yield {
          val language = getResponseLanguage(activated, user)
          DefaultUserContext(
              requestId = RequestContext.buildRequestId(activated.space.id, Some(user)),
              userAgent = request.headers.get("User-Agent"),
              language = language,
              requestParams = Map.empty,
              headers = Map.empty,
              baseUrl = configuration.baseURL(activated.space),
              messages = new PlayMessages(messagesApi, Lang.apply(language.tag)),
              configuration = configuration,
              loginSpace = activated.space,
              licence = activated.licence,
              loginSpaceOwner = spaceOwner,
              loginUser = user,
              loginUserSetting = userSetting,
              loginUserIsProjectLeader = projectLeader)
        }
      // This is thrown directly by get rather than returned as a failed Future, so callers see it
      // before any Future exists.
      case _ => throw new UnsupportedOperationException
    }
  }

  /**
   * 使用言語の取得
   */
  private def getResponseLanguage(request: SpaceActivatedRequest[_], user: User): Language = {
    val acceptLanguages = request.acceptLanguages
    // Only the head entry is checked: if the first preferred language is unsupported, later
    // entries are ignored and the user or space language is used instead.
    if (acceptLanguages.nonEmpty && Language.isSupportLanguage(acceptLanguages.head.language, acceptLanguages.head.country)) {
      Language(acceptLanguages.head.language, acceptLanguages.head.country)
    } else {
      user.lang match {
        case Some(l) => l
        case None => request.space.lang
      }
    }
  }
}

class PlayMessages(messagesApi: MessagesApi, lang: Lang) extends AbstractBacklogMessages {
  override def apply(key: String): String = {
    messagesApi.apply(key)(lang)
  }

  override def apply(key: String, args: Any*): String =
    messagesApi.apply(key, args: _*)(lang)

  override def isDefinedAt(key: String): Boolean = messagesApi.isDefinedAt(key)(lang)

  /**
   * These return the literal key names rather than looking them up, so callers must resolve them
   * through apply.
   */
  override def dateFormat(): String = "dateFormat"

  override def dateTimeFormat(): String = "dateTimeFormat"
}
