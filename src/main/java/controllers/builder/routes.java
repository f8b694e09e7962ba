/*
 * Holds a single static ReverseCors for controllers.builder plus a javascript-package ReverseCors
 * in the nested class, both constructed with RoutesPrefix.byNamePrefix().
 */
package controllers.builder;

import router.RoutesPrefix;

public class routes {

    public static final controllers.builder.ReverseCors Cors = new controllers.builder.ReverseCors(RoutesPrefix.byNamePrefix());

    public static class javascript {

        public static final controllers.builder.javascript.ReverseCors Cors = new controllers.builder.javascript.ReverseCors(RoutesPrefix.byNamePrefix());

    }

}
