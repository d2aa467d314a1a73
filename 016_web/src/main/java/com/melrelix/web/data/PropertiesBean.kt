/*
 * Builds an editable view of one group's properties by merging stored values with their defaults,
 * and turns it back into a property list for saving. The secondary constructor moves the reserved
 * job entries into jobConfirm and jobMode. It pairs each stored property with its default, adds
 * the unused non-system defaults, and sorts the result by name. The value getter then emits only
 * changed or default-less entries plus the job settings, each tagged with the group.
 */
package com.melrelix.web.data

import com.melrelix.core.Name
import com.melrelix.core.Property
import com.melrelix.core.PropertyDefaults
import com.melrelix.core.job.Job
import com.melrelix.web.util.Data
import com.melrelix.web.util.Intl

data class PropertiesBean(
    var group: Name,
    var properties: MutableList<PropertyBean> = mutableListOf<PropertyBean>(),
    var jobConfirm: Boolean? = null,
    var jobMode: Job.Mode? = null
) : Data<PropertiesBean> {

    constructor(group: Name, data: NameData) : this(group) {
        val defaults = PropertyDefaults(data.connection, Intl.timeZone, group).properties
        val values = mutableMapOf<String, PropertyBean>()
        data.properties[group]?.forEach {
            val name = it.name
            // job settings are stored as reserved properties rather than listed values
            if (name == ":job-confirm") {
                jobConfirm = it.value == "enabled"
                return@forEach
            }
            if (name == ":job-mode") {
                // Enum valueOf throws on a stored mode name that is not a Job.Mode constant.
                jobMode = Job.Mode.valueOf(it.value)
                return@forEach
            }
            // Removing the matched default keeps it from being added a second time by the loop
            // below.
            val default = defaults.remove(name)
            if (default != null) values[name] = PropertyBean(it, default, default.showSecrets())
            else values[name] = PropertyBean(it)
        }
        // What remains here are defaults with no stored value; SYSTEM ones are left out.
        defaults.values.forEach {
            if (it.type != Property.Type.SYSTEM) values[it.name] =
                PropertyBean(it, it, it.showSecrets())
        }
        properties.addAll(values.toSortedMap().values)
    }

    val value: List<Property>
        get() {
            val result = mutableListOf<Property>()
            // Entries still equal to their default are skipped; entries without a default always
            // pass, since isDefault is then false.
            properties.forEach { if (!it.isDefault) result.add(it.value.setGroup(group)) }
            jobConfirm?.let { result.add(Property(":job-confirm", if (it) "enabled" else "disabled").setGroup(group)) }
            jobMode?.let { result.add(Property(":job-mode", it.name).setGroup(group)) }
            return result
        }

    // The list and its properties are copied too: an edit of the clone leaves this bean as it was.
    override fun clone(): PropertiesBean = copy(properties = properties.mapTo(mutableListOf()) { it.copy(value = Property(it.value)) })

    override fun isSameAs(other: Any?): Boolean = this == other
}
