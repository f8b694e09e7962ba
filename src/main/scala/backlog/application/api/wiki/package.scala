package backlog.application.api

package object wiki {
  /** Pages link shared files as issues do. */
  type LinkSharedFileCommand = issue.LinkSharedFileCommand

  val LinkSharedFileCommand = issue.LinkSharedFileCommand
}
