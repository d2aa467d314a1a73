@file:JvmName("ValidationHandlerKt")

package com.melrelix.web.validator

import com.vaadin.flow.dom.Element

/** Returns `element` `id` with `tag` appended, separated with `:` **/
internal fun Element.getName(): String {
    // A missing id still yields the colon, e.g. ":input". An id "name" gives "name:input".
    return (getAttribute("id") ?: "") + ":" + tag
}
