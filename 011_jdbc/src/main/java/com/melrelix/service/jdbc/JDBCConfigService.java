/*
 * Keeps string configuration in a database table and holds a copy of it in memory. init opens a
 * JDBCClient from the startup JDBC_ configs plus JDBC_TABLE_CONFIG, then creates the table when
 * metadata shows none. It next prepares five statements with the table name formatted into them
 * and loads every row into the properties map. Reads come only from the map, while setProperty
 * writes to the table first and updates the map only after the write succeeds. The order in init
 * matters: the statements need configTable, and loading the rows needs selectConfigs.
 */
package com.melrelix.service.jdbc;

import com.melrelix.core.ConfigService;
import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.ServiceException;
import com.melrelix.core.config.StringConfig;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * properties are persisted in a config table
 */
public class JDBCConfigService extends ConfigService {
    static Logger logger = LogUtils.getLogger(JDBCConfigService.class);

    public static final String SERVICE_NAME = "JDBC";

    static {
        // JDBCClient's configs are registered here too, so its startup JDBC_ names are known
        // before init validates them.
        Configs.addConfigs(JDBCClient.class);
        Configs.addConfigs(JDBCConfigService.class);
    }

    /**
     * The regex allows a letter or underscore followed by at most 62 letters, digits or
     * underscores. This matters because the name is formatted directly into the SQL text.
     */
    @StringConfig.Annotation(regex = "[a-zA-Z_][a-zA-Z0-9_]{0,62}", startup = true)
    public static final String JDBC_TABLE_CONFIG = "JDBC_TABLE_CONFIG";

    /**
     * validateTable checks that both of these columns exist when the service starts.
     */
    public static final String JDBC_COLUMN_NAME = "bc_name";
    public static final String JDBC_COLUMN_VALUE = "bc_value";


    /**
     * Base names of the SQL resources passed to getSQL, which prefers a product-specific variant
     * when one exists.
     */
    public static final String SQL_CREATE_TABLE_CONFIG = "createTableConfig";
    public static final String SQL_INSERT_CONFIG = "insertConfig";
    public static final String SQL_REPLACE_CONFIG = "replaceConfig";
    public static final String SQL_UPDATE_CONFIG = "updateConfig";
    public static final String SQL_SELECT_CONFIG = "selectConfig";
    public static final String SQL_SELECT_CONFIGS = "selectConfigs";

    private JDBCClient jdbcClient;

    private String configTable;
    private PreparedStatement insertConfig;
    private PreparedStatement replaceConfig;
    private PreparedStatement updateConfig;
    private PreparedStatement selectConfig;
    private PreparedStatement selectConfigs;

    private Map<String, String> properties = new HashMap<String, String>();
    /**
     * A value of zero means the rows have not been loaded yet; otherwise it holds the load time in
     * milliseconds.
     */
    private long propertiesUpdated = 0L;

    public JDBCConfigService() {
        super(SERVICE_NAME);
    }

    protected void init() throws ServiceException {
        jdbcClient = new JDBCClient(true, JDBC_TABLE_CONFIG);
        initConfigTable();
        initStatements();
        initProperties();
    }

    public String getServiceDescription() {
        return jdbcClient != null ? jdbcClient.getDescription() : "";
    }

    @Override
    public boolean disconnect() {
        if (!super.disconnect())
            return false;
        if (jdbcClient == null)
            return true;
        return jdbcClient.disconnect();
    }

    @Override
    public boolean isConnected() {
        return jdbcClient != null && jdbcClient.isConnected() && super.isConnected();
    }

    private void initConfigTable() {
        configTable = (String) Configs.get(JDBC_TABLE_CONFIG);
        // A table that has both columns is used as it is. A table that lacks either column makes
        // validateTable throw, and that exception ends init.
        if (jdbcClient.validateTable(configTable, JDBC_COLUMN_NAME, JDBC_COLUMN_VALUE))
            return;

        try (Statement statement = jdbcClient.createStatement()) {
            // execute returns true only when the create SQL yields a result set, and any rows in
            // it are logged as errors.
            if (statement.execute(jdbcClient.getSQL(SQL_CREATE_TABLE_CONFIG, configTable))) {
                ResultSet result = statement.getResultSet();
                while (result.next()) {
                    Localise.logError(logger, "Unexpected result set returned");
                }
            }
        } catch (SQLException e) {
            throw new JDBCException(e);
        }
    }

