/*
 * Base for pluggable user back ends. A static factory picks the implementation class from
 * configuration, constructs it, hands it the Hazelcast instance and connects it; subclasses supply
 * user and role lookups and authentication. Six capability flags are read from configuration in
 * init. Each write or password operation here only throws ServiceException, so a back end that
 * supports one overrides that method, while configuration alone decides what the matching canX
 * method reports. The factory returns null when the configured value resolves to no class name.
 */
package com.melrelix.core.user;

import com.melrelix.core.Configs;
import com.melrelix.core.Filter;
import com.melrelix.core.Localise;
import com.melrelix.core.Role;
import com.melrelix.core.Service;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.BooleanConfig;
import com.melrelix.core.config.StringConfig;
import com.hazelcast.core.HazelcastInstance;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;

public abstract class UserService extends Service
{
    /**
     * The user service to load: a name (e.g. "Unix" for com.melrelix.service.unix.UnixUserService)
     * or a class name; empty for local users only.
     */
    @StringConfig.Annotation
    public static final String CONFIG_USER_SERVICE = "melrelix.user.service";

    /** Whether users can be created in the user service. */
    @BooleanConfig.Annotation
    public static final String CONFIG_USER_CREATE = "melrelix.user.service.user.create";

    /** Whether users can be updated in the user service. */
    @BooleanConfig.Annotation
    public static final String CONFIG_USER_UPDATE = "melrelix.user.service.user.update";

    /** Whether users can be deleted from the user service. */
    @BooleanConfig.Annotation
    public static final String CONFIG_USER_DELETE = "melrelix.user.service.user.delete";

    /** Whether users are validated by the user service. */
    @BooleanConfig.Annotation
    public static final String CONFIG_USER_VALIDATE = "melrelix.user.service.user.validate";

    /** Whether passwords can be changed in the user service. */
    @BooleanConfig.Annotation
    public static final String CONFIG_PASSWORD_CHANGE = "melrelix.user.service.password.change";

    /** Whether passwords can be reset in the user service. */
    @BooleanConfig.Annotation
    public static final String CONFIG_PASSWORD_RESET = "melrelix.user.service.password.reset";

    public static UserService getService()
        throws ServiceException
    {
        // Delegates with a null instance, which is still passed on to setHazelcast.
        return getService(null);
    }

    public static UserService getService(HazelcastInstance hazelcast)
        throws ServiceException
    {
        UserService service = null;

        String serviceName = (String)Configs.get("melrelix.user.service");
        // Resolution of the configured value is left to Service.getClassName. A null or empty
        // result skips loading entirely and returns null.
        String className = Service.getClassName(serviceName, Service.Type.USER);
        if (!StringUtils.isNullOrEmpty(className))
        {
            Class<UserService> clazz;
            try
            {
                // NoClassDefFoundError is caught too, so a class whose own dependencies cannot
                // load still gives a ServiceException instead of an Error.
                clazz = (Class<UserService>)Class.forName(className);
            }
            catch (ClassNotFoundException|NoClassDefFoundError e)
            {
                throw new ServiceException(Localise.format(
                        "User service class does not exist - %s", className));
            }
            catch (ClassCastException e)
            {
                throw new ServiceException(Localise.format(
                        "Class does not implement UserService - %s", className));
            }

            try
            {
                // A constructor taking a HazelcastInstance is preferred. Only on this path are the
                // class's own config entries registered through Configs.addConfigs.
                Constructor<UserService> constructor =
                    clazz.getConstructor(HazelcastInstance.class);
                service = constructor.newInstance(hazelcast);
                Configs.addConfigs(clazz);
            }
            catch (NoSuchMethodException e)
            {
                try
                {
                    // Fallback for classes that have only a public no-argument constructor. Any
                    // failure here is wrapped with its cause.
                    service = clazz.newInstance();
                }
                catch (Exception e1)
                {
                    throw new ServiceException(Localise.format(
                            "Could not load user service %s - %s", className, e1.getMessage()), e1);
                }
            }
            catch (InvocationTargetException e)
            {
                // Reports the message of the exception thrown inside the constructor rather than
                // the reflection wrapper's.
                throw new ServiceException(Localise.format(
                        "Could not load user service %s - %s", className, e.getCause().getMessage()));
            }
            catch (Exception e)
            {
                throw new ServiceException(Localise.format(
                        "Could not load user service %s - %s", className, e.getMessage()), e);
            }

            // Both construction paths meet here, so every loaded service gets the Hazelcast
            // instance, even a null one, and is connected before it is returned.
            service.setHazelcast(hazelcast);
            service.connect();
        }

        return service;
    }

