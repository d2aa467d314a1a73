package com.melrelix.core;

import com.melrelix.core.config.PeriodConfig;
import com.melrelix.core.config.StringConfig;

import java.util.Map;

/** Base class of all config services.
 *
 */
public abstract class ConfigService extends Service
{
    /**
     * Name of the config service to load; getService turns it into a class name.
     */
    @StringConfig.Annotation(startup = true)
    public static final String CONFIG_CONFIG_SERVICE = "MELRELIX_CONFIG_SERVICE";
    
    /**
     * Defaults to 2 minutes and is given no finer than whole minutes.
     */
    @PeriodConfig.Annotation(defaultValue = "2 minutes", minUnit = Period.Unit.MINUTE, startup = true)
    public static final String CONFIG_CONFIG_SERVICE_CONNECT_RETRY = "MELRELIX_CONFIG_SERVICE_CONNECT_RETRY";
    
    /** Instance of the singleton class. */
    private static ConfigService service = null;


    /**
     * Load and connect the configured config service, if not already loaded.
     *
     * @return  ConfigService instance.
     *
     * @throws  ServiceException    If the config service could not be loaded.
     */
    public static ConfigService getService()
        throws ServiceException
    {
        // Once service is set, later calls return it without loading again. If no class name can
        // be derived, null is returned.
        if (service == null)
        {
            String name = (String)Configs.get(CONFIG_CONFIG_SERVICE);
        
            String className = Service.getClassName(name, Type.CONFIG);
            
            if (! StringUtils.isNullOrEmpty(className))
            {
                @SuppressWarnings("unchecked")
                Class<ConfigService> clazz;
                
                try
                {
                    // The class name is tried with the name as configured, then capitalised, then
                    // upper-cased. ServiceException is thrown only when all three fail.
                    clazz = (Class<ConfigService>)Class.forName(className);
                }
                catch (ClassNotFoundException | NoClassDefFoundError e)
                {
                    try
                    {
                        clazz = (Class<ConfigService>)Class.forName(Service.getClassName(
                                           StringUtils.capitalise(name), Type.CONFIG));
                    }
                    catch (ClassNotFoundException | NoClassDefFoundError ex)
                    {
                        try
                        {
                            clazz = (Class<ConfigService>)Class.forName(Service.getClassName(
                                      name.toUpperCase(), Type.CONFIG));
                        }
                        catch (ClassNotFoundException | NoClassDefFoundError exc)
                        {
                            throw new ServiceException(Localise.format("Config service class does not exist - %s",
                                                                       className));
                        }
                    }
                }
                catch (ClassCastException e)
                {
                    throw new ServiceException(Localise.format("class does not implement ConfigService - %s",
                                                               className));
                }

                try
                {
                    // The service class's configs are registered after the instance is created and
                    // before connect() runs.
                    service = clazz.newInstance();
                    
                    Configs.addConfigs(clazz);
                    
                    service.connect();
                }
                catch (Exception e)
                {
                    service = null;
                    
                    // A ServiceException from connect() passes through unchanged. Any other
                    // failure is wrapped with the class name and cause.
                    if (e instanceof ServiceException)
                    {
                        throw (ServiceException)e;
                    }
                
                    throw new ServiceException(Localise.format("could not load config service %s - %s",
                                                               className, e.getMessage()), e);
                }
            }
        }
    
        return service;
    }

    /**
     * Constructor.
     *
     * @param   name                Service name.
     */
    protected ConfigService(final String name)
    {
        // Every subclass is registered as Type.CONFIG.
        super(Type.CONFIG, name, false);
    }

    /**
     * Return the service properties.
     *
     * @return  Service properties.
     *
     * @throws  ServiceException    If the service properties could not be obtained.
     */
    public abstract Map<String, String> getProperties()
        throws ServiceException;

    /**
     * Return a service property.
     *
     * @param   name                Service property key.
     *
     * @return  Service property value.
     *
     * @throws  ServiceException    If the service property could not be obtained.
     */
    public abstract String getProperty(final String name)
        throws ServiceException;

    /**
     * Set a service property.
     *
     * @param   key                 Service property key.
     * @param   value               Service property value.
     *
     * @return  Existing service property value, or null.
     *
     * @throws  ServiceException    If the service property could not be set.
     */
    public abstract String setProperty(final String key, final String value)
        throws ServiceException;

    /**
     * Set a service property.
     *
     * @param   key                 Service property key.
     * @param   value               Service property value.
     * @param   comment             Property comment.
     *
     * @return  Existing service property value, or null.
     *
     * @throws  ServiceException    If the service property could not be set.
     */
    public abstract String setProperty(final String key, final String value, final String comment)
        throws ServiceException;
}
