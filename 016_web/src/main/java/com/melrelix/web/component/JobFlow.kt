package com.melrelix.web.component

private const val DESELECT_NODE = "deselectNode"
private const val SELECT_NODE = "selectNode"
private const val SELECT_EDGE = "selectEdge"
// Returns 1 if the element already exists, 0 when the code ran and 2 when it failed
private const val JAVASCRIPT_TEMPLATE = "if (document.getElementById(%1\$s)) { return 1; } try { %2\$s; return 0; } catch (e) { console.error(e); return 2; }"
