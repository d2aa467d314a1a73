/*
 * Builds a terminal panel: an output area above an input field. Typed commands go to a
 * CommandExecutor bound to the selected data's connection, and results come back through the
 * commandOutput callback. setData must run first, because it creates the executor only for a
 * connected connection and enables or disables the input. Shortcuts on the input field drive
 * everything else: Enter runs a command, Tab shows usage help and completes the input, and the
 * arrow keys walk the history using historyIndex and currentInput. Dropping a name onto the field
 * builds or extends a command, and every UI change runs inside access(this).
 */
package com.melrelix.web.panel

import com.melrelix.cli.CommandExecutor
import com.melrelix.cli.CommandListener
import com.melrelix.cli.CommandOutput
import com.melrelix.core.Name
import com.melrelix.web.component.Icon
import com.melrelix.web.component.Text
import com.melrelix.web.component.TextField
import com.melrelix.web.data.NameData
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Scroll
import com.melrelix.web.util.access
import com.vaadin.flow.component.Key
import com.vaadin.flow.component.ShortcutEventListener
import com.vaadin.flow.component.Shortcuts
import com.vaadin.flow.component.dnd.DropEvent
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Label
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.data.value.ValueChangeMode
import java.util.TimeZone

class TerminalPanel : AbstractPanel(Intl.format("Terminal"), Icon.TERMINAL), CommandListener {

    private val contents = Div()
    private val outputField = Text()
    private val helpIcon = Icon.HELP.asComponent() as Span
    private val inputContainer = Div()
    private val inputField = TextField()
    /**
     * Stays null until setData sees a connected connection; every use goes through ?. so history,
     * help and execution quietly do nothing without it.
     */
    private var commandExecutor: CommandExecutor? = null
    /**
     * Holds the unfinished input saved when history browsing starts, so the down arrow can give it
     * back on reaching index 0.
     */
    private var currentInput = ""
    /**
     * 0 means the user is editing fresh input; n means the field shows the command n steps back,
     * fetched as "!-n".
     */
    private var historyIndex = 0
    /**
     * The help block currently in the output, kept so the next help request or command can remove
     * it.
     */
    private var helpField: Div? = null
    private val label = Label()
    private val inputTarget = DragDrop.createTarget(inputField, Name::class.java)

    /**
     * Always ends with clear(), so changing the data wipes both output and input whatever the
     * connection state.
     */
    override fun setData(value: NameData?) {
        super.setData(value)
        val connection = value?.connection
        val isConnected = connection?.isConnected == true
        if (connection != null && isConnected) {
            commandExecutor = CommandExecutor(connection, this).apply { setDefaultIndent("") }
        }
        inputField.setEnabled(isConnected)
        clear()
    }

    private val enterListener =
        ShortcutEventListener {
            // An empty field is ignored; whitespace-only input still reaches executeCommand, which
            // returns after trimming.
            if (!inputField.isEmpty) {
                executeCommand()
            }
        }

    private val tabListener =
        ShortcutEventListener {
            displayHelp()
        }

    // Step back through the command history, remembering the unfinished input first
    private val upListener =
        ShortcutEventListener {
            if (historyIndex == 0) {
                currentInput = inputField.value
            }
            // The pre-increment makes the first Up ask for "!-1". A blank answer means there is
            // nothing older, so the count is undone. Example: with two entries, a third Up asks
            // "!-3", gets blank and drops back to 2.
            val command = commandExecutor?.getCommand("!-" + ++historyIndex)
            if (!command.isNullOrBlank()) {
                access(this) {
                    inputField.value = command
                }
            } else {
                historyIndex--
            }
        }

    // Step forward through the command history, restoring the unfinished input at the end
    private val downListener =
        ShortcutEventListener {
            // Example: at index 2, Down moves to 1 and shows "!-1"; the next Down reaches 0 and
            // restores currentInput instead of a history entry.
            if (historyIndex > 0) {
                historyIndex--
                if (historyIndex > 0) {
                    val command = commandExecutor?.getCommand("!-$historyIndex")
                    access(this) {
                        inputField.value = command
                    }
                } else {
                    access(this) {
                        inputField.value = currentInput
                    }
                }
            }
        }

