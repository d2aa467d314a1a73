/*
 * A Condition subclass whose comparison uses maxAge as a final tie-breaker after the base
 * comparison.
 */
package com.melrelix.web.component

import com.melrelix.core.Name
import com.melrelix.core.Period
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Status

internal class EventCondition : Condition {

    constructor() : super()

    constructor(type: Type, name: Name?, state: Status.State?, result: Status.Result?, maxAge: Period?)
            : super(type, name, state, result, maxAge)

    override fun compareTo(that: Condition?, ignoreType: Boolean): Int {
        if (that == null)
            // A non-null condition always sorts after null.
            return 1
        else {
            val result = super.compareTo(that, ignoreType)
            return if (result != 0)
                result
            else if (maxAge == null)
                if (that.maxAge == null)
                    0
                else
                    -1
            else if (that.maxAge == null)
                1
            else
                maxAge.compareTo(that.maxAge)
        }
    }
}
