/*
 * Supplies a Play form constraint that rejects a null or empty list with the error key
 * error.required.
 */
package infrastructure

import play.api.data.validation.{Invalid, Valid, Constraint, ValidationError}

object Constraints {

  def nonEmptyList: Constraint[List[_]] = Constraint[List[_]]("constraint.required") {
    o => o match {
      case null => Invalid(ValidationError("error.required"))
      case list if list.isEmpty => Invalid(ValidationError("error.required"))
      case _ => Valid
    }
  }

}
