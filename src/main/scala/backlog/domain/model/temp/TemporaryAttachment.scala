package backlog.domain.model.temp

import backlog.domain.model.file.StoredFileId

/** A file uploaded before the issue, page or pull request that it will be attached to. */
case class TemporaryAttachmentId(value: Long) {
  def fileId: StoredFileId = StoredFileId(value)
}