    init {
        setId("terminal-panel")

        contents.addClassName("bc-terminal")
        contents.addClassName("bc-flex-vertical")
        addLayer(contents)

        outputField.setId("terminal-panel-output")
        outputField.addClassName("bc-flex-vertical")
        outputField.addClassName("bc-flex-fill")
        contents.add(outputField)

        helpIcon.style.set("cursor", "var(--lumo-clickable-cursor)")
        helpIcon.addClickListener {
            onHelpClick()
        }

        inputContainer.addClassNames("bc-flex-horizontal", "bc-align-center")
        contents.add(inputContainer)

        inputField.setId("terminal-panel-input")
        inputField.addClassName("bc-input")
        inputField.setWidthFull()
        inputField.valueChangeMode = ValueChangeMode.EAGER
        inputField.isClearButtonVisible = true
        inputField.placeholder = Intl.format("Type command, or tab for help")
        inputField.setSuffixComponent(helpIcon)
        inputContainer.add(inputField)

        label.setId("terminal-panel-help")
        label.add(helpIcon)
        inputContainer.add(label)

        inputTarget.addDropListener { handleDrop(it) }

        Shortcuts.addShortcutListener(this, enterListener, Key.ENTER).listenOn(inputField)
        Shortcuts.addShortcutListener(this, tabListener, Key.TAB).listenOn(inputField)
        // Propagation is blocked so the arrow keys act only as history navigation while the field
        // has focus.
        Shortcuts.addShortcutListener(this, upListener, Key.ARROW_UP).listenOn(inputField).setEventPropagationAllowed(false)
        Shortcuts.addShortcutListener(this, downListener, Key.ARROW_DOWN).listenOn(inputField).setEventPropagationAllowed(false)
    }

    fun clear() {
        access(this) {
            inputField.clear()
            outputField.clear()
            outputField.add(Div().apply { addClassName("bc-flex-fill") })
        }
    }

    override fun focus() {
        inputField.focus()
    }

    override fun supportsHtml() = true

    private fun executeCommand() {
        clearHelp()
        // Resets browsing so the next Up starts again from the newest command.
        historyIndex = 0
        val inputString = inputField.value.trim()
        if (inputString.isBlank()) return
        // "clear" is handled here and never sent to the executor; it is only recorded in history
        // so Up can recall it.
        if (inputString == "clear") {
            commandExecutor?.addCommand("clear")
            clear()
            return
        }
        // getCommand resolves the input, including "!-n" history references, to the command text.
        // A blank result is treated as an unknown command: the input is echoed and an error line
        // follows.
        val command = commandExecutor?.getCommand(inputString) ?: ""
        if (command.isNotBlank()) {
            // Only the echoed text goes through maskPassword; the executor receives the unmasked
            // command.
            outputCommand(commandExecutor?.maskPassword(command) ?: command)
            commandExecutor?.executeCommand(command)
        } else {
            outputCommand(commandExecutor?.maskPassword(inputField.value) ?: inputField.value)
            commandOutput(CommandOutput(CommandOutput.Level.ERROR, "Unknown command"))
        }
    }

    private fun outputCommand(command: String) {
        access(this) {
            outputField.addLine(command, "bc-command")
            Scroll.toEnd(outputField)
            inputField.clear()
        }
    }

    override fun commandOutput(output: CommandOutput) {
        access(this) {
            if (output.hasException()) {
                val message = output.exception?.message
                if (!message.isNullOrBlank()) outputField.addLine(message, "bc-exception")
            }
            // Splits on a line break, optional whitespace, then another line break, so each
            // blank-line-separated block becomes one output entry. Example: "a\nb\n\nc" yields
            // "a\nb" and "c".
            val lines = output.output.trimEnd().split("\\R\\s*\\R".toRegex())
            lines.forEach { line ->
                if (line.isNotBlank()) outputField.addLine(line, output.styles)
            }
            Scroll.toEnd(outputField)
        }
    }

    override fun timeZoneUpdated(timeZone: TimeZone?) {
        TODO("Not yet implemented")
    }

    private fun clearHelp() {
        helpField?.let {
            access(this) {
                outputField.remove(it)
                helpField = null
                Scroll.toEnd(outputField)
            }
        }
    }

