/*
 * Stand-in for the contract and billing service, which lies outside this program: no space here
 * has paid, so every space's licence status is PaymentRequired and no licence is found.
 */
package stubs.billing

import backlog.domain.model.licence.{Licence, LicenceService, LicenceStatus}
import backlog.domain.model.space.SpaceId

import scala.concurrent.Future

class BillingLicenceService extends LicenceService {
  def statusOf(spaceId: SpaceId): Future[LicenceStatus] = Future.successful(LicenceStatus.PaymentRequired)

  def licenceOf(spaceId: SpaceId): Future[Licence] =
    Future.failed(new NoSuchElementException(s"No licence for the space. (${spaceId.value})"))
}
