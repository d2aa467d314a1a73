/*
 * Opens one JDBC connection from configuration values and offers helpers that load SQL text from
 * resource files. The constructor first checks that the URL, user, password and any extra named
 * configs are non-empty. It then adds MELRELIX_CONFIG_DIR as a resource directory and builds a
 * Properties object from the configs under the jdbc. or JDBC_ prefix, which it hands to
 * DriverManager. The lowercased database product name from the connection metadata is stored, and
 * getSQL later uses it to choose a product-specific SQL resource. Every other method uses the held
 * connection directly until disconnect closes it.
 */
package com.melrelix.service.jdbc;

import com.melrelix.core.Configs;
import com.melrelix.core.IOUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.Config;
import com.melrelix.core.config.StringConfig;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class JDBCClient {
    static final Logger logger = LogUtils.getLogger(JDBCClient.class);

    public static final String JDBC_PREFIX = "jdbc.";
    public static final String JDBC_PREFIX_STARTUP = "JDBC_";
    public static final String JDBC_TABLE_PREFIX = JDBC_PREFIX + "table.";
    public static final String URL = "url";

    static {
        Configs.addConfigs(JDBCClient.class);
    }

    @StringConfig.Annotation
    public static final String JDBC_URL = JDBC_PREFIX + URL;

    @StringConfig.Annotation
    public static final String JDBC_USER = JDBC_PREFIX + "user";

    @StringConfig.Annotation(secret = true)
    public static final String JDBC_PASSWORD = JDBC_PREFIX + "password";

    @StringConfig.Annotation(startup = true)
    public static final String JDBC_URL_STARTUP = JDBC_PREFIX_STARTUP + "URL";

    @StringConfig.Annotation(startup = true)
    public static final String JDBC_USER_STARTUP = JDBC_PREFIX_STARTUP + "USER";

    @StringConfig.Annotation(startup = true, secret = true)
    public static final String JDBC_PASSWORD_STARTUP = JDBC_PREFIX_STARTUP + "PASSWORD";

    private String product = null;
    private String connectionURL;
    private Connection connection;

    /**
     * The startup flag chooses between the JDBC_URL/JDBC_USER/JDBC_PASSWORD names and the
     * jdbc.url/jdbc.user/jdbc.password names; configNames are extra names that must also be set. A
     * ServiceException listing every missing name is thrown before any connection is attempted.
     */
    public JDBCClient(boolean startup, String... configNames) throws ServiceException {

        List<String> missing = validateConfigs(startup, configNames);

        if (!missing.isEmpty()) {
            if (startup)
                throw new ServiceException(Localise.format("Startup variable/s undefined - %1$s", StringUtils.join(", ", " & ", missing)));
            else
                throw new ServiceException(Localise.format("Configuration variable/s undefined - %1$s", StringUtils.join(", ", " & ", missing)));
        }

        // The resource directory is added before init, so later getSQL calls can find SQL files in
        // it; a relative path is resolved against the working directory.
        String dirName = (String) Configs.get("MELRELIX_CONFIG_DIR");
        if (!StringUtils.isNullOrEmpty(dirName)) {
            File dir = new File(dirName);
            IOUtils.addResourceDirectory(dir.isAbsolute() ? dir : dir.getAbsoluteFile());
        }

        init(startup);
    }

    /**
     * Returns either JDBC_XXX_STARTUP or jdbc.xxx.
     */
    public static List<String> getConfigNames(boolean startup) {
        // A new mutable list is built on each call, which lets validateConfigs append the extra
        // names to it.
        List<String> names = new ArrayList<>();
        if (startup) {
            Collections.addAll(names, JDBC_URL_STARTUP, JDBC_USER_STARTUP, JDBC_PASSWORD_STARTUP);
        } else {
            Collections.addAll(names, JDBC_URL, JDBC_USER, JDBC_PASSWORD);
        }
        return names;
    }

    public static List<String> validateConfigs(boolean startup, String... configNames) {

        List<String> names = getConfigNames(startup);
        Collections.addAll(names, configNames);
        List<String> missing = new ArrayList<>();
        for (String name : names) {
            // A name counts as missing when its value is null or the empty string.
            if (StringUtils.isNullOrEmpty((String) Configs.get(name)))
                missing.add(name);
        }
        return missing;
    }

    private void init(boolean startup) throws ServiceException {
        Properties properties = new Properties();
        // Each config under the prefix becomes a driver property. For example, JDBC_USER becomes
        // jdbc.user and then user, and JDBC_URL becomes url, which init(Properties) reads back.
        // JDBC_TABLE_CONFIG becomes jdbc.table.config and is skipped, so table settings never
        // reach the driver.
        String prefix = startup ? JDBC_PREFIX_STARTUP : JDBC_PREFIX;
        for (Config<?> config : Configs.getConfigs(prefix, startup)) {
            String name = config.getName();
            String value = null;
            if (name.equals(JDBC_PASSWORD_STARTUP)) {
                try {
                    value = Configs.getPassword(name);
                } catch (IOException e) {
                    throw new ServiceException(Localise.format("Could not read password - %1$s", e.getMessage()));
                }
            } else {
                value = config.getValue().toString();
            }
            name = name.toLowerCase(Locale.ROOT).replace("_", ".");
            if (!name.startsWith(JDBC_TABLE_PREFIX)) {
                properties.setProperty(StringUtils.stripPrefix(name, JDBC_PREFIX), value);
            }
        }
        try {
            init(properties);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    private void init(Properties properties) throws JDBCException {

        // The url entry stays in properties as well, so the driver receives it along with user and
        // password.
        connectionURL = properties.getProperty(URL);

        try {
            connection = DriverManager.getConnection(connectionURL, properties);
        } catch (SQLException e) {
            throw new JDBCException(e);
        }

        try {
            // The product name is lowercased with the default locale and becomes the resource
            // suffix tried first in getSQL.
            product = connection.getMetaData().getDatabaseProductName().toLowerCase();
        } catch (SQLException e) {
            throw new JDBCException(e);
        }
    }

    /**
     * Joins whichever of the product name and the URL are non-empty, separated by a space.
     */
    public String getDescription() {
        List<String> list = new ArrayList<String>();
        if (!StringUtils.isNullOrEmpty(product))
            list.add(product);
        if (!StringUtils.isNullOrEmpty(connectionURL))
            list.add(connectionURL);
        return StringUtils.join(" ", list);
    }

    public String getConnectionURL() {
        return connectionURL;
    }

    public String getProduct() {
        return product;
    }

    /**
     * Returns true when there is no connection, when it is already closed, or when it closes
     * normally. Returns false only when close or isClosed throws, and that error is logged.
     */
    public boolean disconnect() {
        try {
            if (connection != null && !connection.isClosed())
                connection.close();
            return true;
        } catch (SQLException e) {
            Localise.logError(logger, "Unexpected exception closing connection - %1$s", e.getMessage());
            return false;
        }
    }

    public boolean isConnected() {
        boolean connected;
        try {
            // Reports false for a null or closed connection, and also when isClosed itself throws.
            connected = connection != null && !connection.isClosed();
        } catch (SQLException e) {
            Localise.logError(logger, "Unexpected exception - %1$s", e.getMessage());
            connected = false;
        }
        return connected;
    }

    /**
     * The caller owns the returned statement and is responsible for closing it.
     */
    public Statement createStatement() throws SQLException {
        return connection.createStatement();
    }

    /**
     * The args are formatted into the SQL text by getSQL before preparing, so they become part of
     * the statement text rather than bind parameters.
     */
    public PreparedStatement prepareStatement(String resourceName, String... args) throws SQLException {
        return connection.prepareStatement(getSQL(resourceName, args));
    }

    /**
     * Returns false when the metadata reports no columns, which is the case when the table does
     * not exist. Returns true when every listed column is present. Otherwise it throws, naming the
     * first missing column; the check is an exact, case-sensitive Set lookup.
     */
    public boolean validateTable(String tableName, String... columnNames) throws JDBCException {
        Set<String> columns = getColumnNames(tableName);
        if (columns.size() == 0)
            return false;
        for (String columnName : columnNames) {
            if (!columns.contains(columnName)) {
                throw new JDBCException(Localise.format("table %s is missing column %s", tableName, columnName));
            }
        }
        return true;
    }

    public Set<String> getColumnNames(String tableName) {
        Set<String> names = new HashSet<String>();

        DatabaseMetaData meta;
        try {
            meta = connection.getMetaData();
        } catch (SQLException e) {
            throw new JDBCException(e);
        }
        try {
            // A null catalog and schema match any, and "%" matches every column. tableName is
            // passed as a metadata pattern, so an underscore in it matches any single character.
            try (ResultSet result = meta.getColumns(null, null, tableName, "%")) {
                while (result.next())
                    names.add(result.getString("COLUMN_NAME"));
            }
        } catch (SQLException e) {
            throw new JDBCException(e);
        }
        return names;
    }

    /**
     * Looks for "<name>.<product>.sql" first and falls back to "<name>.sql". For example,
     * resourceName insertConfig with product abc tries insertConfig.abc.sql and then
     * insertConfig.sql. If neither can be read, a JDBCException is thrown.
     */
    public String getSQL(String resourceName, String... args) {
        String sqlTemplate;
        try {
            sqlTemplate = IOUtils.readResource(String.format("%s.%s.sql", resourceName, product));
        } catch (IOException e) {
            try {
                sqlTemplate = IOUtils.readResource(String.format("%s.sql", resourceName));
            } catch (IOException e1) {
                throw new JDBCException(Localise.format("could not find %s[.%s].sql", resourceName, product));
            }
        }

        String sql = Localise.format(sqlTemplate, (Object[]) args);
        // The guard keeps the args from being joined when debug logging is off.
        if (logger.isDebugEnabled()) {
            Localise.logDebug(logger, "getSQL: %1$s %2$s", resourceName, StringUtils.join(" ", args));
            Localise.logDebug(logger, "   sql: %1$s", sql);
        }
        return sql;
    }

}
