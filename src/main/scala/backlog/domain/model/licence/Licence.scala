package backlog.domain.model.licence

import backlog.domain.model.space.SpaceId

import scala.concurrent.Future

/**
 * What a space's contract allows, as far as this program reads it.
 */
case class Licence(spaceId: SpaceId, customFieldEnabled: Boolean)

sealed trait LicenceStatus

object LicenceStatus {
  case object Active extends LicenceStatus
  case object Inactive extends LicenceStatus
  case object TrialExpired extends LicenceStatus
  case object PaymentRequired extends LicenceStatus
  case object NotFound extends LicenceStatus
}

/**
 * The contract and billing service that keeps each space's licence; it lies outside this program.
 */
trait LicenceService {
  def statusOf(spaceId: SpaceId): Future[LicenceStatus]

  def licenceOf(spaceId: SpaceId): Future[Licence]
}
