/*
 * Bundles the injected request stages into one action builder that every API action starts from.
 */
package controllers.builder

import javax.inject.Inject

import play.api.mvc._

/**
 * Backlog API用 Action Builder
 */
case class Secured @Inject() (
    implicit authenticated: Authenticated,
    spaceFinder: SpaceFinder,
    spaceActivation: SpaceActivation,
    remoteAddressFilter: RemoteAddressFilter) {

  /**
   * APIアクセス時の基底アクション
   */
  val baseAction: ActionBuilder[BacklogRequest] =
    // Stages run left to right, and spaceActivation accepts only a SpaceRequest, so it must follow
    // spaceFinder.
    CorsFilter andThen ErrorHandler andThen spaceFinder andThen spaceActivation andThen remoteAddressFilter andThen authenticated andThen ExceptionHandler andThen BenchmarkLogger andThen UserAccessLogger
}
