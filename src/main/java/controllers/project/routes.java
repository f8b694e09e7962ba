/*
 * Gathers nine static Reverse* instances and, in the nested javascript class, a javascript-package
 * instance for each under the same field name. Every one is constructed with
 * RoutesPrefix.byNamePrefix(), so each receives whatever that call returns at initialization. The
 * outer and nested classes initialize independently, so reading routes.Versions does not construct
 * the javascript set.
 */
package controllers.project;

import router.RoutesPrefix;

public class routes {

    /**
     * Static fields are set in textual order during class initialization, so these nine
     * constructors run top to bottom, once per initialization.
     */
    public static final controllers.project.ReverseVersions Versions = new controllers.project.ReverseVersions(RoutesPrefix.byNamePrefix());

    public static final controllers.project.ReverseCategories Categories = new controllers.project.ReverseCategories(RoutesPrefix.byNamePrefix());

    public static final controllers.project.ReverseResolutions Resolutions = new controllers.project.ReverseResolutions(RoutesPrefix.byNamePrefix());

    /**
     * This Files is controllers.project.ReverseFiles, unrelated to java.nio.file.Files; code
     * importing both must fully qualify one of them.
     */
    public static final controllers.project.ReverseFiles Files = new controllers.project.ReverseFiles(RoutesPrefix.byNamePrefix());

    public static final controllers.project.ReverseIssueTypes IssueTypes = new controllers.project.ReverseIssueTypes(RoutesPrefix.byNamePrefix());

    public static final controllers.project.ReversePriorities Priorities = new controllers.project.ReversePriorities(RoutesPrefix.byNamePrefix());

    public static final controllers.project.ReverseProjects Projects = new controllers.project.ReverseProjects(RoutesPrefix.byNamePrefix());

    public static final controllers.project.ReverseProjectMembers ProjectMembers = new controllers.project.ReverseProjectMembers(RoutesPrefix.byNamePrefix());

    public static final controllers.project.ReverseStatuses Statuses = new controllers.project.ReverseStatuses(RoutesPrefix.byNamePrefix());

    /**
     * Field names match the outer class one for one, so routes.javascript.Projects pairs with
     * routes.Projects; this class builds its nine instances only when first accessed.
     */
    public static class javascript {

        public static final controllers.project.javascript.ReverseVersions Versions = new controllers.project.javascript.ReverseVersions(RoutesPrefix.byNamePrefix());

        public static final controllers.project.javascript.ReverseCategories Categories = new controllers.project.javascript.ReverseCategories(RoutesPrefix.byNamePrefix());

        public static final controllers.project.javascript.ReverseResolutions Resolutions = new controllers.project.javascript.ReverseResolutions(RoutesPrefix.byNamePrefix());

        public static final controllers.project.javascript.ReverseFiles Files = new controllers.project.javascript.ReverseFiles(RoutesPrefix.byNamePrefix());

        public static final controllers.project.javascript.ReverseIssueTypes IssueTypes = new controllers.project.javascript.ReverseIssueTypes(RoutesPrefix.byNamePrefix());

        public static final controllers.project.javascript.ReversePriorities Priorities = new controllers.project.javascript.ReversePriorities(RoutesPrefix.byNamePrefix());

        public static final controllers.project.javascript.ReverseProjects Projects = new controllers.project.javascript.ReverseProjects(RoutesPrefix.byNamePrefix());

        public static final controllers.project.javascript.ReverseProjectMembers ProjectMembers = new controllers.project.javascript.ReverseProjectMembers(RoutesPrefix.byNamePrefix());

        public static final controllers.project.javascript.ReverseStatuses Statuses = new controllers.project.javascript.ReverseStatuses(RoutesPrefix.byNamePrefix());

    }

}
