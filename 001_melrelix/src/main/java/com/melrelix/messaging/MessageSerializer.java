/*
 * Converts messages to and from byte arrays for Hazelcast, putting an integer type id in front of
 * the body so that read can pick the class. A static block fills four lookup maps when the class
 * loads. It does this by calling registerMessages on each listed class, which builds a throwaway
 * instance through its no-argument constructor to learn its tag and type, then recurses into
 * nested classes. write looks up the type, or registers the class on the spot, and prefixes the
 * type to the protobuf bytes; read takes the first four bytes, finds the class and lets a new
 * instance parse the rest. The maps are static and shared by every serializer instance.
 */
package com.melrelix.messaging;

import com.melrelix.core.License;
import com.melrelix.core.Limit;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.Result;
import com.melrelix.core.Role;
import com.melrelix.core.ServiceStatus;
import com.melrelix.core.Version;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.config.BooleanConfig;
import com.melrelix.core.config.Config;
import com.melrelix.core.config.ConfigProperty;
import com.melrelix.core.config.IntegerConfig;
import com.melrelix.core.config.PeriodConfig;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.CalendarUpdateJob;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.ContainerJob;
import com.melrelix.core.job.CustomJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobMode;
import com.melrelix.core.job.MailJob;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.SQLJob;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.core.job.URLJob;
import com.melrelix.core.schedule.MonthlySchedule;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.messaging.message.ACLCommand;
import com.melrelix.messaging.message.ACLList;
import com.melrelix.messaging.message.ACLQuery;
import com.melrelix.messaging.message.ACLUpdate;
import com.melrelix.messaging.message.AgentQuery;
import com.melrelix.messaging.message.Announcement;
import com.melrelix.messaging.message.AnnouncementCommand;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.CalendarJobsQuery;
import com.melrelix.messaging.message.CalendarQuery;
import com.melrelix.messaging.message.CalendarUpdate;
import com.melrelix.messaging.message.Change;
import com.melrelix.messaging.message.ChangeQuery;
import com.melrelix.messaging.message.ClusterQuery;
import com.melrelix.messaging.message.ConfigCommand;
import com.melrelix.messaging.message.ConfigQuery;
import com.melrelix.messaging.message.ConnectionAuthenticate;
import com.melrelix.messaging.message.ConnectionQuery;
import com.melrelix.messaging.message.ConnectionRegister;
import com.melrelix.messaging.message.ConnectionUpdate;
import com.melrelix.messaging.message.DateQuery;
import com.melrelix.messaging.message.Group;
import com.melrelix.messaging.message.GroupQuery;
import com.melrelix.messaging.message.HostACLCommand;
import com.melrelix.messaging.message.HostACLList;
import com.melrelix.messaging.message.HostACLQuery;
import com.melrelix.messaging.message.ICalendarCommand;
import com.melrelix.messaging.message.ICalendarQuery;
import com.melrelix.messaging.message.ICalendarUpdate;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.messaging.message.JobExecute;
import com.melrelix.messaging.message.JobHistoryClear;
import com.melrelix.messaging.message.JobHistoryQuery;
import com.melrelix.messaging.message.JobOutputQuery;
import com.melrelix.messaging.message.JobQuery;
import com.melrelix.messaging.message.JobStatusQuery;
import com.melrelix.messaging.message.JobUpdate;
import com.melrelix.messaging.message.LicenseCommand;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.LimitQuery;
import com.melrelix.messaging.message.LimitReset;
import com.melrelix.messaging.message.PersistCommand;
import com.melrelix.messaging.message.PersistUpdate;
import com.melrelix.messaging.message.PropertyCommand;
import com.melrelix.messaging.message.PropertyList;
import com.melrelix.messaging.message.PropertyQuery;
import com.melrelix.messaging.message.PropertyUpdate;
import com.melrelix.messaging.message.ProtectedCommand;
import com.melrelix.messaging.message.ProtectedList;
import com.melrelix.messaging.message.ProtectedQuery;
import com.melrelix.messaging.message.Queue;
import com.melrelix.messaging.message.QueueCommand;
import com.melrelix.messaging.message.QueueQuery;
import com.melrelix.messaging.message.RoleCommand;
import com.melrelix.messaging.message.RoleQuery;
import com.melrelix.messaging.message.RoleUpdate;
import com.melrelix.messaging.message.ServerQuery;
import com.melrelix.messaging.message.ServiceCommand;
import com.melrelix.messaging.message.ServiceQuery;
import com.melrelix.messaging.message.Topic;
import com.melrelix.messaging.message.TopicQuery;
import com.melrelix.messaging.message.UserCommand;
import com.melrelix.messaging.message.UserPassword;
import com.melrelix.messaging.message.UserQuery;
import com.melrelix.messaging.message.UserRefresh;
import com.melrelix.messaging.message.UserUpdate;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.message.calendar.ICalendar;
import com.hazelcast.nio.serialization.ByteArraySerializer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class MessageSerializer implements ByteArraySerializer<Message<?>> 
{
    static final Logger logger = LogUtils.getLogger(MessageSerializer.class);
    
    /**
     * Maps each class to the tag its instance returned from getMessageTag; only registerMessages
     * fills it.
     */
    @SuppressWarnings("rawtypes")
    private static Map<Class<?>, String> messageClassTag = new HashMap<Class<?>, String>();

    /**
     * Maps each class to its integer type id; write reads it to build the four-byte prefix, and
     * getMessageClasses returns its key set.
     */
    @SuppressWarnings("rawtypes")
    private static Map<Class<?>, Integer> messageClassType = new HashMap<Class<?>, Integer>();

    /**
     * Maps each tag to every class registered under it; unlike type ids, a tag may be shared by
     * several classes, so each entry holds a set.
     */
    @SuppressWarnings("rawtypes")
    private static Map<String, Set<Class<?>>> messageTagClasses = new HashMap<String, Set<Class<?>>>();

    /**
     * Maps each type id back to its class, the reverse of messageClassType; read uses it to choose
     * the class, and registerMessages uses it to reject a second class that claims an id already
     * taken.
     */
    @SuppressWarnings({ "rawtypes", "unused" })
    private static Map<Integer, Class<?>> messageTypeClass = new HashMap<Integer, Class<?>>();

    /**
     * Runs once at class load, so every class listed here, and every message class nested inside
     * them, can be read before any write has registered it. A class that fails to register only
     * logs an error and is then absent from the maps.
     */
    static
    {
        registerMessages(ACL.class);
        registerMessages(ACLList.class);
        registerMessages(ACLCommand.class);
        registerMessages(ACLQuery.class);
        registerMessages(ACLUpdate.class);
        registerMessages(AgentQuery.class);
        registerMessages(Announcement.class);
        registerMessages(AnnouncementCommand.class);
        registerMessages(Calendar.class);
        registerMessages(CalendarCommand.class);
        registerMessages(CalendarQuery.class);
        registerMessages(CalendarJobsQuery.class);
        registerMessages(CalendarUpdate.class);
        registerMessages(Change.class);
        registerMessages(com.melrelix.messaging.message.Connection.class);
        registerMessages(ConnectionQuery.class);
        registerMessages(ConnectionAuthenticate.class);
        registerMessages(ChangeQuery.class);
        registerMessages(Config.class);
        registerMessages(BooleanConfig.class);
        registerMessages(IntegerConfig.class);
        registerMessages(PeriodConfig.class);
        registerMessages(StringConfig.class);
        registerMessages(ConfigCommand.class);
        registerMessages(ConfigQuery.class);
        registerMessages(ConfigProperty.class);
        registerMessages(ConnectionRegister.class);
        registerMessages(ConnectionUpdate.class);
        registerMessages(DateQuery.class);
        registerMessages(HostACL.class);
        registerMessages(HostACLList.class);
        registerMessages(HostACLQuery.class);
        registerMessages(HostACLCommand.class);
        
        registerMessages(Protected.class);
        
        registerMessages(ICalendar.class);
        registerMessages(ICalendarData.class);
        registerMessages(ICalendarCommand.class);
        registerMessages(ICalendarQuery.class);
        registerMessages(ICalendarUpdate.class);
        registerMessages(Group.class);
        registerMessages(GroupQuery.class);
        registerMessages(Job.class);
        registerMessages(JobMode.class);
        registerMessages(License.class);
        registerMessages(LicenseQuery.class);
        registerMessages(LicenseCommand.class);
        registerMessages(Limit.class);
        registerMessages(LimitQuery.class);
        registerMessages(LimitReset.class);
        registerMessages(CalendarUpdateJob.class);
        registerMessages(ClusterQuery.class);
        registerMessages(CommandJob.class);
        registerMessages(ContainerJob.class);
        registerMessages(CustomJob.class);
        registerMessages(MailJob.class);
        registerMessages(TriggerJob.class);
        registerMessages(SQLJob.class);
        registerMessages(URLJob.class);
        registerMessages(JobCommand.class);
        registerMessages(JobControl.class);
        registerMessages(JobExecute.class);
        registerMessages(JobHistoryClear.class);
        registerMessages(JobHistoryQuery.class);
        registerMessages(JobOutputQuery.class);
        registerMessages(JobQuery.class);
        registerMessages(JobStatusQuery.class);
        registerMessages(Name.class);    
        registerMessages(MonthlySchedule.class);
        registerMessages(Output.class);
        registerMessages(PersistCommand.class);
        registerMessages(PersistUpdate.class);
        registerMessages(Property.class);
        registerMessages(PropertyList.class);
        registerMessages(PropertyCommand.class);
        registerMessages(PropertyQuery.class);
        registerMessages(PropertyUpdate.class);
        // Protected is already registered above; calling again repeats the same puts, because the
        // duplicate check only fires when the stored class differs.
        registerMessages(Protected.class);
        registerMessages(ProtectedCommand.class);
        registerMessages(ProtectedList.class);
        registerMessages(ProtectedQuery.class);
        registerMessages(Queue.class);
        registerMessages(QueueCommand.class);
        registerMessages(QueueQuery.class);
        registerMessages(com.melrelix.core.Result.class);
        registerMessages(Role.class);
        registerMessages(RoleCommand.class);
        registerMessages(RoleQuery.class);
        registerMessages(RoleUpdate.class);
        registerMessages(ServerQuery.class);
        registerMessages(ServiceQuery.class);
        registerMessages(ServiceCommand.class);
        registerMessages(ServiceStatus.class);
        registerMessages(Status.class);
        registerMessages(Topic.class);
        registerMessages(TopicQuery.class);
        registerMessages(JobUpdate.class);
        registerMessages(User.class);
        registerMessages(UserCommand.class);
        registerMessages(UserPassword.class);
        registerMessages(UserQuery.class);
        registerMessages(UserRefresh.class);
        registerMessages(UserUpdate.class);
        registerMessages(Version.class);
    }

    /**
     * Adds clazz to all four maps if it is a concrete Message, then recurses into every class it
     * declares, so calling it on an outer class also covers nested message types. It is
     * synchronized, and the lock is reentrant, which lets the recursive calls proceed. Failures
     * are logged rather than thrown, so the caller cannot tell from the call whether registration
     * happened.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static synchronized void registerMessages(Class<?> clazz)
    {
        // The if governs only the try block; the loop over declared classes below runs even for
        // interfaces, abstract classes and non-message classes, so messages nested inside them
        // still get registered.
        if (Message.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers()))
        try
        {
            // A no-argument constructor is required, and setAccessible lets a private one work;
            // the instance exists only to ask it for its tag and type.
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            Message<?> message = (Message<?>)constructor.newInstance();
            String tag = message.getMessageTag();
            int type = message.getMessageType();
            // Re-registering the same class passes. If a different class also returns, say, type
            // 12, this throws, the generic catch logs the text and none of the maps change, so the
            // first class keeps id 12.
            if (messageTypeClass.containsKey(type) && messageTypeClass.get(type) != clazz) throw new Exception(
                String.format("Duplicate message type %d maps to %s and %s", type, clazz, messageTypeClass.get(type)));
            Localise.logDebug(logger, "Registering %1$s (%2$s) as %3$d", clazz.getName(), tag, type);
            messageClassType.put(clazz, type);
            messageTypeClass.put(type, clazz);
            messageClassTag.put(clazz, tag);
            // Creates the tag's set on first use so that later classes with the same tag join it.
            Set<Class<?>> classes = messageTagClasses.get(tag);
            if (classes == null)
            {
                classes = new HashSet<Class<?>>();
                messageTagClasses.put(tag, classes);
            }
            classes.add(clazz);
        }
        catch (NoSuchMethodException e)
        {
            Localise.logError(logger, "Message type %s does not have a null constructor", clazz.getName());
        }
        catch (SecurityException e)
        {
            Localise.logError(logger, e, "Security exception getting constructor for %s", clazz.getName());
        }
        catch (InstantiationException | IllegalAccessException | InvocationTargetException e)
        {
            Localise.logError(logger, e, "Could not instantiate %s", clazz.getName());
        }
        catch (Exception e)
        {
            // Also receives the duplicate-type exception above, whose message already names both
            // classes, so only the message is logged.
            logger.error(e.getMessage());
        }
        for (Class<?> c : clazz.getDeclaredClasses())
        {
            registerMessages(c);
        }
    }

    /**
     * Returns null for an id that was never registered; read relies on that to reject unknown
     * input.
     */
    @SuppressWarnings("rawtypes")
    public static synchronized Class<?> getMessageClass(Integer type)
    {
        return messageTypeClass.get(type);
    }

    /**
     * Returns the map's key set view rather than a copy, and unlike the single-key getters it is
     * not synchronized.
     */
    @SuppressWarnings("rawtypes")
    public static Set<Class<?>> getMessageClasses()
    {
        return messageClassType.keySet();
    }

    /**
     * Returns null, not an empty set, for a tag with no registered class.
     */
    @SuppressWarnings("rawtypes")
    public static synchronized Set<Class<?>> getMessageClasses(String tag)
    {
        return messageTagClasses.get(tag);
    }

    /**
     * Gives the same kind of key set view of the tag map that getMessageClasses gives for classes.
     */
    @SuppressWarnings("rawtypes")
    public static Set<String> getMessageTags()
    {
        return messageTagClasses.keySet();
    }

    /**
     * Returns null for a class that was never registered or whose registration failed.
     */
    @SuppressWarnings("rawtypes")
    public static synchronized String getMessageTag(Class<?> clazz)
    {
        return messageClassTag.get(clazz);
    }

    /**
     * Returns null for an unregistered class; write uses that to trigger registration on the spot.
     */
    @SuppressWarnings("rawtypes")
    public static synchronized Integer getMessageType(Class<?> clazz)
    {
        return messageClassType.get(clazz);
    }

    /**
     * Makes an independent copy by a full write and read round trip; it returns null whenever read
     * would, for example when parsing fails.
     */
    public Message<?> duplicate(Message<?> object)
    {
        return read(write(object));
    }

    /**
     * The output is a four-byte big-endian type id followed by the protobuf bytes. For a message
     * of type 7 whose protobuf form is 10 bytes, the result is 14 bytes starting 00 00 00 07.
     */
    @SuppressWarnings("unchecked")
    public byte[] write(Message<?> object)
    {
        Class<Message<?>> clazz = (Class<Message<?>>)object.getClass();
        Integer type = getMessageType(clazz);
        if (type == null)
        {
            // A class outside the static list is registered on its first write, which also makes
            // it readable in this JVM from then on; another node can only read it once that node
            // has registered the class too.
            registerMessages(clazz);
            type = getMessageType(clazz);
        }
        // toProto returns a builder; build and then toByteArray give the body that read later
        // hands to fromProto.
        byte[] bytes = object.toProto().build().toByteArray();
        // The buffer is sized exactly, so array() returns the whole backing array with no spare
        // bytes.
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length + 4);
        buffer.putInt(type);
        buffer.put(bytes);
        return buffer.array();
    }


    /**
     * Reverses write. It logs and returns null when the id is unknown or the body cannot be turned
     * into a message, so callers must handle null.
     */
    public Message<?> read(byte[] buffer)
    {       
        // ByteBuffer defaults to big-endian, which matches putInt in write. A buffer shorter than
        // four bytes makes getInt throw BufferUnderflowException here, outside the try.
        int type = ByteBuffer.wrap(buffer).getInt();
        @SuppressWarnings("unchecked")
        Class<Message<?>> clazz = (Class<Message<?>>)getMessageClass(type);
        if (clazz == null)
        {
            Localise.logError(logger, "Unknown message type received: %d", type);
            return null;
        }
        try
        {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            // Copies the bytes from index four onward so that fromProto sees only the protobuf
            // body; the caller gets fromProto's return value, not the fresh instance.
            return ((Message<?>)constructor.newInstance()).fromProto(Arrays.copyOfRange(buffer, 4, buffer.length));
        }
        catch (InstantiationException | IllegalAccessException e)
        {
            Localise.logError(logger, e, "Could not instantiate %s", clazz.getName());
        }
        catch (Exception e)
        {
            Localise.logError(logger, e, "Parsing message %1$s %2$s", clazz.getName(), Arrays.toString(buffer));
        }
        return null;
    }

    /**
     * Hazelcast identifies this serializer by this id in the data it stores and sends. The id must
     * therefore be the same on every member and must not clash with other custom serializers
     * registered with the same instance.
     */
    @Override
    public int getTypeId()
    {
        return 1;
    }


    /**
     * There is nothing to release: the registry is static and outlives any serializer instance.
     */
    @Override
    public void destroy()
    {
    }
}
