package com.melrelix.web.component

import com.melrelix.core.Name
import com.melrelix.core.job.Condition
import com.melrelix.web.data.NameData
import com.vaadin.flow.component.ClientCallable
import com.vaadin.flow.component.dependency.JsModule
import com.vaadin.flow.component.dependency.NpmPackage
import com.vaadin.flow.component.html.Div
import elemental.json.Json
import elemental.json.JsonArray
import elemental.json.JsonObject

private const val DESELECT_NODE = "deselectNode"
private const val SELECT_NODE = "selectNode"
private const val SELECT_EDGE = "selectEdge"
// Returns 1 if the element already exists, 0 when the code ran and 2 when it failed
private const val JAVASCRIPT_TEMPLATE = "if (document.getElementById(%1\$s)) { return 1; } try { %2\$s; return 0; } catch (e) { console.error(e); return 2; }"

/**
 * The job flow of the selected data's group: its jobs as nodes and their conditions as edges, from
 * the job a condition names to the job that waits for it, drawn in the browser by vis-network
 * (job-flow.js, in META-INF/frontend of the resources). Selecting a node selects its job, selecting
 * an edge the job whose condition it is, and deselecting selects the group again.
 */
@NpmPackage(value = "vis-network", version = "9.1.9")
@JsModule("./job-flow.js")
class JobFlow : Div(), NameData.SelectListener, NameData.UpdateListener {
    private val graphId = "bc-job-flow-${++lastId}"
    private var group: Name? = null

    var data: NameData? = null
        set(value) {
            field = value
            value?.addSelectListener(this)
            value?.addUpdateListener(this, false)
            value?.let { nameSelected(it.selected) }
        }

    init {
        setSizeFull()
        addClassName("bc-job-flow")
    }

    override fun nameSelected(selected: NameData.Selected) {
        val data = data ?: return
        val name = selected.name ?: return
        val group = if (data.isGroup(name)) name else name.group ?: Name.ROOT
        if (group != this.group) {
            this.group = group
            draw(data, group)
        }
        element.executeJs("if (this.bcNetwork) { this.bcNetwork.unselectAll(); if (this.bcNetwork.body.nodes[$0]) this.bcNetwork.selectNodes([$0]); }", name.toString())
    }

    /**
     * A job added, changed or removed in the group shown draws the group again.
     */
    override fun nameUpdated(name: Name, type: NameData.UpdateType) {
        val data = data ?: return
        val group = group ?: return
        if (type != NameData.UpdateType.STATUS && (name.group ?: Name.ROOT) == group) draw(data, group)
    }

    private fun draw(data: NameData, group: Name) {
        val nodes = mutableMapOf<Name, JsonObject>()
        val edges = Json.createArray()
        fun node(name: Name) = nodes.getOrPut(name) {
            Json.createObject().apply {
                put("id", name.toString())
                // jobs of other groups show their whole name
                put("label", if ((name.group ?: Name.ROOT) == group) name.name else name.toString())
                put("title", name.toString())
                if (!data.isJob(name)) put("shapeProperties", Json.createObject().apply { put("borderDashes", true) })
            }
        }
        // an edge from the job a condition names to the job that waits for it
        fun edge(name: Name, condition: Condition) {
            node(condition.job)
            node(name)
            edges.set(edges.length(), Json.createObject().apply {
                put("id", "${condition.job}>$name")
                put("from", condition.job.toString())
                put("to", name.toString())
                put("label", condition.toString(true, false).substringAfter(" - ", ""))
                put("title", condition.toString(false, true))
            })
        }
        for (name in data.getChildren(group).filter { data.isJob(it) }) {
            node(name)
            data.jobs[name]?.conditions?.forEach { edge(name, it) }
            // the jobs of other groups that wait for this one
            for (listener in data.jobListeners[name].filter { (it.group ?: Name.ROOT) != group }) {
                data.jobs[listener]?.conditions?.filter { it.job == name }?.forEach { edge(listener, it) }
            }
        }
        val nodeArray: JsonArray = Json.createArray()
        nodes.values.forEach { nodeArray.set(nodeArray.length(), it) }
        val create = "const div = document.createElement('div'); div.id = '$graphId'; div.style.position = 'absolute'; div.style.inset = '0'; this.appendChild(div);" +
            " this.bcNetwork = bc_jobflow.create(div, $0, $1);" +
            " ['$SELECT_NODE', '$DESELECT_NODE', '$SELECT_EDGE'].forEach(e => this.bcNetwork.on(e, p => this.\$server[e](p.nodes[0] || null, p.edges[0] || null)))"
        element.executeJs(JAVASCRIPT_TEMPLATE.format("'$graphId'", create), nodeArray, edges).then(Int::class.java) {
            if (it == 1) element.executeJs("this.bcNetwork.setData({nodes: $0, edges: $1})", nodeArray, edges)
        }
    }

    @ClientCallable
    fun selectNode(node: String?, edge: String?) {
        node?.let { data?.select(Name.parse(it)) }
    }

    @ClientCallable
    fun deselectNode(node: String?, edge: String?) {
        group?.let { data?.select(it) }
    }

    /**
     * A node's edges are selected with it; only an edge selected by itself selects its job.
     */
    @ClientCallable
    fun selectEdge(node: String?, edge: String?) {
        if (node == null) edge?.substringAfter(">")?.let { data?.select(Name.parse(it)) }
    }

    /**
     * The graph is drawn again at its size once it shows.
     */
    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        if (visible) element.executeJs("if (this.bcNetwork) { this.bcNetwork.redraw(); this.bcNetwork.fit(); }")
    }

    companion object {
        private var lastId = 0
    }
}