    /**
     * All six flags stay false until init runs.
     */
    private boolean createUser;
    private boolean updateUser;
    private boolean deleteUser;
    private boolean validateUser;
    private boolean changePassword;
    private boolean resetPassword;

    protected UserService(String name)
    {
        super(Service.Type.USER, name, true);
    }

    @Override
    protected void init()
        throws ServiceException
    {
        // Each flag is taken from its matching CONFIG_ key and unboxed from Boolean.
        createUser = (Boolean)Configs.get("melrelix.user.service.user.create");
        updateUser = (Boolean)Configs.get("melrelix.user.service.user.update");
        deleteUser = (Boolean)Configs.get("melrelix.user.service.user.delete");
        validateUser = (Boolean)Configs.get("melrelix.user.service.user.validate");
        changePassword = (Boolean)Configs.get("melrelix.user.service.password.change");
        resetPassword = (Boolean)Configs.get("melrelix.user.service.password.reset");
    }

    public abstract User authenticateUser(String name, String password)
        throws ServiceException;

    public User getUser(String name)
    {
        // Passes refresh as false to the abstract lookup.
        return getUser(name, false);
    }

    public abstract User getUser(String name, boolean refresh);

    public abstract Set<User> getUsers(Filter filter);

    public abstract boolean isUser(String name);

    public abstract Role getRole(String name);

    public abstract Set<Role> getRoles(Filter filter);

    public abstract boolean isRole(String name);

    /**
     * No-op by default, for implementations that have nothing to reload.
     */
    public void refresh()
    {
    }

    public boolean canCreateUser()
    {
        // Reports the configured flag only. createUser below still throws unless a subclass
        // overrides it.
        return createUser;
    }

    public User createUser(User user, String password)
        throws ServiceException
    {
        throw new ServiceException("User create not supported");
    }

    public boolean canUpdateUser()
    {
        // Like canCreateUser, this reflects configuration rather than whether updateUser is
        // overridden.
        return updateUser;
    }

    public User updateUser(User user)
        throws ServiceException
    {
        throw new ServiceException("User update not supported");
    }

    public boolean canDeleteUser()
    {
        // Reflects configuration only; deleteUser throws here regardless.
        return deleteUser;
    }

    public boolean deleteUser(String name)
        throws ServiceException
    {
        throw new ServiceException("User delete not supported");
    }

    public boolean isValidateUser()
    {
        // Only reports the flag; nothing in this class acts on it.
        return validateUser;
    }

    public boolean canChangePassword()
    {
        // Configuration decides this value; changePassword throws unless overridden.
        return changePassword;
    }

    public void changePassword(String name, String oldPassword, String newPassword)
        throws ServiceException
    {
        throw new ServiceException("Password change not supported");
    }

    public boolean canResetPassword()
    {
        // Covers both resetPassword forms, which both throw unless a subclass overrides them.
        return resetPassword;
    }

    public void resetPassword(String name)
        throws ServiceException
    {
        throw new ServiceException("Password reset not supported");
    }

    /**
     * This form takes a token together with the new password. The one-argument form takes only the
     * name.
     */
    public void resetPassword(String name, String token, String newPassword)
        throws ServiceException
    {
        throw new ServiceException("Password reset not supported");
    }
}
