package com.melrelix.web.component

import com.melrelix.core.Name
import com.melrelix.core.Property
import com.melrelix.core.Property.Type.DEFAULT
import com.melrelix.core.Property.Type.UNSET
import com.melrelix.web.data.PropertyBean
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.melrelix.web.validator.RequiredValidator
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.contextmenu.MenuItem
import com.vaadin.flow.component.contextmenu.SubMenu
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.data.binder.Binder

/**
 * A field that lets the user edit a property name and its value as well as its
 * type and whether it is a secret.
 */
class PropertyField(editable: Boolean) : CustomField<PropertyBean>(), ListField.HasActions {

    /**
     * Whether the secret value may be shown for editing.
     */
    var editable = editable

    /**
     * A bean binder for the property name and value fields.
     */
    private val binder = Binder(NameValueBean::class.java)

    /**
     * The value last passed in for presentation.
     */
    private var initValue = PropertyBean()

    /**
     * The first of the currently available types. It is shown in place of
     * [Property.Type.DEFAULT].
     */
    var defaultType = defaultTypes.first()

    /**
     * The current type of the property. This can be [Property.Type.DEFAULT], in
     * which case the [effectiveType] is the same as the type from [defaultType]
     * or [Property.Type.UNSET], in which case the name and value fields are
     * marked as unset.
     */
    var type: Property.Type = initValue.value.type

    /**
     * Whether the property has a secret value.
     */
    private var secret = initValue.value.isSecret

    /**
     * An optional group for a property that is saved together with the
     * property.
     */
    private var group: Name? = initValue.value.group

    /** Contains the complete UI for the component. */
    private val content: Div = Div()

    /** Contains the type UI. */
    private val typeWrapper: Div

    /** Used to select the type. */
    private val typeField: MenuBar

    /** The list of currently available types. */
    private val types = mutableListOf<Property.Type>()

    /** The root item of the type field. */
    private val typeMenu: MenuItem

    /** The submenu for selecting types. */
    private val typeSubMenu: SubMenu

    /**
     * The type that is displayed. [Property.Type.DEFAULT] is resolved to
     * [defaultType].
     */
    private var effectiveType: Property.Type

    /** Contains the name UI. */
    private val nameWrapper: Div

    /** The property name field. */
    private val nameField: TextField

    /** Contains the value UI. */
    private val valueWrapper: Div

    /** The property value field. */
    private val valueField: TextField

    /** The icon to make the property public. */
    private val publicIcon: Component

    /** The icon to make the property private. */
    private val privateIcon: Component

    /** The icon to reset an overridden property value to its default. */
    private val defaultIcon: Component

    init {
        element.classList.add("bc-property")
        setWidthFull()

        /*
         * Content that wraps all other elements of the component.
         */
        add(content)

        /*
         * Initialize the type edit field.
         */
        typeField = MenuBar().apply {
            addThemeName("bc-select")
            addClassName("bc-first")
        }
        typeWrapper = Div().apply {
            addClassName("test")
            add(typeField)
            content.add(this)
        }
        typeMenu = typeField.addItem("")
        typeSubMenu = typeMenu.subMenu
        setTypes(Property.Type.values().asList())
        // Set directly because the type() call queued by setTypes runs inside UI access, and this
        // property must be initialized here.
        effectiveType = if (type != DEFAULT) type else types.first()

        /*
         * Initialize the name edit field.
         */
        nameField = TextField().apply {
            placeholder = Intl.format("Name")
            addClassNames("bc-property", "bc-name")
            binder
                .forField(this)
                .withValidator(RequiredValidator())
                .bind("name")
        }
        nameWrapper = Div().apply {
            addClassName("bc-name-wrapper")
            add(nameField)
            content.add(this)
        }

        /*
         * Initialize the value edit field.
         */
        valueField = TextField().apply {
            placeholder = Intl.format("Value")
            addClassNames("bc-property", "bc-value")
            val binder = binder
            binder
                .forField(this)
                .bind("value")
        }
        valueWrapper = Div().apply {
            addClassName("bc-value-wrapper")
            addClassName("bc-flex-horizontal")
            add(valueField)
            content.add(this)
        }

        /*
         * Initialize the public icon. Clicking it makes the property secret.
         */
        publicIcon = Icon.PUBLIC.asComponent().apply {
            Tooltip.set(this, Intl.format("Public property"))
            element.classList.add("bc-button")
            element.addEventListener("click") {
                // Clicks are ignored while read-only. updateValue() rebuilds the model value so
                // the new secret flag reaches the bean.
                if (!isReadOnly) {
                    UI.getCurrent().access {
                        secret(true)
                        updateValue()
                    }
                }
            }
        }

        /*
         * Initialize the private icon. Clicking it makes the property public.
         */
        privateIcon = Icon.SECRET.asComponent().apply {
            Tooltip.set(this, Intl.format("Private property"))
            element.classList.add("bc-button")
            element.addEventListener("click") {
                if (!isReadOnly) {
                    UI.getCurrent().access {
                        secret(false)
                        updateValue()
                    }
                }
            }
        }

        /*
         * Initialize the icon that deletes an override.
         */
        defaultIcon = Icon.INHERIT.asComponent().apply {
            element.classList.add("bc-button")
            element.classList.add("bc-action-icon")
            element.classList.add("bc-action-default")
            // Rebuilds from the value last presented rather than from the edited fields, then
            // resets it. Assigning value presents the result again.
            element.addEventListener("click") { value = initValue.copy(Property(initValue.value)).reset() }
            Tooltip.set(this, Intl.format("Delete override"))
        }
    }

