package backlog.domain.model.wiki

import java.time.ZonedDateTime
import javax.inject.Singleton

import backlog.domain.model.file.StoredFileId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.sharedfile.SharedFileId
import backlog.domain.model.space.{RecentlyViewedRepository, SpaceId, User, UserId}
import backlog.support.{IOContext, InMemoryStore}

import scala.concurrent.Future

case class WikiId(value: Long)

case class WikiAttachmentId(value: Long) {
  def fileId: StoredFileId = StoredFileId(value)
}

object WikiValidator {
  val minNameLength = 1
  val maxNameLength = 255
  val maxContentLength = 100000
}

/** A page of a project's wiki, as it is now; its earlier versions lie in its history. */
case class Wiki(
  id: WikiId,
  spaceId: SpaceId,
  projectId: ProjectId,
  name: String,
  content: String,
  sharedFiles: List[SharedFileId],
  createdUser: User,
  created: ZonedDateTime,
  updatedUser: User,
  updated: ZonedDateTime) {

  /** The page's tags: the bracketed words that its name begins with, "[api][draft] Endpoints" has api and draft. */
  def tags: List[String] = Wiki.tagPrefix.findPrefixOf(name).toList.flatMap(Wiki.tag.findAllMatchIn(_).map(_.group(1).trim)).distinct
}

object Wiki {
  private val tagPrefix = """(\s*\[[^\[\]]+\])+""".r
  private val tag = """\[([^\[\]]+)\]""".r
}

/** An earlier version of a page, numbered from 1 in the page's history. */
case class WikiHistory(wikiId: WikiId, version: Int, name: String, content: String, createdUser: User, created: ZonedDateTime)

case class RecentlyViewedWiki(userId: UserId, wikiId: WikiId, updated: ZonedDateTime)

@Singleton
class WikiRepository {
  private val data = new InMemoryStore[WikiId, Wiki]

  def nextId(): WikiId = WikiId(data.nextId())

  def wikiOfId(id: WikiId)(implicit io: IOContext): Future[Wiki] = data.find(id, "wiki")

  def wikisOfSpace(spaceId: SpaceId)(implicit io: IOContext): Future[List[Wiki]] =
    Future(data.values.filter(_.spaceId == spaceId).sortBy(_.name))(io.executor)

  def store(wiki: Wiki)(implicit io: IOContext): Future[Wiki] = Future(data.put(wiki.id, wiki))(io.executor)

  def remove(id: WikiId)(implicit io: IOContext): Future[Unit] = Future(data.remove(id))(io.executor).map(_ => ())(io.executor)
}

@Singleton
class WikiHistoryRepository {
  private val data = new InMemoryStore[(WikiId, Int), WikiHistory]

  def historiesOf(wikiId: WikiId)(implicit io: IOContext): Future[List[WikiHistory]] =
    Future(data.values.filter(_.wikiId == wikiId).sortBy(_.version))(io.executor)

  /** Keeps the page as it is as its next version. */
  def add(wiki: Wiki)(implicit io: IOContext): Future[WikiHistory] = Future {
    data.synchronized {
      val version = data.values.count(_.wikiId == wiki.id) + 1
      data.put((wiki.id, version), WikiHistory(wiki.id, version, wiki.name, wiki.content, wiki.updatedUser, wiki.updated))
    }
  }(io.executor)
}

@Singleton
class RecentlyViewedWikiRepository extends RecentlyViewedRepository[WikiId, RecentlyViewedWiki](view => (view.userId, view.wikiId), _.updated)
