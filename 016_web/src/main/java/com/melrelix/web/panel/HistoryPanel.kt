/*
 * Shows the group of whatever name is selected in the shared NameData, together with that group's
 * properties. setData registers the panel as a select listener, so each selection calls
 * nameSelected, which resolves the group and loads the form. The footer button is only created and
 * placed here.
 */
package com.melrelix.web.panel

import com.melrelix.core.Name
import com.melrelix.core.PropertyList
import com.melrelix.web.component.Icon
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Data
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.data.binder.Binder

class HistoryPanel : FormPanel<HistoryPanel.PropertiesItem>(
    "History", Icon.HISTORY, Intl.format("Select a job using the Jobs/Calendar panel."),
    Binder(PropertiesItem::class.java)), NameData.SelectListener {
  val group: TextField
  val edit: Button

  init {
    setId("job-history")
    group = TextField()
    group.setWidthFull()
    addFormItem(group, Intl.format("Group"))
    edit = Button(Intl.format("Controls"))
    addFooterItem(edit)
  }

  override fun setData(value: NameData?) {
    super.setData(value)
    // Registering here is what makes nameSelected run; a null value registers nothing.
    value?.addSelectListener(this)
  }

  /**
   * Shows the selected group, or the group of the selected job or calendar, with its properties.
   */
  override fun nameSelected(selected: NameData.Selected) {
    // Returns without changing the form when no data is set or the selection carries no name.
    val data = getData() ?: return
    val name = selected.name ?: return
    // A group shows itself, and anything else shows its parent group; a name with no group falls
    // back to Name.ROOT.
    val groupName = if (data.isGroup(name)) name else name.group ?: Name.ROOT
    group.value = groupName.toString()
    setValue(PropertiesItem(PropertyList(groupName, data.connection.aclValidator)
        .addProperties(data.properties[groupName])), true, false)
  }

  override fun setVisible(visible: Boolean) {
    super.setVisible(visible)

    ui.ifPresent { u ->
      val earlyAccess = u.session.getAttribute("MELRELIX_EARLY_ACCESS")

      if (earlyAccess == true) {
        println("implement history panel")
      }
    }
  }

  data class PropertiesItem(var properties: PropertyList) :
      Data<PropertiesItem> {
    /**
     * copy() on a data class is shallow, so the clone shares the same PropertyList instance.
     */
    override fun clone() = copy()
    override fun isSameAs(other: Any?) =  this == other
  }
}