    /**
     * Sets the secret flag and the matching icon.
     *
     * @param secret Whether the property value is secret.
     */
    private fun secret(secret: Boolean) {
        // The flag is stored at once and the icon swap is queued, so generateModelValue sees the
        // new flag even before the prefix changes.
        this.secret = secret

        UI.getCurrent().access {
            valueField.prefixComponent = if (secret) privateIcon else publicIcon
        }
    }

    /**
     * Sets the list of currently available types.
     *
     * @param newTypes The new list. If empty, the static property type list
     * is used.
     */
    fun setTypes(newTypes: List<Property.Type>) {
        types.clear()
        // An empty list falls back to defaultTypes, which never contains DEFAULT or SYSTEM.
        types.addAll(if (newTypes.isEmpty()) defaultTypes else newTypes)
        // The first type doubles as the default. type() stores a choice of it as DEFAULT.
        defaultType = types.first()

        typeSubMenu.removeAll()
        types.forEach { itemType ->
            typeSubMenu.addItem(
                if (itemType == DEFAULT) defaultType.label else itemType.label
            ) {
                UI.getCurrent().access {
                    type(itemType)
                    updateValue()
                }
            }
        }

        UI.getCurrent().access {
            // The field is hidden when its current type is not offered, except for DEFAULT, which
            // always maps to the first type.
            isVisible = type == DEFAULT || types.contains(type)
            if (isVisible) {
                type(type)
            }
        }
    }

    /**
     * Sets the type.
     *
     * @param type The type that should be displayed.
     */
    private fun type(type: Property.Type) {
        // Check if we want to reset to the default type.
        this.type = if (type == defaultType) DEFAULT else type
        effectiveType = if (type == DEFAULT) defaultType else type

        UI.getCurrent().access {
            typeMenu.element.text = effectiveType.tag
            // Checks the requested type rather than the stored one, so UNSET still marks the
            // fields when it is the first type and stored as DEFAULT.
            val unset = type == UNSET
            element.classList.set("bc-unset", unset)
            nameField.element.classList.set("bc-unset", unset)
            valueField.element.classList.set("bc-unset", unset)
            Tooltip.set(typeWrapper, effectiveType.description)
        }
    }

    /**
     * Updates the presentation of the property based on the value.
     *
     * @param value The value.
     */
    private fun updatePresentation(value: PropertyBean?) {
        // A null value clears all default marks and hides the reset icon.
        content.classNames.set("bc-default", value?.isDefault ?: false)
        nameField.classNames.set("bc-default", value?.hasDefault ?: false)
        valueField.classNames.set("bc-default", value?.isDefault ?: false)
        // The reset icon is never shown while read-only.
        defaultIcon.isVisible = !isReadOnly && (value?.isNotDefault ?: false)
    }

