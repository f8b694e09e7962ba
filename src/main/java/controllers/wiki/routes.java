/*
 * Holds one static ReverseWikis and a javascript-package ReverseWikis in the nested class, each
 * built with RoutesPrefix.byNamePrefix().
 */
package controllers.wiki;

import router.RoutesPrefix;

public class routes {

    public static final controllers.wiki.ReverseWikis Wikis = new controllers.wiki.ReverseWikis(RoutesPrefix.byNamePrefix());

    public static class javascript {

        public static final controllers.wiki.javascript.ReverseWikis Wikis = new controllers.wiki.javascript.ReverseWikis(RoutesPrefix.byNamePrefix());

    }

}
