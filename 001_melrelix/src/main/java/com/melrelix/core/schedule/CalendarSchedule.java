/*
 * Models a schedule tied to the start, end or both boundaries of calendar events, shifted by an
 * offset in a given direction. The three settings default to START, BEFORE and zero seconds. Both
 * serialisers write only the settings that differ from those defaults, and the readers restore the
 * defaults for anything absent. getScheduleBuilder hands the settings to CalendarScheduleBuilder,
 * which copies them onto a CalendarTrigger for Quartz.
 */
package com.melrelix.core.schedule;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Localise;
import com.melrelix.core.Period;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.ScheduleBuilder;

public class CalendarSchedule extends Schedule {
    public static final String JSON_BOUNDARY         = "boundary";
    public static final String JSON_OFFSET_DIRECTION = "direction";
    public static final String JSON_OFFSET           = "offset";

    /**
     * Sets which event boundary the offset is measured from; boundaryMap pairs each value with the
     * protobuf enum, getA going from the message value and getB from this value.
     */
    public static enum Boundary {
        START, END, BOTH;

        static EnumMap<Boundary, ProtoJob.CalendarSchedule.Boundary> boundaryMap =
                new EnumMap<>(Boundary.class, ProtoJob.CalendarSchedule.Boundary.class);

        public static Boundary fromProto(ProtoJob.CalendarSchedule.Boundary boundary) {
            return boundaryMap.getA(boundary);
        }
        public        ProtoJob.CalendarSchedule.Boundary   toProto() {
            return boundaryMap.getB(this);
        }
    }

    /**
     * Sets how the offset relates to the boundary, converted to and from the protobuf enum through
     * directionMap in the same way as Boundary.
     */
    public static enum Direction {
        BEFORE, AFTER, INSIDE, OUTSIDE;

        static EnumMap<Direction, ProtoJob.CalendarSchedule.Direction> directionMap =
                new EnumMap<>(Direction.class, ProtoJob.CalendarSchedule.Direction.class);

        public static Direction fromProto(ProtoJob.CalendarSchedule.Direction direction) {
            return directionMap.getA(direction);
        }
        public        ProtoJob.CalendarSchedule.Direction   toProto() {
            return directionMap.getB(this);
        }
    }

    private Boundary  boundary        = Boundary.START;
    private Direction offsetDirection = Direction.BEFORE;
    private Period    offset          = new Period(0, Period.Unit.SECOND);

    public CalendarSchedule() {
    }

    /**
     * Builds a START-action schedule with no job, a zero offset and the BEFORE direction.
     */
    public CalendarSchedule(Boundary boundary) {
        this(null, Job.Action.START, boundary, Direction.BEFORE, new Period(0, Period.Unit.SECOND));
    }

    public CalendarSchedule(Boundary boundary, Direction offsetDirection, Period offset) {
        this(null, Job.Action.START, boundary, offsetDirection, offset);
    }

    public CalendarSchedule(Job job, Job.Action action, Boundary boundary, Direction offsetDirection, Period offset) {
        super(job, action);
        this.boundary = boundary;
        this.offsetDirection = offsetDirection;
        this.offset = offset;
    }

    public Boundary  getBoundary() {
        return boundary;
    }

    public Direction getOffsetDirection() {
        return offsetDirection;
    }

    public Period    getOffset() {
        return offset;
    }

    @Override
    public Type      getType() {
        return Type.CALENDAR;
    }

    @Override
    public String    getDefinition(TimeZone timeZone) {
        // With a zero offset the direction plays no part, so only the boundary is described.
        if (offset.getValue() != 0)
        {
            if (boundary == Boundary.BOTH)
            {
                // For BOTH, INSIDE and OUTSIDE read as one phrase about the boundaries, while
                // BEFORE and AFTER apply to start and end separately; the whole text is
                // lowercased, enum names included.
                return ((offsetDirection == Direction.INSIDE) || (offsetDirection == Direction.OUTSIDE)
                        ? Localise.format("%1$s %2$s event boundaries", offset.toString(), offsetDirection)
                        : Localise.format("%1$s %2$s start and end of events", offset.toString(), offsetDirection)).toLowerCase();
            }
            // For example, END with AFTER yields the offset text followed by 'after end of
            // events'.
            return Localise.format("%1$s %2$s %3$s of events", offset.toString(), offsetDirection, boundary).toLowerCase();
        }

        // Gives 'at start', 'at end' or 'at start & end'; this branch uses String.format rather
        // than Localise.
        return String.format("at %s", boundary == Boundary.BOTH ? "start & end" : boundary.toString().toLowerCase());
    }