    /**
     * Updates the value field.
     */
    private fun updateValueField() {
        if (!secret) {
            valueField.value = value.value.value
        } else {
            // A secret shows the mask when read-only, when not editable, or when it is a default
            // that may not be revealed. Otherwise the real value is shown for editing.
            if (isReadOnly || !editable || value.isDefault && !value.showDefaultSecret) {
                valueField.value = SECRET_MASK
            } else {
                valueField.value = value.value.value
            }

            // A read-only but editable field reveals the real secret only through the tooltip, and
            // never for a hidden default.
            if (isReadOnly && editable && (!value.isDefault || value.showDefaultSecret)) {
                Tooltip.set(valueWrapper, value.value.value)
            } else {
                Tooltip.clear(valueWrapper)
            }
        }
    }

    /**
     * An element is considered to be empty if both the name and the value is
     * not set.
     *
     * @return See above.
     */
    override fun isEmpty() = nameField.isEmpty && valueField.isEmpty

    /**
     * @return The error message of the name field.
     */
    override fun getErrorMessage(): String = nameField.errorMessage

    /**
     * Sets the error message as well as the invalid state.
     */
    override fun setErrorMessage(errorMessage: String?) {
        nameField.errorMessage = errorMessage
        // A null or blank message clears the invalid state.
        nameField.isInvalid = errorMessage != null && errorMessage.isNotBlank()
    }

    /**
     * @return Delegates to the invalid state of the name field.
     */
    override fun isInvalid() = nameField.isInvalid

    /**
     * Sets the invalid state, but not the error message.
     */
    override fun setInvalid(invalid: Boolean) {
        nameField.isInvalid = invalid
    }

    /**
     * Changes the read only state of the type menu and the name and value
     * fields.
     */
    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)

        UI.getCurrent().access {
            val value = value
            typeMenu.isEnabled = !readOnly
            // A property with a default keeps its name fixed, since the name ties the override to
            // its default.
            nameField.isReadOnly = readOnly || value.hasDefault
            valueField.isReadOnly = readOnly
            updateValueField()
        }
    }

    /**
     * Properties that override a default can't be deleted.
     *
     * @return false if the property has a default.
     */
    override fun canDelete(): Boolean = !value.hasDefault

    /**
     * If the value overrides a default value it can be restored, otherwise
     * the list of components is empty.
     *
     * @return The icons.
     */
    override fun getActionButtons(): List<Component> {
        return if (value.hasDefault) listOf(defaultIcon) else listOf()
    }

    override fun setPresentationValue(newPresentationValue: PropertyBean?) {
        // A null value is presented as an empty bean.
        initValue = newPresentationValue ?: PropertyBean()
        updatePresentation(initValue)

        // The types are filled in again if the submenu has been emptied.
        if (typeSubMenu.items.isEmpty()) {
            setTypes(Property.Type.values().toList())
        }

        val property = initValue.value
        group = property.group
        type(property.type)

        nameField.value = property.name
        nameField.isReadOnly = isReadOnly || initValue.hasDefault
        if (initValue.hasDefault) {
            Tooltip.set(
                nameWrapper,
                Intl.format("Inherited from %1\$s", initValue.default?.group ?: "")
            )
        }

        secret(property.isSecret)
        updateValueField()
    }

    override fun generateModelValue(): PropertyBean {
        // The current bean is copied, so its default information is kept and only the property is
        // replaced.
        val bean = value
        // Stores type, which may be DEFAULT, rather than effectiveType, so the default is not
        // fixed to a concrete type.
        val property = Property(nameField.value, valueField.value, type, secret).setGroup(group)
        val newValue = bean.copy(property)
        updatePresentation(newValue)

        return newValue
    }

    companion object {
        /**
         * The property secret mask.
         */
        const val SECRET_MASK = "*************"

        /**
         * The static list of property types.
         */
        private val defaultTypes = mutableListOf<Property.Type>().apply {
            addAll(Property.Type.values())
            // DEFAULT is left out because the first listed type stands in for it. SYSTEM is never
            // offered.
            remove(Property.Type.DEFAULT)
            remove(Property.Type.SYSTEM)
        }
    }

    /**
     * The value bean of the property field.
     */
    data class NameValueBean(
        /**
         * The name of the property.
         */
        var name: String = "",

        /**
         * The value of the property.
         */
        var value: String = ""
    )
}
