/*
 * Exposes a shared ReversePullRequests and, through the nested javascript class, a
 * javascript-package ReversePullRequests; each is created once from RoutesPrefix.byNamePrefix()
 * during initialization.
 */
package controllers.pullrequest;

import router.RoutesPrefix;

public class routes {

    public static final controllers.pullrequest.ReversePullRequests PullRequests = new controllers.pullrequest.ReversePullRequests(RoutesPrefix.byNamePrefix());

    public static class javascript {

        public static final controllers.pullrequest.javascript.ReversePullRequests PullRequests = new controllers.pullrequest.javascript.ReversePullRequests(RoutesPrefix.byNamePrefix());

    }

}
