/*
 * Provides a shared ReverseWebhooks and, in the nested javascript class, a javascript-package
 * ReverseWebhooks; both receive RoutesPrefix.byNamePrefix() when their class initializes.
 */
package controllers.webhook;

import router.RoutesPrefix;

public class routes {

    public static final controllers.webhook.ReverseWebhooks Webhooks = new controllers.webhook.ReverseWebhooks(RoutesPrefix.byNamePrefix());

    public static class javascript {

        public static final controllers.webhook.javascript.ReverseWebhooks Webhooks = new controllers.webhook.javascript.ReverseWebhooks(RoutesPrefix.byNamePrefix());

    }

}
