/*
 * Contract for components exposing an optional Name and creating one.
 */
package com.melrelix.web.util

import com.melrelix.core.Name

interface HasName {
    fun getName(): Name?
    fun createName(name: Name) {
        System.err.println("implement ${this::class.java.name}.createName($name)")
    }
}
