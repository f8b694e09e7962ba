/*
 * Keeps one static ReverseWatchings plus a javascript-package ReverseWatchings inside the nested
 * javascript class, each constructed with RoutesPrefix.byNamePrefix() at initialization.
 */
package controllers.watch;

import router.RoutesPrefix;

public class routes {

    public static final controllers.watch.ReverseWatchings Watchings = new controllers.watch.ReverseWatchings(RoutesPrefix.byNamePrefix());

    public static class javascript {

        public static final controllers.watch.javascript.ReverseWatchings Watchings = new controllers.watch.javascript.ReverseWatchings(RoutesPrefix.byNamePrefix());

    }

}
