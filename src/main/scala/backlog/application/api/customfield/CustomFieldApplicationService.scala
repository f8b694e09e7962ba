/*
 * Turns add and update commands for a project's custom fields into stored fields, and edits the
 * items of list fields. Adding and updating first require ProjectAccess.administrable and check
 * that each named issue type belongs to the project. They then build the setting that matches the
 * command's kind, store the field, and pass it to recorded from ProjectSettingApplicationService.
 * That base class is given the created, updated and deleted activity types and the JSON writes of
 * fields. Reading, deleting and the three item commands reuse its all, ofId, delete and update,
 * and the item commands pass functions that rewrite a list setting's items. A new item's id always
 * comes from repository.nextItemId.
 */
package backlog.application.api.customfield

import java.time.LocalDate
import javax.inject.{Inject, Singleton}

import backlog.application.api.activity.ActivityApplicationService
import backlog.application.api.project.{ProjectAccess, ProjectSettingApplicationService}
import backlog.domain.model.UserContext
import backlog.domain.model.activity.ActivityType
import backlog.domain.model.customfield.definition._
import backlog.domain.model.customfield.definition.CustomFieldType.{DateFieldType, NumericFieldType}
import backlog.domain.model.error.NoCustomFieldLicenceException
import backlog.domain.model.project._
import backlog.infrastructure.json.DefaultCustomFieldWrites.CustomFieldWrites
import backlog.support.IOContextProvider

import scala.concurrent.Future

/** What every kind of custom field is added with. */
sealed trait AddCustomFieldCommand {
  /**
   * Sealed, so the match in addCustomField lists every kind, and the compiler warns when a new
   * kind has no case there.
   */
  def name: String
  def applicableIssueTypes: List[IssueTypeId]
  def description: String
  def required: Boolean
}

/** @param typeId a text's kind: a line or an area */
case class AddTextCustomFieldCommand(typeId: CustomFieldType, name: String, applicableIssueTypes: List[IssueTypeId], description: String,
  required: Boolean) extends AddCustomFieldCommand

/**
 * The bounds, initial value and unit go into NumericSetting as given; nothing here compares min
 * with max or with the initial value.
 */
case class AddNumericCustomFieldCommand(name: String, applicableIssueTypes: List[IssueTypeId], description: String, required: Boolean,
  min: Option[Double], max: Option[Double], initialValue: Option[Double], unit: Option[String]) extends AddCustomFieldCommand

/**
 * The three initial-value parameters pass unchanged into DateSetting, whichever of them are set.
 */
case class AddDateCustomFieldCommand(name: String, applicableIssueTypes: List[IssueTypeId], description: String, required: Boolean,
  min: Option[LocalDate], max: Option[LocalDate], initialValueType: Option[Int], initialDate: Option[LocalDate], initialShift: Option[Int])
  extends AddCustomFieldCommand

/** @param typeId a list's kind: single or multiple list, check boxes or radio buttons */
case class AddListCustomFieldCommand(typeId: CustomFieldType, name: String, applicableIssueTypes: List[IssueTypeId], description: String,
  required: Boolean, items: List[String], allowInput: Boolean, allowAddItem: Boolean) extends AddCustomFieldCommand

/** What every kind of custom field is updated with: None leaves a value as it is. */
sealed trait UpdateCustomFieldCommand {
  /**
   * Also sealed; a command whose kind differs from the stored field's setting changes only the
   * shared members and keeps the setting, through the fallback case in updateCustomField.
   */
  def name: Option[String]
  def applicableIssueTypes: Option[List[IssueTypeId]]
  /**
   * None keeps the description; Some(None) stores an empty string; Some(Some(s)) stores s.
   */
  def description: Option[Option[String]]
  def required: Option[Boolean]
}

case class UpdateTextCustomFieldCommand(name: Option[String], applicableIssueTypes: Option[List[IssueTypeId]],
  description: Option[Option[String]], required: Option[Boolean]) extends UpdateCustomFieldCommand

/**
 * Each setting value follows the same pattern: None keeps the stored value, and Some(None) clears
 * it.
 */
case class UpdateNumericCustomFieldCommand(name: Option[String], applicableIssueTypes: Option[List[IssueTypeId]],
  description: Option[Option[String]], required: Option[Boolean], min: Option[Option[Double]], max: Option[Option[Double]],
  initialValue: Option[Option[Double]], unit: Option[Option[String]]) extends UpdateCustomFieldCommand

/**
 * Unlike the bounds, initialDate and initialShift are single Options, so an update can set them
 * but never clear them: None keeps the stored value.
 */
case class UpdateDateCustomFieldCommand(name: Option[String], applicableIssueTypes: Option[List[IssueTypeId]],
  description: Option[Option[String]], required: Option[Boolean], min: Option[Option[LocalDate]], max: Option[Option[LocalDate]],
  initialValueType: Option[Option[Int]], initialDate: Option[LocalDate], initialShift: Option[Int]) extends UpdateCustomFieldCommand

