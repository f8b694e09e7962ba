/*
 * Publishes one static ReverseCustomFields and, under the nested javascript class, a
 * javascript-package ReverseCustomFields; readers of these fields share the two instances, each
 * given RoutesPrefix.byNamePrefix().
 */
package controllers.customfield;

import router.RoutesPrefix;

public class routes {

    public static final controllers.customfield.ReverseCustomFields CustomFields = new controllers.customfield.ReverseCustomFields(RoutesPrefix.byNamePrefix());

    public static class javascript {

        public static final controllers.customfield.javascript.ReverseCustomFields CustomFields = new controllers.customfield.javascript.ReverseCustomFields(RoutesPrefix.byNamePrefix());

    }

}
