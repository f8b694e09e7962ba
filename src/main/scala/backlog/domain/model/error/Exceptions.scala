package backlog.domain.model.error

/** A user tries what his role or membership does not allow. */
class UnauthorizedOperationException(message: String) extends RuntimeException(message)

/** The space's licence does not include custom fields. */
class NoCustomFieldLicenceException(message: String) extends RuntimeException(message)

/** A file is larger than the settings allow. */
class TooLargeFileException(message: String) extends RuntimeException(message)

/** More of a resource than the settings allow. */
class ResourceOverflowException(message: String) extends RuntimeException(message)

/** The space's stored bytes would pass its capacity. */
class StorageLimitException(message: String) extends RuntimeException(message)

/** An update request that changes nothing. */
class NoUpdateException(message: String) extends RuntimeException(message)
