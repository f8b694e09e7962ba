/*
 * Holds a shared ReverseGitController and a javascript-package ReverseGitController; the nested
 * class is initialized separately, so its byNamePrefix() call waits until first use.
 */
package controllers.git;

import router.RoutesPrefix;

public class routes {

    public static final controllers.git.ReverseGitController GitController = new controllers.git.ReverseGitController(RoutesPrefix.byNamePrefix());

    public static class javascript {

        public static final controllers.git.javascript.ReverseGitController GitController = new controllers.git.javascript.ReverseGitController(RoutesPrefix.byNamePrefix());

    }

}
