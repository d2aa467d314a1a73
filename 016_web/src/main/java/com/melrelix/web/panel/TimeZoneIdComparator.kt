/*
 * Orders TimeZone objects by their ID strings, case-sensitively, so "Europe/Paris" comes before
 * "UTC".
 */
package com.melrelix.web.panel

import java.util.TimeZone

class TimeZoneIdComparator : Comparator<TimeZone> {
  override fun compare(t1: TimeZone, t2: TimeZone) = t1.id.compareTo(t2.id)
}
