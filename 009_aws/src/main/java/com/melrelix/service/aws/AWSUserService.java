package com.melrelix.service.aws;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.spec.ScanSpec;
import com.melrelix.core.Configs;
import com.melrelix.core.Filter;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Role;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.user.User;
import com.melrelix.core.user.UserService;

import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;

/**
 * User service over two AWS DynamoDB tables, read only.
 *
 * Users table (aws.table.users), hash key "name": items with "name", optional "description",
 * "roles" (string set) and "password" and "salt" (number), where password is
 * {@link User#hashPassword(String, long)} of the clear password and the salt.
 *
 * Roles table (aws.table.roles), hash key "name": items with "name" and optional "description".
 *
 * Nothing is cached: every call reads the tables.
 */
public class AWSUserService extends UserService {
	static final Logger logger = LogUtils.getLogger(AWSUserService.class);

	public static final String SERVICE_NAME = "AWS";

	/** Users table name */
	@StringConfig.Annotation
	public static final String AWS_TABLE_USERS = "aws.table.users";

	/** Roles table name */
	@StringConfig.Annotation
	public static final String AWS_TABLE_ROLES = "aws.table.roles";

	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_DESCRIPTION = "description";
	public static final String ATTRIBUTE_ROLES = "roles";
	public static final String ATTRIBUTE_PASSWORD = "password";
	public static final String ATTRIBUTE_SALT = "salt";

	static {
		Configs.addConfigs(AWSUserService.class);
	}

	private AmazonDynamoDBClient dbClient;
	private Table usersTable;
	private Table rolesTable;

	public AWSUserService() {
		super(SERVICE_NAME);
	}

	/**
	 * The runtime aws.* configs are used unless they are incomplete and the startup AWS_* ones are
	 * complete. Both tables must exist.
	 */
	@Override
	protected void init() throws ServiceException {
		super.init();
		boolean startupConfig = !AWSClient.validateConfigs(false).isEmpty()
			&& AWSClient.validateConfigs(true, AWS_TABLE_USERS, AWS_TABLE_ROLES).isEmpty();
		AWSClient awsClient = new AWSClient(startupConfig, AWS_TABLE_USERS, AWS_TABLE_ROLES);

		dbClient = awsClient.getDBClient();
		DynamoDB db = new DynamoDB(dbClient);
		usersTable = db.getTable((String) Configs.get(AWS_TABLE_USERS));
		rolesTable = db.getTable((String) Configs.get(AWS_TABLE_ROLES));
		try {
			usersTable.describe();
			rolesTable.describe();
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public boolean disconnect() {
		if (!super.disconnect())
			return false;
		if (dbClient != null)
			dbClient.shutdown();
		return true;
	}

	/**
	 * Returns null for an unknown user, a user without a stored password or a wrong password.
	 */
	@Override
	public User authenticateUser(String name, String password) throws ServiceException {
		if (!isConnected())
			return null;
		Item item;
		try {
			item = usersTable.getItem(ATTRIBUTE_NAME, name);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		if (item == null || !item.isPresent(ATTRIBUTE_PASSWORD) || !item.isPresent(ATTRIBUTE_SALT))
			return null;
		if (!StringUtils.constantEquals(item.getString(ATTRIBUTE_PASSWORD), User.hashPassword(password, item.getLong(ATTRIBUTE_SALT))))
			return null;
		return createUser(item);
	}

	/**
	 * Nothing is cached, so refresh makes no difference.
	 */
	@Override
	public User getUser(String name, boolean refresh) {
		if (!isConnected())
			return null;
		try {
			Item item = usersTable.getItem(ATTRIBUTE_NAME, name);
			return item != null ? createUser(item) : null;
		} catch (Exception e) {
			logger.error("unexpected exception - getUser({})", name, e);
			return null;
		}
	}

	@Override
	public Set<User> getUsers(Filter filter) {
		Set<User> users = new TreeSet<User>();
		if (!isConnected())
			return users;
		try {
			for (Item item : usersTable.scan(new ScanSpec())) {
				if (filter == null || filter.matches(item.getString(ATTRIBUTE_NAME)))
					users.add(createUser(item));
			}
		} catch (Exception e) {
			logger.error("unexpected exception - getUsers()", e);
		}
		return users;
	}

	@Override
	public boolean isUser(String name) {
		return getUser(name) != null;
	}

	@Override
	public Role getRole(String name) {
		if (!isConnected())
			return null;
		try {
			Item item = rolesTable.getItem(ATTRIBUTE_NAME, name);
			return item != null ? createRole(item) : null;
		} catch (Exception e) {
			logger.error("unexpected exception - getRole({})", name, e);
			return null;
		}
	}

	@Override
	public Set<Role> getRoles(Filter filter) {
		Set<Role> roles = new TreeSet<Role>();
		if (!isConnected())
			return roles;
		try {
			for (Item item : rolesTable.scan(new ScanSpec())) {
				if (filter == null || filter.matches(item.getString(ATTRIBUTE_NAME)))
					roles.add(createRole(item));
			}
		} catch (Exception e) {
			logger.error("unexpected exception - getRoles()", e);
		}
		return roles;
	}

	@Override
	public boolean isRole(String name) {
		return getRole(name) != null;
	}

	private User createUser(Item item) {
		User user = new User(item.getString(ATTRIBUTE_NAME), item.getString(ATTRIBUTE_DESCRIPTION));
		Set<String> roles = item.getStringSet(ATTRIBUTE_ROLES);
		if (roles != null)
			user.addRoles(roles);
		return user;
	}

	private Role createRole(Item item) {
		return new Role(item.getString(ATTRIBUTE_NAME), item.getString(ATTRIBUTE_DESCRIPTION));
	}
}
