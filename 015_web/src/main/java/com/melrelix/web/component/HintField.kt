/*
 * Form item with a hint whose wrapper stays hidden until setText receives non-blank text, and
 * hides again whenever blank text is set.
 */
package com.melrelix.web.component

import com.vaadin.flow.component.html.Div

class HintField : Div {

    val wrapper: Div
    private val hint: HtmlText

    constructor() {
        this.addClassName("bc-form-item")

        wrapper = Div()
        wrapper.isVisible = false
        wrapper.addClassName("bc-hint")
        this.add(wrapper)

        hint = HtmlText()
        wrapper.add(hint)
    }

    override fun setText(text: String) {
        hint.setText(text)
        wrapper.isVisible = text.isNotBlank()
    }

}
