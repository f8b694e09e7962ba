package backlog.application.api

import backlog.domain.model.webhook.Webhook

package object webhook {
  /** A webhook as answered: it holds who added it and who changed it last. */
  type WebhookJson = Webhook
}
