package backlog.domain.model.fulltext

/**
 * A full-text index of texts by the id of what they belong to.
 */
trait FullTextIndex {
  /** Indexes the text under the id, in place of what the id had. */
  def update(id: Long, text: String): Unit

  def remove(id: Long): Unit

  /** The ids whose texts hold every word of the keyword. */
  def search(keyword: String): Set[Long]

  /** Merges the index into as few parts as it can. */
  def optimize(): Unit
}

/** The index of the issues' summaries, descriptions and comments. */
trait IssueIndex extends FullTextIndex

/** The index of the wiki pages' names and contents. */
trait PageIndex extends FullTextIndex
