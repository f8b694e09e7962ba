/*
 * Keeps an in-memory Lucene index of numeric ids and analyzed text, and answers keyword searches
 * with the set of matching ids. update and remove go through one IndexWriter, are keyed on the
 * "id" term and commit at once. Each search opens a fresh reader from that writer, so it sees
 * every change made before it. Each subclass is a separate instance with its own index.
 */
package backlog.infrastructure.fulltext

import backlog.domain.model.fulltext.{FullTextIndex, IssueIndex, PageIndex}
import org.apache.lucene.analysis.standard.StandardAnalyzer
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute
import org.apache.lucene.document.{Document, Field, StringField, TextField}
import org.apache.lucene.index.{DirectoryReader, IndexWriter, IndexWriterConfig, Term}
import org.apache.lucene.search.{BooleanClause, BooleanQuery, IndexSearcher, TermQuery}
import org.apache.lucene.store.ByteBuffersDirectory

/**
 * A Lucene index in memory, as all of this program's data is.
 */
class LuceneIndex extends FullTextIndex {
  private val analyzer = new StandardAnalyzer()
  /**
   * The indexing and the query parsing share this analyzer, so query words are cut and lowercased
   * in the same way as the indexed text.
   */
  private val writer = new IndexWriter(new ByteBuffersDirectory(), new IndexWriterConfig(analyzer))

  def update(id: Long, text: String): Unit = {
    val document = new Document()
    document.add(new StringField("id", id.toString, Field.Store.YES))
    document.add(new TextField("text", text, Field.Store.NO))
    // updateDocument drops any document with the same id term before adding, so storing id 7 twice
    // leaves one document.
    writer.updateDocument(new Term("id", id.toString), document)
    writer.commit()
  }

  def remove(id: Long): Unit = {
    writer.deleteDocuments(new Term("id", id.toString))
    writer.commit()
  }

  def search(keyword: String): Set[Long] = {
    val words = analyzer.tokenStream("text", keyword)
    val term = words.addAttribute(classOf[CharTermAttribute])
    val query = new BooleanQuery.Builder()
    words.reset()
    // Each token becomes a MUST clause, so "login error" matches only texts that hold both words.
    while (words.incrementToken()) query.add(new TermQuery(new Term("text", term.toString)), BooleanClause.Occur.MUST)
    words.end()
    words.close()
    val reader = DirectoryReader.open(writer)
    try {
      val searcher = new IndexSearcher(reader)
      searcher.search(query.build(), math.max(1, reader.maxDoc)).scoreDocs.map(hit => searcher.doc(hit.doc).get("id").toLong).toSet
    } finally reader.close()
  }

  def optimize(): Unit = {
    writer.forceMerge(1)
    writer.commit()
  }
}

class LuceneIssueIndex extends LuceneIndex with IssueIndex

class LucenePageIndex extends LuceneIndex with PageIndex
