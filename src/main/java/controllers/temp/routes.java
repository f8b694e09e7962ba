/*
 * Publishes a single shared ReverseTemporaryAttachments and a javascript-package
 * ReverseTemporaryAttachments in the nested class; each is constructed once, with
 * RoutesPrefix.byNamePrefix(), when its class initializes.
 */
package controllers.temp;

import router.RoutesPrefix;

public class routes {

    public static final controllers.temp.ReverseTemporaryAttachments TemporaryAttachments = new controllers.temp.ReverseTemporaryAttachments(RoutesPrefix.byNamePrefix());

    public static class javascript {

        public static final controllers.temp.javascript.ReverseTemporaryAttachments TemporaryAttachments = new controllers.temp.javascript.ReverseTemporaryAttachments(RoutesPrefix.byNamePrefix());

    }

}
