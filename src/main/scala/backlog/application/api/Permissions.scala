package backlog.application.api

import backlog.domain.model.UserContext
import backlog.domain.model.error.UnauthorizedOperationException

object Permissions {
  /** Space administration is for the space's administrators alone. */
  def requireAdministrator()(implicit context: UserContext): Unit =
    if (!context.user.isAdmin) throw new UnauthorizedOperationException("Only administrators can do this.")
}
