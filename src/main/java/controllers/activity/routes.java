/*
 * Exposes one shared ReverseActivities instance and, in the nested javascript class, a
 * javascript-package ReverseActivities, each built from RoutesPrefix.byNamePrefix() at class
 * initialization.
 */
package controllers.activity;

import router.RoutesPrefix;

public class routes {

    public static final controllers.activity.ReverseActivities Activities = new controllers.activity.ReverseActivities(RoutesPrefix.byNamePrefix());

    public static class javascript {

        public static final controllers.activity.javascript.ReverseActivities Activities = new controllers.activity.javascript.ReverseActivities(RoutesPrefix.byNamePrefix());

    }

}
