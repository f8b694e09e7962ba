/*
 * Offers one ReverseGroups and a javascript-package ReverseGroups in the nested class, each
 * created once with RoutesPrefix.byNamePrefix() when its class initializes.
 */
package controllers.group;

import router.RoutesPrefix;

public class routes {

    public static final controllers.group.ReverseGroups Groups = new controllers.group.ReverseGroups(RoutesPrefix.byNamePrefix());

    public static class javascript {

        public static final controllers.group.javascript.ReverseGroups Groups = new controllers.group.javascript.ReverseGroups(RoutesPrefix.byNamePrefix());

    }

}
