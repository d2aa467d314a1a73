/*
 * Gives each Vaadin field or editor a value under Karibu-Testing's mocked UI, runs a client
 * roundtrip so the component's queued work is done, and compares what it gives back with what it
 * was given. Every test needs setUp to install a mock UI first and tearDown to remove it
 * afterwards, because the components need a current UI. Values are compared by their toString, so
 * the tests check only that the text form survives the round trip.
 */
package com.melrelix.web

import com.github.mvysny.kaributesting.v10.MockVaadin
import com.github.mvysny.kaributesting.v10._clickItemWithCaption
import com.github.mvysny.kaributesting.v10._get
import com.melrelix.core.City
import com.melrelix.core.Day
import com.melrelix.core.Name
import com.melrelix.core.Period
import com.melrelix.core.Property
import com.melrelix.core.Time
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Status
import com.melrelix.core.schedule.CalendarSchedule
import com.melrelix.core.schedule.CronSchedule
import com.melrelix.core.schedule.DailySchedule
import com.melrelix.core.schedule.DateSchedule
import com.melrelix.core.schedule.MonthlySchedule
import com.melrelix.core.schedule.RepeatSchedule
import com.melrelix.core.schedule.Schedule
import com.melrelix.core.schedule.SolarSchedule
import com.melrelix.web.component.EventField
import com.melrelix.web.component.PropertyField
import com.melrelix.web.component.ScheduleEditor
import com.melrelix.web.component.ScheduleField
import com.melrelix.web.component.UserHostField
import com.melrelix.web.converter.NameConverter
import com.melrelix.web.data.PropertyBean
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.component.textfield.TextField
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.time.LocalDateTime

/**
 * The job panel's schedule and event editors: each schedule type and each kind of condition a job
 * shows comes back unchanged from its editor, as the job's update sends it.
 */
class EditorsTest {

    /**
     * Each test gets its own mock UI and session, so components built in one test never leak into
     * the next.
     */
    @BeforeEach
    fun setUp() = MockVaadin.setup()

    @AfterEach
    fun tearDown() = MockVaadin.tearDown()

    /**
     * Builds one schedule of every type and checks that each one passes through a fresh
     * ScheduleEditor unchanged.
     */
    @Test
    fun scheduleEditorEditsEveryScheduleType() {
        val at = LocalDateTime.of(2030, 1, 2, 3, 4, 5)
        val schedules = listOf<Schedule>(
            CalendarSchedule(CalendarSchedule.Boundary.BOTH, CalendarSchedule.Direction.INSIDE, Period(2, Period.Unit.HOUR)),
            CronSchedule("30 9 * * 1-5"),
            DailySchedule(Time(9, 0, 0), Day.WEEKDAY),
            DateSchedule(at),
            MonthlySchedule(Time(6, 30, 0), Day.FRIDAY, 2),
            RepeatSchedule(Period(15, Period.Unit.MINUTE), at),
            SolarSchedule(SolarSchedule.Zenith.CIVIL, SolarSchedule.Event.SUNSET, true, Period(10, Period.Unit.MINUTE),
                          City.getCity()),
        )
        // Checks coverage: the types in the list must equal all Schedule.Type values, so adding a
        // type fails here until a schedule of that type joins the list.
        assertEquals(Schedule.Type.values().toSet(), schedules.map { it.type }.toSet())
        for (schedule in schedules) {
            // A new editor for each schedule keeps the previous type's form state out of the next
            // check.
            val editor = ScheduleEditor().apply { value = schedule }
            MockVaadin.clientRoundtrip()
            assertEquals(schedule.toString(), editor.value?.toString())
        }
        // plain days replace the preset the editor shows
        val days = DailySchedule(Time(9, 0, 0), Day.MONDAY, Day.WEDNESDAY)
        // Starts from the Day.DAILY preset and then sets specific days on the same editor, so the
        // check shows the later days win over the preset's selection.
        val editor = ScheduleEditor().apply { value = DailySchedule(Time(9, 0, 0), Day.DAILY) }
        MockVaadin.clientRoundtrip()
        editor.value = days
        MockVaadin.clientRoundtrip()
        assertEquals(days.toString(), editor.value?.toString())
    }

    @Test
    fun eventFieldEditsEveryKindOfCondition() {
        val job = Name.parse("/group/job")
        // The cases cover ANY and ALL, a result and a state, a maxAge and none, and a wildcard job
        // name.
        val conditions = listOf(
            Condition(Condition.Type.ANY, job, null, Status.Result.SUCCESS, null),
            Condition(Condition.Type.ANY, job, null, Status.Result.ERROR, null),
            Condition(Condition.Type.ANY, job, Status.State.RUNNING, null, null),
            Condition(Condition.Type.ALL, job, null, Status.Result.KILLED, Period(2, Period.Unit.HOUR)),
            Condition(Condition.Type.ALL, Name.parse("/group/*"), Status.State.STOPPED, null, null),
        )
        for (condition in conditions) {
            val field = EventField(NameConverter()).apply { value = condition }
            // the user picks the type again, which rebuilds the condition from the fields
            field._get<MenuBar> { classes = "bc-first" }._clickItemWithCaption(condition.type.label)
            MockVaadin.clientRoundtrip()
            assertEquals(condition.toString(), field.value.toString())
            // maxAge is also asserted directly, so it must survive the rebuild on its own and not
            // only through the text form.
            assertEquals(condition.maxAge, field.value.maxAge)
        }
    }

    @Test
    fun fieldsTurnReadOnlyBeforeTheyHoldAValue() {
        // without a schedule, and before the field is attached to a UI
        ScheduleField().isReadOnly = true
        // Neither field holds a value nor is attached yet; setting read-only must not throw, and
        // the roundtrip below runs whatever they queued.
        UserHostField().isReadOnly = true
        MockVaadin.clientRoundtrip()
        // a field that may not show secrets masks one shown after a public property
        val property = PropertyField(false).apply { value = PropertyBean(Property("owner", "ops")) }
        // The order matters: the public value is shown first, then a secret one on the same field,
        // and the mask must replace the earlier text.
        property.value = PropertyBean(Property("token", "s3cret").setSecret(true))
        MockVaadin.clientRoundtrip()
        assertEquals(PropertyField.SECRET_MASK, property._get<TextField> { classes = "bc-value" }.value)
    }
}
