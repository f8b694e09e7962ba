/*
 * Answers the CORS preflight that a browser sends before a cross-origin request, on any path.
 */
package controllers.builder

import play.api.mvc.{Action, Controller}

class Cors extends Controller {

  def preflight(all: String) = Action { request =>
    Ok.withHeaders(
      ACCESS_CONTROL_ALLOW_ORIGIN -> "*",
      ACCESS_CONTROL_ALLOW_METHODS -> "GET, POST, PUT, PATCH, DELETE, OPTIONS",
      ACCESS_CONTROL_ALLOW_HEADERS -> request.headers.get(ACCESS_CONTROL_REQUEST_HEADERS).getOrElse("Authorization, Content-Type"),
      ACCESS_CONTROL_MAX_AGE -> "3600")
  }
}
