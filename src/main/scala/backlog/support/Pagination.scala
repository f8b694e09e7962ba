package backlog.support

import java.net.URL

sealed abstract class Order(val value: String)

object Order {
  case object Ascending extends Order("asc")
  case object Descending extends Order("desc")

  def of(value: String): Option[Order] = List(Ascending, Descending).find(_.value == value)
}

case class PaginationQuery(maxId: Option[Long], minId: Option[Long], order: Order, count: Int)

case class OffsetPagination(offset: Int, count: Int)

/**
 * An image to answer: a file this program reads, or an address the client is sent to.
 */
sealed trait ImageResource

case class LocalImageResource(name: String, url: URL) extends ImageResource

case class RemoteImageResource(name: String, url: URL) extends ImageResource
