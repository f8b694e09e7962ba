package backlog.support

import java.net.URL

sealed abstract class Order(val value: String)

object Order {
  case object Ascending extends Order("asc")
  case object Descending extends Order("desc")

  def of(value: String): Option[Order] = List(Ascending, Descending).find(_.value == value)

  /** The order of the value: ascending for "asc", else descending. */
  def apply(value: String): Order = of(value).getOrElse(Descending)
}

case class PaginationQuery(maxId: Option[Long], minId: Option[Long], order: Order, count: Int) {
  /** The items whose ids lie above minId and below maxId, by id in the order, at most count of them. */
  def page[T](items: List[T])(id: T => Long): List[T] = {
    val taken = items.filter(item => minId.forall(id(item) > _) && maxId.forall(id(item) < _)).sortBy(id)
    (if (order == Order.Descending) taken.reverse else taken).take(count)
  }
}

case class OffsetPagination(offset: Int, count: Int) {
  def page[T](items: List[T]): List[T] = items.slice(offset, offset + count)
}

/**
 * An image to answer: a file this program reads, or an address the client is sent to.
 */
sealed trait ImageResource

case class LocalImageResource(name: String, url: URL) extends ImageResource

case class RemoteImageResource(name: String, url: URL) extends ImageResource
