/*
 * The route table that the reverse routers encode: each request's method and path, to the
 * controller action that answers it.
 */
package router

import javax.inject.Inject

import controllers.activity.Activities
import controllers.builder.Cors
import controllers.customfield.CustomFields
import controllers.git.GitController
import controllers.group.Groups
import controllers.issue.{Comments, Issues}
import controllers.notification.Notifications
import controllers.oauth2.OAuth2
import controllers.project._
import controllers.pullrequest.PullRequests
import controllers.space.{Spaces, Users}
import controllers.star.Stars
import controllers.temp.TemporaryAttachments
import controllers.watch.Watchings
import controllers.webhook.Webhooks
import controllers.wiki.Wikis
import play.api.routing.Router
import play.api.routing.sird._

/**
 * Every controller that the table reaches is injected here; Router needs routes, documentation and
 * withPrefix, which this class supplies.
 */
class Routes @Inject() (assets: controllers.Assets, cors: Cors, oauth2: OAuth2, spaces: Spaces, users: Users, projects: Projects, versions: Versions,
    categories: Categories, issueTypes: IssueTypes, projectMembers: ProjectMembers, files: Files, priorities: Priorities,
    resolutions: Resolutions, statuses: Statuses, activities: Activities, webhooks: Webhooks, groups: Groups, customFields: CustomFields,
    git: GitController, pullRequests: PullRequests, issues: Issues, temporaryAttachments: TemporaryAttachments,
    comments: Comments, notifications: Notifications, watchings: Watchings,
    wikis: Wikis, stars: Stars) extends Router {

  /**
   * A partial function tried case by case in order; the first match returns the action to run, and
   * a request matching no case lies outside its domain, so this router does not handle it.
   */
  def routes: Router.Routes = {
    // Any OPTIONS request, whatever its path, goes to the CORS preflight; the starred capture
    // takes the rest of the path after the leading slash, so /api/v2/issues gives all =
    // api/v2/issues.
    case OPTIONS(p"/$all*") => cors.preflight(all)
    // The starred capture keeps subdirectories, so /assets/css/main.css serves css/main.css from
    // the /public resources.
    case GET(p"/assets/$file*") => assets.at("/public", file)

    // Each space path is matched whole, with no capture, so these cases cannot overlap.
    case GET(p"/api/v2/space") => spaces.index()
    case GET(p"/api/v2/space/image") => spaces.image()
    case GET(p"/api/v2/space/notification") => spaces.notification()
    case PUT(p"/api/v2/space/notification") => spaces.updateNotification()
    case GET(p"/api/v2/space/environment") => spaces.environment()
    case GET(p"/api/v2/space/diskUsage") => spaces.diskUsage()
    // Space-wide activities and temporary attachment upload live under the space path but are
    // answered by other controllers.
    case GET(p"/api/v2/space/activities") => activities.list()
    case POST(p"/api/v2/space/attachment") => temporaryAttachments.add()

    // GET and POST on the same path reach different actions; the method extractor decides.
    case GET(p"/api/v2/users") => users.list()
    case POST(p"/api/v2/users") => users.add()
    // The literal myself cannot match the int extractor of the userId cases below, so it reaches
    // Users.myself wherever it stands.
    case GET(p"/api/v2/users/myself") => users.myself()
    // The current user's recently viewed projects, issues and wikis are each served by the
    // controller of that resource.
    case GET(p"/api/v2/users/myself/recentlyViewedProjects") => projects.recentlyViewedProjects()
    case GET(p"/api/v2/users/myself/recentlyViewedIssues") => issues.recentlyViewedIssues()
    case GET(p"/api/v2/users/myself/recentlyViewedWikis") => wikis.recentlyViewedWikis()
    // int only matches a segment that parses as an Int; a non-numeric segment fails the case and
    // matching moves on.
    case GET(p"/api/v2/users/${int(userId)}") => users.index(userId)
    case PATCH(p"/api/v2/users/${int(userId)}") => users.update(userId)
    case DELETE(p"/api/v2/users/${int(userId)}") => users.delete(userId)
    case GET(p"/api/v2/users/${int(userId)}/profile") => users.profile(userId)
    case GET(p"/api/v2/users/${int(userId)}/icon") => users.icon(userId)
    case GET(p"/api/v2/users/${int(userId)}/activities") => activities.listOfUser(userId)
    // The count path has one more segment than the list path, and these patterns match the whole
    // path, so the two cannot shadow each other.
    case GET(p"/api/v2/users/${int(userId)}/stars") => stars.allStarsOfUser(userId)
    case GET(p"/api/v2/users/${int(userId)}/stars/count") => stars.countStarsOfUser(userId)
    // Adding a star is not nested under a user; what it stars comes from the bound form.
    case POST(p"/api/v2/stars") => stars.addStar()
    case GET(p"/api/v2/users/${int(userId)}/watchings") => watchings.allWatchingsOfUser(userId)
    // Both query parameters are optional and reach the action as Option[Boolean], so a request
    // with neither still matches.
    case GET(p"/api/v2/users/${int(userId)}/watchings/count" ? q_o"alreadyRead=${bool(alreadyRead)}" & q_o"resourceAlreadyRead=${bool(resourceAlreadyRead)}") =>
      watchings.countWatchingsOfUser(userId, alreadyRead, resourceAlreadyRead)
    // Marking as checked acts on a user's watchings; marking as read acts on one watching by its
    // id.
    case POST(p"/api/v2/users/${int(userId)}/watchings/markAsChecked") => watchings.markAsChecked(userId)
    case POST(p"/api/v2/watchings") => watchings.add()
    case GET(p"/api/v2/watchings/${int(id)}") => watchings.index(id)
    case PATCH(p"/api/v2/watchings/${int(id)}") => watchings.update(id)
    case DELETE(p"/api/v2/watchings/${int(id)}") => watchings.delete(id)
    case POST(p"/api/v2/watchings/${int(id)}/markAsRead") => watchings.markAsRead(id)

    case GET(p"/api/v2/groups") => groups.list()
    case POST(p"/api/v2/groups") => groups.add()
    case GET(p"/api/v2/groups/${int(groupId)}") => groups.index(groupId)
    case PATCH(p"/api/v2/groups/${int(groupId)}") => groups.update(groupId)
    case DELETE(p"/api/v2/groups/${int(groupId)}") => groups.delete(groupId)

    // archived stays an Option while a missing all becomes false here, so Projects.list receives a
    // plain Boolean for it.
    case GET(p"/api/v2/projects" ? q_o"archived=${bool(archived)}" & q_o"all=${bool(all)}") => projects.list(archived, all.getOrElse(false))
    case POST(p"/api/v2/projects") => projects.add()
    // $key captures one segment of any text, numeric id or key alike, and passes it on as a
    // String.
    case GET(p"/api/v2/projects/$key") => projects.index(key)
    case PATCH(p"/api/v2/projects/$key") => projects.update(key)
    case DELETE(p"/api/v2/projects/$key") => projects.delete(key)
    case GET(p"/api/v2/projects/$key/image") => projects.image(key)
    case GET(p"/api/v2/projects/$key/diskUsage") => projects.diskUsage(key)
    // Versions have no single-item GET; only PATCH and DELETE take an int id.
    case GET(p"/api/v2/projects/$key/versions") => versions.list(key)
    case POST(p"/api/v2/projects/$key/versions") => versions.add(key)
    case PATCH(p"/api/v2/projects/$key/versions/${int(id)}") => versions.update(key, id)
    case DELETE(p"/api/v2/projects/$key/versions/${int(id)}") => versions.delete(key, id)
    case GET(p"/api/v2/projects/$key/categories") => categories.list(key)
    case POST(p"/api/v2/projects/$key/categories") => categories.add(key)
    case PATCH(p"/api/v2/projects/$key/categories/${int(id)}") => categories.update(key, id)
    case DELETE(p"/api/v2/projects/$key/categories/${int(id)}") => categories.delete(key, id)
    case GET(p"/api/v2/projects/$key/issueTypes") => issueTypes.list(key)
    case POST(p"/api/v2/projects/$key/issueTypes") => issueTypes.add(key)
    case PATCH(p"/api/v2/projects/$key/issueTypes/${int(id)}") => issueTypes.update(key, id)
    case DELETE(p"/api/v2/projects/$key/issueTypes/${int(id)}") => issueTypes.delete(key, id)
    // Member and administrator removal use DELETE on the collection path, with no member id in the
    // path.
    case GET(p"/api/v2/projects/$key/users") => projectMembers.list(key)
    case POST(p"/api/v2/projects/$key/users") => projectMembers.add(key)
    case DELETE(p"/api/v2/projects/$key/users") => projectMembers.delete(key)
    case GET(p"/api/v2/projects/$key/administrators") => projectMembers.administratorList(key)
    case POST(p"/api/v2/projects/$key/administrators") => projectMembers.addAdministrator(key)
    case DELETE(p"/api/v2/projects/$key/administrators") => projectMembers.deleteAdministrator(key)
    // The metadata path captures every remaining segment, so files/metadata/docs/spec reaches
    // files with path docs/spec.
    case GET(p"/api/v2/projects/$key/files/metadata/$path*") => files.files(key, path)
    case GET(p"/api/v2/projects/$key/files/${int(id)}") => files.downloadFile(key, id)
    case GET(p"/api/v2/projects/$key/activities") => activities.listOfProject(key)
    case GET(p"/api/v2/projects/$key/webhooks") => webhooks.list(key)
    case POST(p"/api/v2/projects/$key/webhooks") => webhooks.add(key)
    case GET(p"/api/v2/projects/$key/webhooks/${int(id)}") => webhooks.index(key, id)
    case PATCH(p"/api/v2/projects/$key/webhooks/${int(id)}") => webhooks.update(key, id)
    case DELETE(p"/api/v2/projects/$key/webhooks/${int(id)}") => webhooks.delete(key, id)
    case GET(p"/api/v2/projects/$key/customFields") => customFields.list(key)
    case POST(p"/api/v2/projects/$key/customFields") => customFields.add(key)
    case PATCH(p"/api/v2/projects/$key/customFields/${int(id)}") => customFields.update(key, id)
    case DELETE(p"/api/v2/projects/$key/customFields/${int(id)}") => customFields.delete(key, id)
    case POST(p"/api/v2/projects/$key/customFields/${int(id)}/items") => customFields.addItem(key, id)
    case PATCH(p"/api/v2/projects/$key/customFields/${int(id)}/items/${int(itemId)}") => customFields.updateItem(key, id, itemId)
    case DELETE(p"/api/v2/projects/$key/customFields/${int(id)}/items/${int(itemId)}") => customFields.deleteItem(key, id, itemId)
    // Repositories of a project are matched by a free-text $repo segment; pull requests nest under
    // it by int number.
    case GET(p"/api/v2/projects/$key/git/repositories") => git.repositoriesByProject(key)
    case GET(p"/api/v2/projects/$key/git/repositories/$repo") => git.index(key, repo)
    case GET(p"/api/v2/projects/$key/git/repositories/$repo/pullRequests") => pullRequests.list(key, repo)
    case POST(p"/api/v2/projects/$key/git/repositories/$repo/pullRequests") => pullRequests.add(key, repo)
    // count is a literal and the number cases need an int, so count never reaches index.
    case GET(p"/api/v2/projects/$key/git/repositories/$repo/pullRequests/count") => pullRequests.count(key, repo)
    case GET(p"/api/v2/projects/$key/git/repositories/$repo/pullRequests/${int(number)}") => pullRequests.index(key, repo, number)
    case PATCH(p"/api/v2/projects/$key/git/repositories/$repo/pullRequests/${int(number)}") => pullRequests.update(key, repo, number)
    case GET(p"/api/v2/projects/$key/git/repositories/$repo/pullRequests/${int(number)}/comments") => pullRequests.comments(key, repo, number)
    case POST(p"/api/v2/projects/$key/git/repositories/$repo/pullRequests/${int(number)}/comments") => pullRequests.addComment(key, repo, number)
    case GET(p"/api/v2/projects/$key/git/repositories/$repo/pullRequests/${int(number)}/comments/count") => pullRequests.countComments(key, repo, number)
    case PATCH(p"/api/v2/projects/$key/git/repositories/$repo/pullRequests/${int(number)}/comments/${int(id)}") => pullRequests.updateComment(key, repo, number, id)
    case GET(p"/api/v2/projects/$key/git/repositories/$repo/pullRequests/${int(number)}/attachments") => pullRequests.attachments(key, repo, number)
    case GET(p"/api/v2/projects/$key/git/repositories/$repo/pullRequests/${int(number)}/attachments/${int(id)}") => pullRequests.downloadAttachment(key, repo, number, id)
    case DELETE(p"/api/v2/projects/$key/git/repositories/$repo/pullRequests/${int(number)}/attachments/${int(id)}") => pullRequests.deleteAttachment(key, repo, number, id)
    // Repositories with no project segment in the path.
    case GET(p"/api/v2/git/repositories") => git.repositories()
    // /api/v2/issues/count must stay above the $issue cases: $issue captures any segment, so if
    // moved below, a GET of count would reach Issues.index with issue = count.
    case GET(p"/api/v2/issues") => issues.allIssue()
    case POST(p"/api/v2/issues") => issues.add()
    case GET(p"/api/v2/issues/count") => issues.count()
    // import is a POST, and no POST case captures $issue at this depth, so it cannot be shadowed.
    case POST(p"/api/v2/issues/import") => issues.importIssue()
    case GET(p"/api/v2/issues/$issue") => issues.index(issue)
    case PATCH(p"/api/v2/issues/$issue") => issues.update(issue)
    case DELETE(p"/api/v2/issues/$issue") => issues.delete(issue)
    // Updating an imported issue adds an import segment after the issue, under PATCH.
    case PATCH(p"/api/v2/issues/$issue/import") => issues.updateImportIssue(issue)
    case GET(p"/api/v2/issues/$issue/attachments") => issues.attachments(issue)
    case GET(p"/api/v2/issues/$issue/attachments/${int(id)}") => issues.downloadAttachment(issue, id)
    case DELETE(p"/api/v2/issues/$issue/attachments/${int(id)}") => issues.deleteAttachment(issue, id)
    case GET(p"/api/v2/issues/$issue/sharedFiles") => issues.sharedFiles(issue)
    case POST(p"/api/v2/issues/$issue/sharedFiles") => issues.linkSharedFile(issue)
    case DELETE(p"/api/v2/issues/$issue/sharedFiles/${int(id)}") => issues.unlinkSharedFile(issue, id)
    // Comment routes nest under $issue; count again sits above the int id case, though int would
    // not match it anyway.
    case GET(p"/api/v2/issues/$issue/comments") => comments.list(issue)
    case POST(p"/api/v2/issues/$issue/comments") => comments.addComment(issue)
    case GET(p"/api/v2/issues/$issue/comments/count") => comments.count(issue)
    case GET(p"/api/v2/issues/$issue/comments/${int(id)}") => comments.index(issue, id)
    case PATCH(p"/api/v2/issues/$issue/comments/${int(id)}") => comments.update(issue, id)
    // Notifications of one comment: GET lists them, POST adds one.
    case GET(p"/api/v2/issues/$issue/comments/${int(id)}/notifications") => comments.getNotificationList(issue, id)
    case POST(p"/api/v2/issues/$issue/comments/${int(id)}/notifications") => comments.addNotification(issue, id)
    case GET(p"/api/v2/notifications") => notifications.list()
    // The same optional Boolean filters as the watchings count.
    case GET(p"/api/v2/notifications/count" ? q_o"alreadyRead=${bool(alreadyRead)}" & q_o"resourceAlreadyRead=${bool(resourceAlreadyRead)}") =>
      notifications.count(alreadyRead, resourceAlreadyRead)
    case POST(p"/api/v2/notifications/markAsRead") => notifications.markAsRead()
    // The notification id is captured as a Long, unlike the Int ids elsewhere.
    case POST(p"/api/v2/notifications/${long(id)}/markAsRead") => notifications.markResourceAsRead(id)
    case GET(p"/api/v2/wikis") => wikis.list()
    case POST(p"/api/v2/wikis") => wikis.add()
    // count, tags and import are literals; the wiki cases take an int id, so they never capture
    // these words.
    case GET(p"/api/v2/wikis/count") => wikis.count()
    case GET(p"/api/v2/wikis/tags") => wikis.tags()
    case POST(p"/api/v2/wikis/import") => wikis.addForImport()
    case GET(p"/api/v2/wikis/${int(wikiId)}") => wikis.index(wikiId)
    // A wiki's stars are served by the stars controller, nested under the wiki path.
    case GET(p"/api/v2/wikis/${int(wikiId)}/stars") => stars.allStarsOfWiki(wikiId)
    case PATCH(p"/api/v2/wikis/${int(wikiId)}") => wikis.update(wikiId)
    case DELETE(p"/api/v2/wikis/${int(wikiId)}") => wikis.delete(wikiId)
    case GET(p"/api/v2/wikis/${int(wikiId)}/history") => wikis.history(wikiId)
    case GET(p"/api/v2/wikis/${int(wikiId)}/attachments") => wikis.attachments(wikiId)
    case POST(p"/api/v2/wikis/${int(wikiId)}/attachments") => wikis.addAttachment(wikiId)
    // Attachment ids are ints nested under the wiki's int id.
    case GET(p"/api/v2/wikis/${int(wikiId)}/attachments/${int(attachmentId)}") => wikis.downloadAttachments(wikiId, attachmentId)
    case DELETE(p"/api/v2/wikis/${int(wikiId)}/attachments/${int(attachmentId)}") => wikis.deleteAttachment(wikiId, attachmentId)
    case GET(p"/api/v2/wikis/${int(wikiId)}/sharedFiles") => wikis.sharedFiles(wikiId)
    case POST(p"/api/v2/wikis/${int(wikiId)}/sharedFiles") => wikis.linkSharedFile(wikiId)
    case DELETE(p"/api/v2/wikis/${int(wikiId)}/sharedFiles/${int(id)}") => wikis.unlinkSharedFile(wikiId, id)
    // The fixed lists take no path parameter.
    case GET(p"/api/v2/priorities") => priorities.list()
    case GET(p"/api/v2/resolutions") => resolutions.list()
    case GET(p"/api/v2/statuses") => statuses.list()

    case POST(p"/api/v2/oauth2/token") => oauth2.accessToken
    // Client management sits under internal; clientId is a free-text segment.
    case POST(p"/api/v2/internal/oauth2/client") => oauth2.addClient()
    case PUT(p"/api/v2/internal/oauth2/client/$clientId") => oauth2.updateClient(clientId)
    case DELETE(p"/api/v2/internal/oauth2/client/$clientId") => oauth2.deleteClient(clientId)
  }

  /**
   * Nil, so this router lists no route documentation to whoever reads it.
   */
  def documentation: Seq[(String, String, String)] = Nil

  /**
   * Records the prefix through RoutesPrefix before building; the router that Router.from returns,
   * not this instance, then strips the prefix from each request path before the cases above are
   * tried.
   */
  def withPrefix(prefix: String): Router = {
    RoutesPrefix.setPrefix(prefix)
    Router.from(routes).withPrefix(prefix)
  }
}