    @Override
    public ScheduleBuilder<?> getScheduleBuilder() {
        return CalendarScheduleBuilder.calendarSchedule(this);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        // Defaults are left out, so a schedule at START and BEFORE with a zero offset adds nothing
        // beyond the base fields; fromJSON restores these same defaults for absent keys.
        if (boundary != Boundary.START)
            json.put(JSON_BOUNDARY, boundary.toString());
        if (offsetDirection != Direction.BEFORE)
            json.put(JSON_OFFSET_DIRECTION, offsetDirection.toString());
        if (offset.getValue() != 0)
            json.put(JSON_OFFSET, offset.toString(true));

        return json;
    }

    @Override
    public CalendarSchedule fromJSON(JSONObject json) throws JSONException {
        super.fromJSON(json);

        if (json.has(JSON_BOUNDARY))
        {
            try
            {
                // The name is upper-cased before valueOf, so 'end' and 'End' both map to END; an
                // unknown name becomes a JSONException naming the key and value.
                boundary = Boundary.valueOf(json.getString(JSON_BOUNDARY).toUpperCase());
            }
            catch (IllegalArgumentException e)
            {
                throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_BOUNDARY, json.getString(JSON_BOUNDARY)));
            }
        }
        else boundary = Boundary.START;

        if (json.has(JSON_OFFSET_DIRECTION))
        {
            try
            {
                offsetDirection = Direction.valueOf(json.getString(JSON_OFFSET_DIRECTION).toUpperCase());
            }
            catch (IllegalArgumentException e)
            {
                throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_OFFSET_DIRECTION, json.getString(JSON_OFFSET_DIRECTION)));
            }
        }
        else offsetDirection = Direction.BEFORE;

        try
        {
            // A missing offset key is read as '0 seconds'; a Period parse error is rethrown as a
            // JSONException.
            offset = new Period(json.optString(JSON_OFFSET, "0 seconds"), Period.Unit.HOUR);
        }
        catch (IllegalArgumentException e)
        {
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_OFFSET, json.optString(JSON_OFFSET)));
        }

        return this;
    }

    @Override
    public ProtoJob.Schedule.Builder toProto() {
        ProtoJob.Schedule.Builder baseBuilder = super.toProto();
        ProtoJob.CalendarSchedule.Builder builder = ProtoJob.CalendarSchedule.newBuilder();
        // Fields at their defaults are not set on the message, matching toJSON.
        if (boundary != Boundary.START)
            builder.setBoundary(boundary.toProto());
        if (offsetDirection != Direction.BEFORE)
            builder.setOffsetDirection(offsetDirection.toProto());
        if (offset.getValue() != 0)
            builder.setOffset(offset.toProto());

        baseBuilder.setCalendarExt(builder);
        return baseBuilder;
    }

    @Override
    public CalendarSchedule fromProto(byte[] data) throws InvalidProtocolBufferException {
        // The bytes are parsed before any field changes, so malformed data throws
        // InvalidProtocolBufferException before anything is modified; the base class then reads
        // its own fields from the same bytes.
        ProtoJob.CalendarSchedule proto = ProtoJob.Schedule.parseFrom(data).getCalendarExt();
        super.fromProto(data);

        // An unset message field yields the protobuf enum's default value, which is then mapped
        // back through the enum maps.
        boundary = Boundary.fromProto(proto.getBoundary());
        offsetDirection = Direction.fromProto(proto.getOffsetDirection());
        // If the message has no offset, the offset is zero. A new Period object is filled in
        // rather than the existing one.
        offset = new Period(0, Period.Unit.SECOND);
        if (proto.hasOffset())
            offset.fromProto(proto.getOffset().toByteArray());

        return this;
    }
}
