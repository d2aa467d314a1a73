package com.melrelix.web.component

import com.melrelix.core.schedule.Schedule

/**
 * Top-level, so one value is shared by every editor in the process. Starts as daily.
 */
private var lastType = Schedule.Type.DAILY
