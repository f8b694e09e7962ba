/*
 * The route table that the reverse routers encode: each request's method and path, to the
 * controller action that answers it.
 */
package router

import javax.inject.Inject

import controllers.builder.Cors
import controllers.oauth2.OAuth2
import controllers.space.{Spaces, Users}
import play.api.routing.Router
import play.api.routing.sird._

class Routes @Inject() (cors: Cors, oauth2: OAuth2, spaces: Spaces, users: Users) extends Router {

  def routes: Router.Routes = {
    case OPTIONS(p"/$all*") => cors.preflight(all)

    case GET(p"/api/v2/space") => spaces.index()
    case GET(p"/api/v2/space/image") => spaces.image()
    case GET(p"/api/v2/space/notification") => spaces.notification()
    case PUT(p"/api/v2/space/notification") => spaces.updateNotification()
    case GET(p"/api/v2/space/environment") => spaces.environment()
    case GET(p"/api/v2/space/diskUsage") => spaces.diskUsage()

    case GET(p"/api/v2/users") => users.list()
    case POST(p"/api/v2/users") => users.add()
    case GET(p"/api/v2/users/myself") => users.myself()
    case GET(p"/api/v2/users/${int(userId)}") => users.index(userId)
    case PATCH(p"/api/v2/users/${int(userId)}") => users.update(userId)
    case DELETE(p"/api/v2/users/${int(userId)}") => users.delete(userId)
    case GET(p"/api/v2/users/${int(userId)}/profile") => users.profile(userId)
    case GET(p"/api/v2/users/${int(userId)}/icon") => users.icon(userId)

    case POST(p"/api/v2/oauth2/token") => oauth2.accessToken
    case POST(p"/api/v2/internal/oauth2/client") => oauth2.addClient()
    case PUT(p"/api/v2/internal/oauth2/client/$clientId") => oauth2.updateClient(clientId)
    case DELETE(p"/api/v2/internal/oauth2/client/$clientId") => oauth2.deleteClient(clientId)
  }

  def documentation: Seq[(String, String, String)] = Nil

  def withPrefix(prefix: String): Router = {
    RoutesPrefix.setPrefix(prefix)
    Router.from(routes).withPrefix(prefix)
  }
}
