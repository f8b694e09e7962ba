/*
 * Provides one shared ReverseNotifications and, inside the nested javascript class, the
 * javascript-package ReverseNotifications; both take RoutesPrefix.byNamePrefix() once, during
 * class initialization.
 */
package controllers.notification;

import router.RoutesPrefix;

public class routes {

    public static final controllers.notification.ReverseNotifications Notifications = new controllers.notification.ReverseNotifications(RoutesPrefix.byNamePrefix());

    public static class javascript {

        public static final controllers.notification.javascript.ReverseNotifications Notifications = new controllers.notification.javascript.ReverseNotifications(RoutesPrefix.byNamePrefix());

    }

}
