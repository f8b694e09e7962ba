/*
 * Writes projects and the records that belong to them as JSON, each writer a small object of flat
 * fields. Ids wrapped in value types are unwrapped, optional days become ISO text or null, and
 * timestamps go through the shared date format. The issue and wiki writers take these objects to
 * build their nested parts.
 */
package backlog.infrastructure.json

import backlog.application.api.space.ProjectDiskUsage
import backlog.domain.model.UserContext
import backlog.domain.model.project._
import backlog.domain.model.sharedfile.SharedFile
import backlog.infrastructure.json.JsonConverter.date
import play.api.libs.json._

object DefaultProjectWrites {

  implicit object ProjectWrites extends WritesWithContext[Project] {
    def writes(o: Project)(implicit context: UserContext): JsValue = Json.obj(
      "id" -> o.id.value,
      "projectKey" -> o.projectKey,
      "name" -> o.name,
      "chartEnabled" -> o.chartEnabled,
      "useResolvedForChart" -> o.useResolvedForChart,
      "subtaskingEnabled" -> o.subtaskingEnabled,
      "projectLeaderCanEditProjectLeader" -> o.projectLeaderCanEditProjectLeader,
      "useWikiTreeView" -> o.useWikiTreeView,
      "textFormattingRule" -> o.textFormattingRule,
      "archived" -> o.archived)
  }

  /**
   * Pairs a project with the user's recently viewed entry; "updated" comes from the entry.
   */
  implicit object RecentlyViewedProjectWrites extends WritesWithContext[(Project, RecentlyViewedProject)] {
    def writes(o: (Project, RecentlyViewedProject))(implicit context: UserContext): JsValue =
      Json.obj("project" -> ProjectWrites.writes(o._1), "updated" -> date(o._2.updated))
  }

  implicit object ProjectDiskUsageWrites extends WritesWithContext[ProjectDiskUsage] {
    def writes(o: ProjectDiskUsage)(implicit context: UserContext): JsValue =
      // Each usage kind becomes a top-level number beside projectId. With usage {"issue" -> 120,
      // "wiki" -> 30} and project 5, the result is {"projectId":5,"issue":120,"wiki":30}.
      Json.obj("projectId" -> o.projectId.value) ++ JsObject(o.usage.mapValues(JsNumber(_)).toSeq)
  }

  /**
   * An issue's milestones are written with this same writer as its versions.
   */
  implicit object VersionWrites extends WritesWithContext[Version] {
    def writes(o: Version)(implicit context: UserContext): JsValue = Json.obj(
      "id" -> o.id.value,
      "projectId" -> o.projectId.value,
      "name" -> o.name,
      "description" -> o.description,
      "startDate" -> o.startDate.map(_.toString),
      "releaseDueDate" -> o.releaseDueDate.map(_.toString),
      "archived" -> o.archived)
  }

  implicit object CategoryWrites extends WritesWithContext[Category] {
    def writes(o: Category)(implicit context: UserContext): JsValue = Json.obj("id" -> o.id.value, "name" -> o.name)
  }

  implicit object IssueTypeWrites extends WritesWithContext[IssueType] {
    def writes(o: IssueType)(implicit context: UserContext): JsValue =
      Json.obj("id" -> o.id.value, "projectId" -> o.projectId.value, "name" -> o.name, "color" -> o.color)
  }

  /**
   * Status, priority and resolution ids are written as they are, without the .value unwrapping
   * used for the other ids.
   */
  implicit object StatusWrites extends WritesWithContext[Status] {
    def writes(o: Status)(implicit context: UserContext): JsValue = Json.obj("id" -> o.id, "name" -> o.name)
  }

  implicit object PriorityWrites extends WritesWithContext[Priority] {
    def writes(o: Priority)(implicit context: UserContext): JsValue = Json.obj("id" -> o.id, "name" -> o.name)
  }

  implicit object ResolutionWrites extends WritesWithContext[Resolution] {
    def writes(o: Resolution)(implicit context: UserContext): JsValue = Json.obj("id" -> o.id, "name" -> o.name)
  }

  /**
   * "type" tells folders from files by the directory flag, and the size is written as stored for
   * either.
   */
  implicit object SharedFileWrites extends WritesWithContext[SharedFile] {
    def writes(o: SharedFile)(implicit context: UserContext): JsValue = Json.obj(
      "id" -> o.id.value,
      "type" -> (if (o.directory) "directory" else "file"),
      "dir" -> o.dir,
      "name" -> o.name,
      "size" -> o.size,
      "updated" -> date(o.updated))
  }
}
