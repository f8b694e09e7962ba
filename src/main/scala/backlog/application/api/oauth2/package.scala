package backlog.application.api

package object oauth2 {
  /** An update sends the client's fields as a registration does. */
  type UpdateOAuth2ClientCommand = AddOAuth2ClientCommand

  val UpdateOAuth2ClientCommand = AddOAuth2ClientCommand
}