    private void initStatements() {
        try {

            insertConfig = jdbcClient.prepareStatement(SQL_INSERT_CONFIG, configTable);
            replaceConfig = jdbcClient.prepareStatement(SQL_REPLACE_CONFIG, configTable);
            updateConfig = jdbcClient.prepareStatement(SQL_UPDATE_CONFIG, configTable);
            selectConfig = jdbcClient.prepareStatement(SQL_SELECT_CONFIG, configTable);
            selectConfigs = jdbcClient.prepareStatement(SQL_SELECT_CONFIGS, configTable);
        } catch (SQLException e) {
            throw new JDBCException(e);
        }
    }

    private void initProperties() throws ServiceException {
        // Rows load only once; column 1 is taken as the name and column 2 as the value.
        if (propertiesUpdated == 0L) {
            properties.clear();
            try {
                ResultSet result = selectConfigs.executeQuery();
                while (result.next()) {
                    properties.put(result.getString(1), result.getString(2));
                }
            } catch (SQLException e) {
                throw new ServiceException(Localise.format("Could not get properties in %1$s - %2$s", configTable, e.getMessage()));
            }
            propertiesUpdated = System.currentTimeMillis();
        }
    }

    /**
     * Returns the live cache map rather than a copy.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Reads only the in-memory map and returns null for an unknown name.
     */
    public String getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Stores the value whether or not a row exists: it tries an insert first and, on failure,
     * tries replaceConfig. Returns null without writing when not connected.
     */
    public String setProperty(String name, String value) throws ServiceException {
        if (!isConnected())
            return null;

        if (value == null)
            throw new ServiceException(Localise.format("Value of %1$s cannot be null", name));

        try {
            insertConfig.setString(1, name);
            insertConfig.setString(2, value);
            insertConfig.executeUpdate();
        } catch (SQLException e) {
            SQLException e1 = e;
            // A duplicate is detected only when the driver's message contains "duplicate" in any
            // case. Any other error, or a failed replace, becomes a ServiceException.
            if (e1.getMessage().toLowerCase().contains("duplicate")) {
                try {
                    replaceConfig.setString(1, value);
                    replaceConfig.setString(2, name);
                    replaceConfig.executeUpdate();
                    e1 = null;
                } catch (SQLException e11) {
                    e1 = e11;
                }
            }
            if (e1 != null)
                throw new ServiceException(Localise.format("Could not set %1$s to %2$s - %3$s", name, value, e1.getMessage()));
        }
        properties.put(name, value);
        return value;
    }

    /**
     * Compare-and-set. A null currentValue expects no existing row and inserts one; otherwise the
     * update succeeds only when exactly one row with this name and currentValue changes.
     */
    public String setProperty(String name, String value, String currentValue) throws ServiceException {
        if (!isConnected())
            return null;

        if (value == null)
            throw new ServiceException(Localise.format("Value of %1$s cannot be null", name));

        boolean updated = false;
        try {
            if (currentValue == null) {
                insertConfig.setString(1, name);
                insertConfig.setString(2, value);
                insertConfig.executeUpdate();
                updated = true;
            } else {
                updateConfig.setString(1, value);
                updateConfig.setString(2, name);
                updateConfig.setString(3, currentValue);
                updated = updateConfig.executeUpdate() == 1;
            }

        } catch (SQLException e) {
            // A duplicate on insert is not an error: updated stays false, so the stored value is
            // read back below.
            if (!e.getMessage().toLowerCase(Locale.ROOT).contains("duplicate"))
                throw new ServiceException(Localise.format("Could not set %1$s to %2$s - %3$s", name, value, e.getMessage()));
        }
        if (updated)
            properties.put(name, value);
        else {
            try {
                selectConfig.setString(1, name);
                ResultSet result = selectConfig.executeQuery();
                // A missing row, such as an update of a name that was never inserted, raises a
                // ServiceException.
                if (!result.next())
                    throw new ServiceException(Localise.format("Could not get value of %1$s", name));
                properties.put(name, result.getString(1));
            } catch (SQLException e) {
                throw new ServiceException(Localise.format("Could not get value of %1$s - %2$s", name, e.getMessage()));
            }
        }
        return properties.get(name);
    }

}
