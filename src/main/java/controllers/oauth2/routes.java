/*
 * Keeps one static ReverseOAuth2 and one javascript-package ReverseOAuth2, the latter in the
 * nested class, each built with RoutesPrefix.byNamePrefix().
 */
package controllers.oauth2;

import router.RoutesPrefix;

public class routes {

    public static final controllers.oauth2.ReverseOAuth2 OAuth2 = new controllers.oauth2.ReverseOAuth2(RoutesPrefix.byNamePrefix());

    public static class javascript {

        public static final controllers.oauth2.javascript.ReverseOAuth2 OAuth2 = new controllers.oauth2.javascript.ReverseOAuth2(RoutesPrefix.byNamePrefix());

    }

}
