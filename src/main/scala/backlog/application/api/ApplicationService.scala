package backlog.application.api

import backlog.support.{IOContext, IOContextProvider}

import scala.concurrent.ExecutionContext

/**
 * What the application services share: the IO context that their repository calls take, and the
 * executor of their futures.
 */
trait ApplicationService {
  protected val ioContextProvider: IOContextProvider

  protected implicit def io: IOContext = ioContextProvider.get()

  protected implicit val ec: ExecutionContext = ExecutionContext.global
}
