/*
 * A fixed set of API error kinds, each a singleton carrying the numeric code written into error
 * responses. Sealing the class keeps every kind in this file, so the compiler can check matches on
 * it for exhaustiveness.
 */
package controllers

/**
 * Codes run from 1 to 11 with one per case and no repeats, so each code maps back to a single
 * kind.
 */
sealed abstract class BacklogApiError(val code: Int)

object BacklogApiError {

  case object InternalError extends BacklogApiError(code = 1)

  case object LicenceError extends BacklogApiError(code = 2)

  case object LicenceExpiredError extends BacklogApiError(code = 3)

  case object AccessDeniedError extends BacklogApiError(code = 4)

  case object UnauthorizedOperationError extends BacklogApiError(code = 5)

  case object NoResourceError extends BacklogApiError(code = 6)

  case object InvalidRequestError extends BacklogApiError(code = 7)

  case object SpaceOverCapacityError extends BacklogApiError(code = 8)

  case object ResourceOverflowError extends BacklogApiError(code = 9)

  case object TooLargeFileError extends BacklogApiError(code = 10)

  case object AuthenticationError extends BacklogApiError(code = 11)

}
