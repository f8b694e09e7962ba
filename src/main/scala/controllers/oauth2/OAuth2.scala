/*
 * A Play controller that issues OAuth2 access tokens and adds, updates or disables OAuth2 clients.
 * Token requests pass through a space lookup, activation and remote-address check before a handler
 * tied to that space answers them. Client requests need an `apiKey` query parameter and get
 * NotFound without it. Add and update bind the request through the form objects below into
 * commands, hand the resulting Either to `executeAsync`, and reply NoContent once the service
 * future completes.
 */
package controllers.oauth2

import javax.inject.Inject

import backlog.application.api.oauth2.{AddOAuth2ClientCommand, OAuth2ApplicationService, OAuth2ClientApplicationService, UpdateOAuth2ClientCommand}
import backlog.domain.model.oatuth2.{OAuth2ClientDescription, OAuth2ClientId}
import backlog.commons.play.data.BacklogForms._
import controllers.support.ControllerSupport
import controllers.builder.{RemoteAddressFilter, SpaceActivation, SpaceFinder}
import play.api.data.Forms._
import play.api.data.{Form, FormError}
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.mvc.{Action, AnyContent, Controller, Request, Results}
import scalaoauth2.provider.OAuth2Provider

import scala.concurrent.Future

case class OAuth2 @Inject() (
  spaceFinder: SpaceFinder,
  spaceActivation: SpaceActivation,
  remoteAddressFilter: RemoteAddressFilter,
  oauth2ApplicationService: OAuth2ApplicationService,
  oauth2ClientApplicationService: OAuth2ClientApplicationService
) extends Controller with OAuth2Provider with ControllerSupport {

  /**
   * The builders run left to right, so `request.space` is the space found by `spaceFinder`, and it
   * is only available once activation and the address filter have also accepted the request.
   */
  def accessToken: Action[AnyContent] = (spaceFinder andThen spaceActivation andThen remoteAddressFilter).async { request =>
    // requestがnullの場合はBadRequest
    if (request != null) {
      // A fresh OAuth2Handler is built for every request, scoped to that request's space. The
      // request and the default execution context are passed explicitly rather than implicitly.
      issueAccessToken(new OAuth2Handler(oauth2ApplicationService)(request.space))(request, defaultContext)
    } else {
      Future.successful(Results.BadRequest("400 Invalid Request"))
    }
  }

  def addClient() = Action.async { implicit request =>
    request.getQueryString("apiKey").map(
      apiKey =>
        executeAsync(AddOAuth2ClientCommandForm.fromRequest(request)) {
          command => oauth2ClientApplicationService.addClient(command, apiKey).map {_ => NoContent}
        }
    ).getOrElse(Future.successful(NotFound))
  }

  def updateClient(clientId: String) = Action.async { implicit request =>
    request.getQueryString("apiKey").map(
      apiKey =>
        executeAsync(UpdateOAuth2ClientCommandForm.fromRequest(request)) {
          command =>
            oauth2ClientApplicationService.updateClient(command, apiKey).map { _ => NoContent}
        }
    ).getOrElse(Future.successful(NotFound))
  }

  /**
   * Unlike add and update, no form is bound: the path string is wrapped in OAuth2ClientId and the
   * client is disabled rather than removed.
   */
  def deleteClient(clientId: String) = Action.async { implicit request =>
    request.getQueryString("apiKey").map(
      apiKey =>
        oauth2ClientApplicationService.disableClient(OAuth2ClientId(clientId), apiKey).map { _ => NoContent}
    ).getOrElse(Future.successful(NotFound))
  }
}

/**
 * Top-level fields map in order onto `AddOAuth2ClientCommand.apply`. Descriptions bind from
 * indexed keys such as `descriptions[0].name`, and each name must be 1 to 64 characters. For
 * example, an empty `descriptions[0].name` fails the whole bind with an error under that key.
 */
object AddOAuth2ClientCommandForm {

  val form = Form(
    mapping(
      "clientId" -> text,
      "clientType" -> oauth2ClientTypeValue,
      "clientSecret" -> text,
      "grantType" -> text,
      "redirectUri" -> text,
      "defaultLang" -> text,
      "iconUrl" -> text,
      "disabled" -> boolean,
      "descriptions" -> list(
        mapping(
          "id" -> oauth2ClientDescriptionIdValue,
          "clientId" -> text,
          "lang" -> text,
          "name" -> nonEmptyText(maxLength = 64),
          "description" -> text(maxLength = 1000),
          "siteUri" -> text(maxLength = 255),
          "created" -> zonedDateTime,
          "updated" -> zonedDateTime
        )(OAuth2ClientDescription.apply)(OAuth2ClientDescription.unapply)
      ),
      "created" -> zonedDateTime,
      "updated" -> zonedDateTime
    )(AddOAuth2ClientCommand.apply)(AddOAuth2ClientCommand.unapply)
  )

  /**
   * `bindFromRequest` takes its data from the request body and query string. `fold` returns either
   * every binding error as Left or the built command as Right.
   */
  def fromRequest(request: Request[_]): Either[Seq[FormError], AddOAuth2ClientCommand] = {
    AddOAuth2ClientCommandForm.form.bindFromRequest()(request).fold(
      formWithErrors => Left(formWithErrors.errors),
      command => Right(command)
    )
  }
}

/**
 * The field rules here copy the add form line for line, so a change to a limit in one form has to
 * be repeated in the other.
 */
object UpdateOAuth2ClientCommandForm {

  val form = Form(
    mapping(
      "clientId" -> text,
      "clientType" -> oauth2ClientTypeValue,
      "clientSecret" -> text,
      "grantType" -> text,
      "redirectUri" -> text,
      "defaultLang" -> text,
      "iconUrl" -> text,
      "disabled" -> boolean,
      "descriptions" -> list(
        mapping(
          "id" -> oauth2ClientDescriptionIdValue,
          "clientId" -> text,
          "lang" -> text,
          "name" -> nonEmptyText(maxLength = 64),
          "description" -> text(maxLength = 1000),
          "siteUri" -> text(maxLength = 255),
          "created" -> zonedDateTime,
          "updated" -> zonedDateTime
        )(OAuth2ClientDescription.apply)(OAuth2ClientDescription.unapply)
      ),
      "created" -> zonedDateTime,
      "updated" -> zonedDateTime
    )(UpdateOAuth2ClientCommand.apply)(UpdateOAuth2ClientCommand.unapply)
  )

  /**
   * Works like the add form's `fromRequest` but yields an UpdateOAuth2ClientCommand.
   */
  def fromRequest(request: Request[_]): Either[Seq[FormError], UpdateOAuth2ClientCommand] = {
    UpdateOAuth2ClientCommandForm.form.bindFromRequest()(request).fold(
      formWithErrors => Left(formWithErrors.errors),
      command => Right(command)
    )
  }
}
