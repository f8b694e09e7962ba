/*
 * Holds shared ReverseIssues and ReverseComments instances, and in the nested javascript class the
 * javascript-package versions of both; all four are built from RoutesPrefix.byNamePrefix().
 */
package controllers.issue;

import router.RoutesPrefix;

public class routes {

    public static final controllers.issue.ReverseIssues Issues = new controllers.issue.ReverseIssues(RoutesPrefix.byNamePrefix());

    public static final controllers.issue.ReverseComments Comments = new controllers.issue.ReverseComments(RoutesPrefix.byNamePrefix());

    /**
     * Initialized apart from the outer class, so its two fields call byNamePrefix() only on first
     * access.
     */
    public static class javascript {

        public static final controllers.issue.javascript.ReverseIssues Issues = new controllers.issue.javascript.ReverseIssues(RoutesPrefix.byNamePrefix());

        public static final controllers.issue.javascript.ReverseComments Comments = new controllers.issue.javascript.ReverseComments(RoutesPrefix.byNamePrefix());

    }

}
