/*
 * Holds shared ReverseSpaces and ReverseUsers instances, with javascript-package versions of both
 * in the nested class; all four are constructed from RoutesPrefix.byNamePrefix().
 */
package controllers.space;

import router.RoutesPrefix;

public class routes {

    public static final controllers.space.ReverseSpaces Spaces = new controllers.space.ReverseSpaces(RoutesPrefix.byNamePrefix());

    public static final controllers.space.ReverseUsers Users = new controllers.space.ReverseUsers(RoutesPrefix.byNamePrefix());

    /**
     * Initialized apart from the outer class, so its fields are built on first read.
     */
    public static class javascript {

        public static final controllers.space.javascript.ReverseSpaces Spaces = new controllers.space.javascript.ReverseSpaces(RoutesPrefix.byNamePrefix());

        public static final controllers.space.javascript.ReverseUsers Users = new controllers.space.javascript.ReverseUsers(RoutesPrefix.byNamePrefix());

    }

}