/** @param items the names of the list's items, in order: an item kept by its name keeps its id */
case class UpdateListCustomFieldCommand(name: Option[String], applicableIssueTypes: Option[List[IssueTypeId]],
  description: Option[Option[String]], required: Option[Boolean], items: Option[List[String]], allowInput: Option[Boolean],
  allowAddItem: Option[Boolean]) extends UpdateCustomFieldCommand

/**
 * Only a name is given; the service assigns the item's id.
 */
case class AddCustomFieldItemCommand(name: String)

case class UpdateCustomFieldItemCommand(name: String)

/**
 * A project's custom fields and the items of its list fields: members read them, project administrators change
 * them, where the space's licence allows custom fields.
 */
@Singleton
class CustomFieldApplicationService @Inject() (ioContextProvider: IOContextProvider, access: ProjectAccess, repository: CustomFieldRepository,
    projectRepository: ProjectRepository, issueTypeRepository: IssueTypeRepository, activities: ActivityApplicationService)
    extends ProjectSettingApplicationService[CustomFieldId, CustomField](ioContextProvider, access, repository, activities,
      (ActivityType.CustomFieldCreated, ActivityType.CustomFieldUpdated, ActivityType.CustomFieldDeleted), CustomFieldWrites) {

  /**
   * Delegates to the base class's all, which applies its own access rule for reading.
   */
  def allCustomFieldOfProject(projectIdOrKey: String)(implicit context: UserContext) = all(projectIdOrKey)

  /** The fields of the space's projects among the ids: those that an issue search names. */
  def allCustomFieldOfIds(ids: List[CustomFieldId])(implicit context: UserContext): Future[List[CustomField]] =
    // Loads every project of the space, then each project's fields, one repository call per
    // project; the number of calls grows with the number of projects, not with the ids asked for.
    for {
      projects <- projectRepository.allProjects(context.space.id)
      // Ids that match no field are left out of the answer instead of failing it.
      fields <- Future.traverse(projects)(project => repository.allOf(project.id))
    } yield fields.flatten.filter(field => ids.contains(field.id))

  def customFieldOfId(projectIdOrKey: String, id: CustomFieldId)(implicit context: UserContext) = ofId(projectIdOrKey, id)

  def addCustomField(projectIdOrKey: String, command: AddCustomFieldCommand)(implicit context: UserContext): Future[ProjectResource[CustomField]] =
    for {
      // The licence check runs inside the Future, so a space without the licence gets a failed
      // future before the project is even looked up.
      _ <- Future(if (!context.licence.customFieldEnabled) throw new NoCustomFieldLicenceException("The licence does not allow custom fields."))
      // The user must be able to administer the project, and every listed issue type must be one
      // of the project's; otherwise the call fails before anything is stored.
      project <- access.administrable(projectIdOrKey).flatMap(ofIssueTypes(command.applicableIssueTypes))
      (customFieldType, setting) = command match {
        // Text and list commands carry their own type id, such as a single line or check boxes;
        // numeric and date commands each map to their one fixed type.
        case c: AddTextCustomFieldCommand => (c.typeId, TextSetting)
        case c: AddNumericCustomFieldCommand => (NumericFieldType, NumericSetting(c.min, c.max, c.initialValue, c.unit))
        case c: AddDateCustomFieldCommand => (DateFieldType, DateSetting(c.min, c.max, c.initialValueType, c.initialDate, c.initialShift))
        // Each given name becomes a new item with a fresh id, kept in the given order; repeated
        // names become separate items.
        case c: AddListCustomFieldCommand =>
          (c.typeId, ListSetting(c.items.map(CustomFieldItem(repository.nextItemId(), _)), c.allowInput, c.allowAddItem))
      }
      // Issue types are deduplicated before storing, e.g. List(3, 3, 5) is stored as List(3, 5).
      field <- repository.store(CustomField(repository.nextId(), project.id, customFieldType, command.name, command.description,
        command.required, command.applicableIssueTypes.distinct, setting))
      // Records the CustomFieldCreated activity and answers the field with its project.
      resource <- recorded(project, ActivityType.CustomFieldCreated, field)
    } yield resource

  def updateCustomField(projectIdOrKey: String, id: CustomFieldId, command: UpdateCustomFieldCommand)(implicit context: UserContext): Future[ProjectResource[CustomField]] =
    for {
      // Issue types are checked only when the command gives them; None checks an empty list, which
      // always passes.
      project <- access.administrable(projectIdOrKey).flatMap(ofIssueTypes(command.applicableIssueTypes.getOrElse(Nil)))
      // The field is looked up within the resolved project, so an id from another project is not
      // found here.
      field <- repository.ofId(project.id, id)
      updated <- repository.store(field.copy(
        name = command.name.getOrElse(field.name),
        description = command.description.fold(field.description)(_.getOrElse("")),
        required = command.required.getOrElse(field.required),
        applicableIssueTypes = command.applicableIssueTypes.fold(field.applicableIssueTypes)(_.distinct),
        setting = (field.setting, command) match {
          // Each Option[Option] keeps the stored value on None; otherwise it takes the inner
          // value, which may be None.
          case (s: NumericSetting, c: UpdateNumericCustomFieldCommand) =>
            NumericSetting(c.min.getOrElse(s.min), c.max.getOrElse(s.max), c.initialValue.getOrElse(s.initialValue), c.unit.getOrElse(s.unit))
          // initialDate and initialShift use orElse, so an absent value keeps the stored one and a
          // given value replaces it.
          case (s: DateSetting, c: UpdateDateCustomFieldCommand) => DateSetting(c.min.getOrElse(s.min), c.max.getOrElse(s.max),
            c.initialValueType.getOrElse(s.initialValueType), c.initialDate.orElse(s.initialDate), c.initialShift.orElse(s.initialShift))
          case (s: ListSetting, c: UpdateListCustomFieldCommand) =>
            // Items are rebuilt in the command's order. A name that matches a stored item keeps
            // that item and its id, an unknown name gets a new id, and a stored item whose name is
            // not listed is dropped. E.g. stored [1:A, 2:B] with items [B, C] becomes [2:B, n:C].
            ListSetting(c.items.fold(s.items)(_.map(name => s.items.find(_.name == name).getOrElse(CustomFieldItem(repository.nextItemId(), name)))),
              c.allowInput.getOrElse(s.allowInput), c.allowAddItem.getOrElse(s.allowAddItem))
          // Reached for text settings, which have nothing to update, and whenever the setting and
          // the command are of different kinds.
          case (s, _) => s
        }))
      // Records CustomFieldUpdated with the stored result.
      resource <- recorded(project, ActivityType.CustomFieldUpdated, updated)
    } yield resource

  /**
   * Delegates to the base class's delete.
   */
  def deleteCustomField(projectIdOrKey: String, id: CustomFieldId)(implicit context: UserContext) = delete(projectIdOrKey, id)

  def addCustomFieldItem(projectIdOrKey: String, id: CustomFieldId, command: AddCustomFieldItemCommand)(implicit context: UserContext) =
    // The new item is appended after the existing ones; a field without a list setting fails in
    // withItems.
    update(projectIdOrKey, id)(withItems(_)(_ :+ CustomFieldItem(repository.nextItemId(), command.name)))

  def updateCustomFieldItem(projectIdOrKey: String, id: CustomFieldId, itemId: Int, command: UpdateCustomFieldItemCommand)(implicit context: UserContext) =
    // Replaces the matching item with a renamed copy that keeps its id and position.
    update(projectIdOrKey, id)(withItem(itemId)(item => List(item.copy(name = command.name))))

  def deleteCustomFieldItem(projectIdOrKey: String, id: CustomFieldId, itemId: Int)(implicit context: UserContext) =
    // Returning Nil for the matching item removes it from the list.
    update(projectIdOrKey, id)(withItem(itemId)(_ => Nil))

  /** The project, where each of the issue types is one of its own. */
  private def ofIssueTypes(ids: List[IssueTypeId])(project: Project): Future[Project] =
    // Reads the project's issue types once and checks the ids against them in memory.
    issueTypeRepository.allOf(project.id).map { issueTypes =>
      // Only the first unknown id is reported, e.g. ids [4, 99, 98] with 99 and 98 unknown fail on
      // 99.
      ids.find(id => !issueTypes.exists(_.id == id)).foreach(id => throw new IllegalArgumentException(s"No such issue type in the project. (${id.value})"))
      project
    }

  /** The field with its items changed; only list fields have items. */
  private def withItems(field: CustomField)(change: List[CustomFieldItem] => List[CustomFieldItem]): CustomField = field.setting match {
    // Only the items change; allowInput and allowAddItem stay as they were.
    case s: ListSetting => field.copy(setting = s.copy(items = change(s.items)))
    // Text, numeric and date fields have no items, so every item command on them fails with
    // IllegalArgumentException.
    case _ => throw new IllegalArgumentException(s"The custom field has no items. (${field.id.value})")
  }

  private def withItem(itemId: Int)(change: CustomFieldItem => List[CustomFieldItem])(field: CustomField): CustomField =
    withItems(field) { items =>
      // A missing item id fails with NoSuchElementException, so renaming or deleting an absent
      // item is an error rather than doing nothing.
      if (!items.exists(_.id == itemId)) throw new NoSuchElementException(s"No such item. ($itemId)")
      // With flatMap the change can return one item to replace the match or Nil to delete it, and
      // the other items keep their order.
      items.flatMap(item => if (item.id == itemId) change(item) else List(item))
    }
}
