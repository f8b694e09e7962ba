/*
 * Holds one static ReverseStars and a javascript-package ReverseStars in the nested class, both
 * given RoutesPrefix.byNamePrefix() at initialization.
 */
package controllers.star;

import router.RoutesPrefix;

public class routes {

    public static final controllers.star.ReverseStars Stars = new controllers.star.ReverseStars(RoutesPrefix.byNamePrefix());

    public static class javascript {

        public static final controllers.star.javascript.ReverseStars Stars = new controllers.star.javascript.ReverseStars(RoutesPrefix.byNamePrefix());

    }

}