    private fun displayHelp() {
        clearHelp()
        access(this) {
            // A trailing "?" is stripped and whitespace runs are collapsed, so "job   show?"
            // queries usages for "job show".
            var command = inputField.value.removeSuffix("?").trim()
            command = command.replace("""\s+""".toRegex(), " ")
            commandExecutor?.let { executor ->
                val usages = executor.getUsage().getUsages(command, false)
                if (usages.isNotEmpty()) {
                    if (usages.size == 1) {
                        val usage = usages[0]
                        // With one usage, input longer than the usage name keeps the typed
                        // arguments and gains a space. Otherwise the input is completed to the
                        // name. Example: "jo" with usage "job show" becomes "job show ".
                        inputField.value = if (usage.name.length < command.length) "$command " else "${usage.name} "
                    } else {
                        // Complete the input as far as all matching commands agree
                        var commonPrefix = usages[0].name
                        val usageNames = mutableSetOf<String>()
                        var match = false
                        for (usage in usages) {
                            if (command == usage.name || command.startsWith("${usage.name} ")) {
                                match = true
                            }
                            usageNames.add(usage.name)
                            val prefix = commonPrefix.commonPrefixWith(usage.name)
                            if (prefix.length < commonPrefix.length) {
                                commonPrefix = prefix
                            }
                        }
                        // Input that already equals or extends a usage name is left alone.
                        // Otherwise the field becomes the shared prefix. Example: "j" with "job
                        // show" and "job set" becomes "job s". When all usages share one name, it
                        // is replaced only if the input does not already start with that prefix.
                        if (!match && (usageNames.size > 1 || !command.startsWith(commonPrefix))) {
                            inputField.value = commonPrefix
                        }
                    }
                    val helpText = mutableListOf<String>()
                    for (usage in usages) {
                        helpText.add("${usage.name} ${usage.args}".trim())
                    }
                    val text = helpText.joinToString("\n")
                    // Each usage shows as its name and arguments on one line; clicking the block
                    // removes it from the output.
                    val div = outputField.addLine(text, "bc-help")
                    div.addClickListener {
                        outputField.remove(div)
                    }
                    helpField = div
                    Scroll.toEnd(outputField)
                }
            }
        }
    }

    private fun onHelpClick() {
        access(this) {
            // Focus returns to the field after clicking the icon, so typing can continue.
            displayHelp()
            inputField.focus()
        }
    }

    // A dropped name on empty input becomes a command that is run at once; otherwise it is appended
    private fun handleDrop(event: DropEvent<TextField>) {
        // Drops are ignored while the target is inactive, and a drop without a value returns
        // early.
        if (!DragDrop.isActive(inputTarget)) return
        val data = data
        val dropValue = DragDrop.getValue(event) ?: return
        val currentValue = inputField.value
        var newValue: String
        var execute = false
        if (currentValue.isBlank() && dropValue is Name && data != null) {
            var nameShort = dropValue.toString()
            val group = commandExecutor?.getCurrentGroup()
            // Names inside the executor's current group are shortened. Example: group "a/b" and
            // name "a/b/job1" give "job1".
            if (group != null && nameShort.startsWith("$group/")) {
                nameShort = nameShort.substring(group.toString().length + 1)
            }
            execute = true
            // The first matching kind wins, so a job that also has properties becomes "job show".
            // A name of no known kind is inserted as plain text and not run.
            when {
                data.isJob(dropValue) -> newValue = "job show $nameShort"
                data.isCalendar(dropValue) -> newValue = "calendar show $nameShort"
                data.hasProperty(dropValue) -> newValue = "property list $nameShort"
                data.hasACL(dropValue) -> newValue = "acl list $nameShort"
                data.isGroup(dropValue) -> newValue = "group set $nameShort"
                else -> {
                    newValue = dropValue.toString()
                    execute = false
                }
            }
        } else {
            // With text already present, or a value that is not a Name, the dropped value is
            // appended after a single space.
            newValue = currentValue.trimEnd() + " " + dropValue
        }
        access(this) {
            inputField.value = newValue
            inputField.focus()
            // The command runs only after the field holds it, because executeCommand reads the
            // field's value.
            if (execute) {
                executeCommand()
            }
        }
    }
}
