/*
 * A text area that, once oneRow is set to true, shrinks its inner textarea to a single row by
 * running script when it is first attached.
 */
package com.melrelix.web.component

class TextArea : com.vaadin.flow.component.textfield.TextArea() {
    var oneRow = false
        set(value) {
            field = value
            if (!value) return
            addAttachListener {
                if (it.isInitialAttach) {
                    it.ui.page.executeJs(
                        "for (const child of \$0.getElementsByTagName('textarea')) { child.setAttribute('rows', '1'); child.style['min-height'] = '1px';}",
                        it.source
                    )
                }
                // The listener removes itself after the first attach event it sees.
                it.unregisterListener()
            }
        }
}
