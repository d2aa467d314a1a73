/*
 * Tracks which tree nodes are collapsed and computes each node's row position among visible nodes,
 * caching the results. Nodes are kept sorted by Name, and any change at a name drops cached
 * positions for that name and later ones.
 */
package com.melrelix.web.util

import com.melrelix.core.Name

import java.util.SortedMap

class TreeState {

    private val nodes: SortedMap<Name, Boolean> = sortedMapOf()
    private val indexCache: MutableMap<Name, Int> = mutableMapOf()

    fun add(
        name: Name,
        collapsed: Boolean,
        flush: Boolean = true,
    ): Boolean = synchronized(nodes) {
        // Existing names keep their flag; with flush false the caller must invalidate the cache
        // itself.
        if (!nodes.containsKey(name)) {
            nodes[name] = collapsed
            if (flush)
                flushCache(name)
            true
        } else false
    }

    fun removeChildren(name: Name) = synchronized(nodes) {
        if (name != Name.ROOT) {
            val iterator = nodes.entries.iterator()
            while (iterator.hasNext()) {
                val node = iterator.next()
                // The early break assumes contained names sort together right after name.
                if (name.contains(node.key)) {
                    iterator.remove()
                } else if (name < node.key) {
                    break
                }
            }
            flushCache(name)
        } else {
            nodes.clear()
            indexCache.clear()
        }
    }

    fun collapse(name: Name) {
        nodes[name] = true
        flushCache(name)
    }

    fun expand(name: Name) {
        nodes[name] = false
        flushCache(name)
    }

    fun getIndex(name: Name): Int {
        indexCache[name]?.let {
            return it
        }
        // A missing name and the first key in sort order both give -1.
        if (nodes.keys.indexOf(name) <= 0) {
            return -1
        }

        // Counts visible nodes from 1, skipping those under the latest collapsed node: with keys
        // R, A collapsed, B inside A, then C, C gets 3.
        var index = 0
        var collapsed: Name? = null
        nodes.entries.forEach {
            // skip nodes hidden below a collapsed ancestor
            if (collapsed?.contains(it.key) != true) {
                collapsed = null
                index += 1
                if (it.key == name) {
                    indexCache[name] = index
                    return index
                }
                if (it.value) {
                    collapsed = it.key
                }
            }
        }
        return -1
    }

    fun flushCache(name: Name) {
        val iterator = indexCache.entries.iterator()
        while (iterator.hasNext()) {
            val index = iterator.next()
            if (index.key >= name) {
                iterator.remove()
            }
        }
    }

}
