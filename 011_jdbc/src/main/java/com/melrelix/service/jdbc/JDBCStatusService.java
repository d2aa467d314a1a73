/*
 * Stores job statuses in a relational table through a JDBC client, and reads, upserts and deletes
 * them. init must run first: it sets up the client, keeps the status table if it already has the
 * expected columns or creates it otherwise, and then prepares one statement per query, which later
 * calls reuse. Each use of a reused statement runs inside a lock on a statement object, so
 * concurrent callers take turns setting parameters and executing. Rows become Status objects by
 * building a JSON object from column positions and passing it to Status.fromJSON. The query, save
 * and delete methods return null, an empty list, zero or nothing when not connected.
 */
package com.melrelix.service.jdbc;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.ServiceException;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusService;
import com.melrelix.core.job.Trigger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class JDBCStatusService extends StatusService {

	static final Logger logger = LogUtils.getLogger(JDBCStatusService.class);
	
	public static final String SERVICE_NAME = "JDBC";
	
	
	/**
	 * Config key for the status table name. Its value must start with a letter or underscore,
	 * followed by up to 62 letters, digits or underscores, so it is at most 63 characters long.
	 */
	@StringConfig.Annotation(regex = "[a-zA-Z_][a-zA-Z0-9_]{0,62}")
	public static final String JDBC_TABLE_STATUS = "jdbc.table.status";

	
	/**
	 * Column names checked by initStatusTable. parseStatus reads by position in the order the
	 * select statements return, which is not this declaration order.
	 */
	public static final String JDBC_COLUMN_NAME = "bc_name";
	public static final String JDBC_COLUMN_STATE = "bc_state";
	public static final String JDBC_COLUMN_RESULT = "bc_result";
	public static final String JDBC_COLUMN_VALUE = "bc_value";
	public static final String JDBC_COLUMN_TIMESTAMP = "bc_timestamp";
	public static final String JDBC_COLUMN_START_TIMESTAMP = "bc_start_timestamp";
	public static final String JDBC_COLUMN_MESSAGE = "bc_message";
	public static final String JDBC_COLUMN_TRIGGER = "bc_trigger";
	public static final String JDBC_COLUMN_OUTPUT = "bc_output";
	
	
	/**
	 * Keys passed with the table name to jdbcClient.getSQL and prepareStatement to obtain each
	 * statement's SQL.
	 */
	public static final String SQL_CREATE_TABLE_STATUS = "createTableStatus";
	public static final String SQL_INSERT_STATUS = "insertStatus";
	public static final String SQL_UPDATE_STATUS = "updateStatus";
	public static final String SQL_SELECT_STATUSES = "selectStatuses";
	public static final String SQL_SELECT_STATUSES_NAME = "selectStatusesName";
	public static final String SQL_SELECT_STATUSES_NAMES = "selectStatusesNames";
	public static final String SQL_SELECT_STATUS_EXCLUDE_OUTPUT = "selectStatusExcludeOutput";
	public static final String SQL_SELECT_STATUS_INCLUDE_OUTPUT = "selectStatusIncludeOutput";
	public static final String SQL_DELETE_STATUSES = "deleteStatuses";
	public static final String SQL_DELETE_STATUSES_NAME = "deleteStatusesName";
	
	static {
		// Registers the config declarations of the client and of this class when the class loads,
		// before any instance runs init.
		Configs.addConfigs(JDBCClient.class);
		Configs.addConfigs(JDBCStatusService.class);
	}
	
	private JDBCClient jdbcClient;
	private String statusTable;
	
	/**
	 * Prepared once in initStatements and null before that. Apart from selectStatusExcludeOutput,
	 * each one is also the lock that guards its own use.
	 */
	private PreparedStatement insertStatus;
	private PreparedStatement updateStatus;
	private PreparedStatement selectStatuses;
	private PreparedStatement selectStatusesName;
	private PreparedStatement selectStatusesNames;
	private PreparedStatement selectStatusExcludeOutput;
	private PreparedStatement selectStatusIncludeOutput;
	private PreparedStatement deleteStatuses;
	private PreparedStatement deleteStatusesName;
	
	public JDBCStatusService() {
		super(SERVICE_NAME);
	}
	
	@Override
	public void init() throws ServiceException {
		boolean clientInit = false;
		// clientInit is true only when validateConfigs(false) returns as many entries as there are
		// config names, and validateConfigs(true, JDBC_TABLE_STATUS) returns none. The flag is
		// passed to the JDBCClient constructor.
		if (JDBCClient.validateConfigs(false).size() == JDBCClient.getConfigNames(false).size()) {
			clientInit = JDBCClient.validateConfigs(true, JDBC_TABLE_STATUS).isEmpty();
		}
		jdbcClient = new JDBCClient(clientInit, JDBC_TABLE_STATUS);
		// initStatusTable sets statusTable, which initStatements passes to every statement, so
		// this order is required.
		initStatusTable();
		initStatements();
	}

	@Override
	public String getServiceDescription() {
		// Returns an empty description until init has created the client.
		return jdbcClient != null ? jdbcClient.getDescription() : "";
	}

	// ==================================================
	// connection state

	@Override
	public boolean disconnect() {
		// The superclass must disconnect first. If it refuses, the client stays connected. A
		// missing client, because init never ran, counts as success.
		if (!super.disconnect()) {
			return false;
		}
		if (jdbcClient == null) {
			return true;
		}
		return jdbcClient.disconnect();
	}
	
	@Override
	public boolean isConnected() {
		// The null check lets this be called before init without failing.
		return jdbcClient != null && jdbcClient.isConnected() && super.isConnected();
	}

	// ==================================================
	// init
	
	private void initStatusTable() {
		statusTable = (String) Configs.get(JDBC_TABLE_STATUS);
		String[] columns = new String[] {JDBC_COLUMN_NAME, JDBC_COLUMN_STATE, JDBC_COLUMN_RESULT, JDBC_COLUMN_VALUE, JDBC_COLUMN_TIMESTAMP,  JDBC_COLUMN_START_TIMESTAMP, JDBC_COLUMN_MESSAGE, JDBC_COLUMN_TRIGGER, JDBC_COLUMN_OUTPUT};
		// true means the table already has the listed columns, so nothing is created.
		if (jdbcClient.validateTable(statusTable, columns)) {
			return;
		}
		try (Statement createTableStatus = jdbcClient.createStatement()) {
			// execute returns true only when the first result is a result set. A create statement
			// is not expected to return rows, so each row is logged as an error instead of failing
			// init.
			if (createTableStatus.execute(jdbcClient.getSQL(SQL_CREATE_TABLE_STATUS, statusTable))) {
				ResultSet result = createTableStatus.getResultSet();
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
			insertStatus = jdbcClient.prepareStatement(SQL_INSERT_STATUS, statusTable);
			updateStatus = jdbcClient.prepareStatement(SQL_UPDATE_STATUS, statusTable);
			selectStatuses = jdbcClient.prepareStatement(SQL_SELECT_STATUSES, statusTable);
			selectStatusesName = jdbcClient.prepareStatement(SQL_SELECT_STATUSES_NAME, statusTable);
			selectStatusesNames = jdbcClient.prepareStatement(SQL_SELECT_STATUSES_NAMES, statusTable);
			selectStatusExcludeOutput = jdbcClient.prepareStatement(SQL_SELECT_STATUS_EXCLUDE_OUTPUT, statusTable);
			selectStatusIncludeOutput = jdbcClient.prepareStatement(SQL_SELECT_STATUS_INCLUDE_OUTPUT, statusTable);
			deleteStatuses = jdbcClient.prepareStatement(SQL_DELETE_STATUSES, statusTable);
			deleteStatusesName = jdbcClient.prepareStatement(SQL_DELETE_STATUSES_NAME, statusTable);
		} catch (SQLException e) {
			throw new JDBCException(e);
		}
	}
	
	// ==================================================
	// statuses
	
	private Status parseStatus(ResultSet result, boolean includesOutput) {
		// Builds a JSON object using the keys that Status.fromJSON reads. Columns 1 to 8 are
		// fixed. A null message or trigger leaves its key out. Column 9 holds the full output text
		// or a boolean flag, so includesOutput must match the statement that produced the row.
		JSONObject json = new JSONObject();
		try {
			json.put("name", result.getString(1));
			json.put("timestamp", result.getLong(2));
			json.put("startTimestamp", result.getLong(3));
			json.put("state", result.getString(4));
			json.put("result", result.getString(5));
			json.put("value", result.getInt(6));
			String message = result.getString(7);
			if (message != null) {
				json.put("message", message);
			}
			String trigger = result.getString(8);
			if (trigger != null) {
				json.put("trigger", trigger);
			}
			if (includesOutput) {
				String output = result.getString(9);
				// With a null output column, hasOutput is not set at all.
				if (output != null) {
					json.put("hasOutput", true);
					json.put("output", new JSONObject(output));
				}
			} else {
				json.put("hasOutput", result.getBoolean(9));
			}
		} catch (SQLException e) {
			throw new JDBCException(e);
		}
		return new Status().fromJSON(json);
	}
	
	/**
	 * Looks up one status by exact name and timestamp and parses only the first row. Returns null
	 * when disconnected or when no row matches.
	 */
	@Override
	public Status getStatus(Name name, long timestamp, boolean includeOutput) {
		if (!isConnected()) {
			return null;
		}
		Status status = null;
		// both select statements share this lock
		synchronized (selectStatusIncludeOutput) {
			try {
				// Both select statements run under the same lock, so one monitor guards either
				// choice.
				PreparedStatement selectStatus = (includeOutput ? selectStatusIncludeOutput : selectStatusExcludeOutput);
				selectStatus.setString(1, name.toString());
				selectStatus.setLong(2, timestamp);
				ResultSet resultStatus = selectStatus.executeQuery();
				if (resultStatus.next()) {
					status = parseStatus(resultStatus, includeOutput);
				}
			} catch (Exception e) {
				throw new JDBCException(e);
			}
		}
		return status;
	}

	@Override
	public List<Status> getStatuses(Name name, long start, long end) {
		// A wildcard name asks for a whole group. Any other name is looked up by itself.
		if (name.isWildcard()) {
			return getStatusesNames(name, start, end);
		} else {
			return getStatusesName(name, start, end);
		}
	}
	
	private List<Status> getStatusesName(Name name, long start, long end) {
		if (!isConnected()) {
			return new ArrayList<>();
		}
		synchronized (selectStatusesName) {
			List<Status> statuses = new ArrayList<>();
			// Checked again inside the lock, because the connection may have closed while this
			// thread waited.
			if (!isConnected()) {
				return statuses;
			}
			try {
				selectStatusesName.setString(1, name.toString());
				selectStatusesName.setLong(2, start);
				// An end before start means open-ended. For example, start 1000 and end 0 use the
				// current time as the upper bound.
				selectStatusesName.setLong(3, end < start ? System.currentTimeMillis() : end);
				ResultSet resultName = selectStatusesName.executeQuery();
				while (resultName.next()) {
					statuses.add(parseStatus(resultName, false));
				}
			} catch (Exception e) {
				throw new JDBCException(e);
			}
			return statuses;
		} 
	}
	
	private List<Status> getStatusesNames(Name name, long start, long end) {
		synchronized (selectStatusesNames) {
			List<Status> statuses = new ArrayList<>();
			if (!isConnected()) {
				return statuses;
			}
			try {
				// Appends the SQL wildcard % so the query can match names beginning with the group
				// name.
				selectStatusesNames.setString(1, name.getGroupName() + "%");
				selectStatusesNames.setLong(2, start);
				selectStatusesNames.setLong(3, end < start ? System.currentTimeMillis() : end);
				ResultSet resultName = selectStatusesNames.executeQuery();
				if (name.isWildcardRecursive()) {
					while (resultName.next()) {
						statuses.add(parseStatus(resultName, false));
					}
				} else {
					// only direct members of the group
					String group = name.getGroupName();
					while (resultName.next()) {
						Status status = parseStatus(resultName, false);
						if (status.getName().getGroupName().equals(group)) {
							statuses.add(status);
						}
					}
				}
			} catch (Exception e) {
				throw new JDBCException(e);
			}
			return statuses;
		}
	}
	
	@Override
	public List<Status> getStatuses() {
		List<Status> statuses = new ArrayList<>();
		if (!isConnected()) {
			return statuses;
		}
		synchronized (selectStatuses) {
			try {
				ResultSet result = selectStatuses.executeQuery();
				while (result.next()) {
					statuses.add(parseStatus(result, false));
				}
			} catch (Exception e) {
				throw new JDBCException(e);
			}
		}
		return statuses;
	}
	
	@Override
	public void saveStatus(Status status) {
		if (!isConnected()) {
			return;
		}
		synchronized (insertStatus) {
			try {
				insertStatus.setString(1, status.getName().toString());
				insertStatus.setLong(2, status.getTimestamp());
				insertStatus.setLong(3, status.getStartTimestamp());
				insertStatus.setString(4, status.getState().toString());
				insertStatus.setString(5, status.getResult().toString());
				insertStatus.setInt(6, status.getExitValue());
				// A null message, trigger or output is stored as SQL null.
				insertStatus.setString(7, status.getMessage());
				Trigger trigger = status.getTrigger();
				insertStatus.setString(8, trigger != null ? trigger.toString() : null);
				Output output = status.getOutput();
				insertStatus.setString(9, output != null ? output.toJSON().toString() : null);
				insertStatus.executeUpdate();
			} catch (SQLException e) {
				// The insert error is logged only at debug level here; it propagates only through
				// the else branch below.
				logger.debug(e.getMessage());
				// insert failed; update instead if the status already exists
				Status stored = getStatus(status.getName(), status.getTimestamp(), false);
				if (stored != null) {
					synchronized (updateStatus) {
						try {
							// The update sets columns 1 to 7 and matches the row by name (8) and
							// timestamp (9), so the indexes differ from the insert.
							updateStatus.setString(8, status.getName().toString());
							updateStatus.setLong(9, status.getTimestamp());
							updateStatus.setLong(1, status.getStartTimestamp());
							updateStatus.setString(2, status.getState().toString());
							updateStatus.setString(3, status.getResult().toString());
							updateStatus.setInt(4, status.getExitValue());
							updateStatus.setString(5, status.getMessage());
							Trigger trigger = status.getTrigger();
							updateStatus.setString(6, trigger != null ? trigger.toString() : null);
							Output output = status.getOutput();
							updateStatus.setString(7, output != null ? output.toJSON().toString() : null);
							updateStatus.executeUpdate();
						} catch (SQLException e1) {
							throw new JDBCException(e1);
						}
					}
				} else {
					throw new JDBCException(e);
				}
			}
		}
	}
	
	/**
	 * Runs the delete with the timestamp as its only parameter and returns the number of rows
	 * deleted, or 0 when disconnected.
	 */
	@Override
	public int removeStatuses(long timestamp) {
		if (!isConnected()) {
			return 0;
		}
		synchronized (deleteStatuses) {
			int deleted = 0;
			try {
				deleteStatuses.setLong(1, timestamp);
				deleted = deleteStatuses.executeUpdate();
			} catch (SQLException e) {
				throw new JDBCException(e);
			}
			return deleted;
		}
	}
	
	public int removeStatuses(Name name, long timestamp) {
		if (!isConnected()) {
			return 0;
		}
		synchronized (deleteStatusesName) {
			int deleted = 0;
			try {
				deleteStatusesName.setString(1, name.toString());
				deleteStatusesName.setLong(2, timestamp);
				deleted = deleteStatusesName.executeUpdate();
			} catch (SQLException e) {
				throw new JDBCException(e);
			}
			return deleted;
		}
	}
	
}
