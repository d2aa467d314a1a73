package com.melrelix.server;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.FileUtils;
import com.melrelix.core.License;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Role;
import com.melrelix.core.config.Config;
import com.melrelix.core.config.ConfigProperty;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.Job;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.MessageSerializer;
import com.melrelix.messaging.NamedMessage;
import com.melrelix.messaging.Persist.PersistException;
import com.melrelix.messaging.Persist.PersistUnknownCommitException;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.message.ACLList;
import com.melrelix.messaging.message.Change;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.HostACLList;
import com.melrelix.messaging.message.PersistCommand;
import com.melrelix.messaging.message.PersistUpdate;
import com.melrelix.messaging.message.PropertyList;
import com.melrelix.messaging.message.ProtectedList;
import com.melrelix.messaging.message.calendar.Calendar;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.core.ILock;
import com.hazelcast.core.Member;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.errors.AmbiguousObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.BundleWriter;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.TransportBundleStream;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

/**
 * The store of the server: every persisted object (jobs, calendars, ACL, property, protected and
 * host ACL lists, users, roles and config properties) kept as a history of commits in a git
 * repository in the data directory.
 *
 * An object is one file, "<persist name>/.<message tag>" (e.g. "a/b/.job" for job /a/b, ".acls"
 * for the ACLs of the root), holding MessageSerializer bytes (type id + proto). Each commit
 * message is a change header (Change.getChangeHeader) followed by one Change.getChangeEntry line
 * per object, so a Change built from a commit reads its user, host, client, reference and entries.
 *
 * Every member keeps its own copy: a change is sent as a PersistUpdate to all members under a
 * cluster lock, and each member writes the same commit, so commit ids are the same everywhere. A
 * change of group 0 is committed at once; one of another group is held until the PersistCommand
 * of its group commits the whole group once. The first member of a cluster loads the store into
 * the managers; a joining member takes the history of the first member.
 */
public class PersistManager {
	static final Logger logger = LogUtils.getLogger(PersistManager.class);

	/**
	 * The data directory of the server, which holds the store.
	 */
	@StringConfig.Annotation(description = "Location of the data directory of the server.", startup = true)
	public static final String CONFIG_DATA_DIR = "MELRELIX_DATA_DIR";

	static {
		Configs.addConfigs(PersistManager.class);
	}

	private static final String MASTER = Constants.R_HEADS + Constants.MASTER;
	private static final String CLUSTER = "refs/remotes/cluster/" + Constants.MASTER;
	private static final String REPOSITORY_DIR = "melrelix.git";
	private static final String LOCK_FILE = "melrelix.lock";
	// Name of the executor that carries updates and of the cluster lock that orders them.
	private static final String EXECUTOR = "PersistManager";
	private static final int SYNC_TRIES = 60;
	private static final Pattern commitIdPattern = Pattern.compile("[a-f0-9]+");
	// "clientUser/osUser:host using ..."; see Change.getChangeHeader.
	private static final Pattern headerPattern = Pattern.compile("^(.*?)/(.*?):(\\S*) using ");

	private static Map<String, PersistManager> managers = new ConcurrentHashMap<>();

	/**
	 * The manager of the instance; the first call starts it as getInstance(hazelcast, false) does,
	 * with a licence refusal given as an IllegalStateException.
	 */
	public static synchronized PersistManager getInstance(HazelcastInstance hazelcast) {
		PersistManager manager = managers.get(hazelcast.getName());
		if (manager == null) {
			try {
				manager = getInstance(hazelcast, false);
			} catch (LicenseManager.LicenseException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return manager;
	}

	/**
	 * The first call opens (or creates) the store in MELRELIX_DATA_DIR and, on the first member of
	 * the cluster, loads the config properties, the server licence and the stored objects; a
	 * joining member takes the history of the cluster instead.
	 *
	 * @param force start even though the data directory is locked by another (or a crashed)
	 *        server, or holds changes that the cluster does not have
	 * @throws IllegalStateException if the store refuses to start, with the reason as message
	 * @throws LicenseManager.LicenseException if no server licence can be loaded
	 */
	public static synchronized PersistManager getInstance(HazelcastInstance hazelcast, boolean force)
			throws LicenseManager.LicenseException {
		String name = hazelcast.getName();
		PersistManager manager = managers.get(name);
		if (manager == null) {
			manager = new PersistManager(hazelcast, force);
			// Registered before starting: the licence check of the start asks this manager.
			managers.put(name, manager);
			try {
				manager.start(force);
			} catch (LicenseManager.LicenseException | RuntimeException e) {
				managers.remove(name);
				manager.close();
				throw e;
			}
		}
		return manager;
	}

	private HazelcastInstance hazelcast;
	private MessageSerializer serializer = new MessageSerializer();
	private File dataDir;
	private File lockFile = null;
	private Repository repository;
	// Set once this member's copy is current; only then does it take updates.
	private volatile boolean ready = false;
	// Updates of change groups not yet committed.
	private Map<Integer, List<PersistUpdate>> groups = new HashMap<>();

	private PersistManager(HazelcastInstance hazelcast, boolean force) {
		this.hazelcast = hazelcast;
		dataDir = new File((String) Configs.get(CONFIG_DATA_DIR));

		lock(force);
		try {
			repository = new FileRepositoryBuilder().setGitDir(new File(dataDir, REPOSITORY_DIR)).setBare().build();
			if (!repository.getObjectDatabase().exists()) {
				Localise.logInfo(logger, "Creating store in %s", dataDir);
				repository.create(true);
				repository.updateRef(Constants.HEAD).link(MASTER);
			}
		} catch (IOException e) {
			close();
			throw new IllegalStateException(Localise.format("Could not open the store in %1$s - %2$s",
				dataDir, e.getMessage()), e);
		}
	}

	/**
	 * The lock file names the process that uses the data directory. It is deleted when the process
	 * exits, so one left behind belongs to a running server or to one that did not stop cleanly.
	 */
	private void lock(boolean force) {
		File file = new File(dataDir, LOCK_FILE);
		try {
			if (!file.createNewFile()) {
				String owner = FileUtils.read(file).trim();
				if (!force) {
					throw new IllegalStateException(Localise.format(
						"Data directory %1$s is in use by %2$s, either a running server or one that did not stop cleanly; use --force to start anyway",
						dataDir, owner));
				}
				Localise.logWarn(logger, "Forcing the use of data directory %1$s locked by %2$s", dataDir, owner);
			}
			FileUtils.write(file, String.format("%1$d@%2$s %3$s", Program.posix.getpid(), NetUtils.getHostName(), new Date()));
			file.deleteOnExit();
			lockFile = file;
		} catch (IOException e) {
			throw new IllegalStateException(Localise.format("Could not lock data directory %1$s - %2$s",
				dataDir, e.getMessage()), e);
		}
	}

	private void close() {
		if (repository != null) {
			repository.close();
		}
		if (lockFile != null) {
			lockFile.delete();
			lockFile = null;
		}
	}

	private void start(boolean force) throws LicenseManager.LicenseException {
		if (!hazelcast.getCluster().getMembers().iterator().next().localMember()) {
			join(force);
			return;
		}

		ready = true;

		Map<String, Map<Name, Message<?>>> stored;
		try {
			stored = load();
		} catch (IOException e) {
			throw new IllegalStateException(Localise.format("Could not read the store in %1$s - %2$s",
				dataDir, e.getMessage()), e);
		}

		// Config first (the licence and the managers read it), roles before the users that hold
		// them, users before the licence manager reads their licences, calendars before the jobs
		// that use them.
		for (String tag : Arrays.asList("config", "role", "user")) {
			messagesLoaded(stored.remove(tag));
		}

		try {
			LicenseManager.getInstance(hazelcast).loadServerLicense(new License());
		} catch (LicenseManager.LicenseException e) {
			Localise.logFatal(logger, e, "Could not load the server licence - %s", e.getMessage());
			throw e;
		}

		for (String tag : Arrays.asList("acls", "properties", "cal", "job")) {
			messagesLoaded(stored.remove(tag));
		}
		for (Map<Name, Message<?>> messages : stored.values()) {
			messagesLoaded(messages);
		}

		// The built-in host ACLs and protected names, stored when they are new.
		HostACLManager hostACLManager = HostACLManager.getInstance(hazelcast);
		if (hostACLManager.initDefaults()) {
			Connection connection = ConnectionManager.getConnection(hazelcast);
			int group = Change.createGroup();
			save(new HostACLList(hostACLManager.getACLs()), connection, group);
			for (Protected.Type type : Protected.Type.values()) {
				ProtectedList values = new ProtectedList(type, hostACLManager.getProtected(type));
				if (!values.isEmpty()) {
					save(values, connection, group);
				}
			}
			commit(new PersistCommand(group, null), connection);
		}

		Localise.logDebug(logger, "Loaded store %1$s at %2$s", dataDir, getLastCommitId());
	}

	/**
	 * The objects at the last commit, by tag and persist name.
	 */
	private Map<String, Map<Name, Message<?>>> load() throws IOException {
		Map<String, Map<Name, Message<?>>> stored = new LinkedHashMap<>();
		ObjectId head = repository.resolve(MASTER);
		if (head == null) {
			return stored;
		}
		try (RevWalk walk = new RevWalk(repository); TreeWalk tree = new TreeWalk(repository)) {
			tree.addTree(walk.parseCommit(head).getTree());
			tree.setRecursive(true);
			while (tree.next()) {
				String path = tree.getPathString();
				int i = path.lastIndexOf('/');
				String file = path.substring(i + 1);
				Message<?> message = file.startsWith(".") ? serializer.read(repository.open(tree.getObjectId(0)).getBytes()) : null;
				if (message == null) {
					Localise.logError(logger, "Unreadable store entry %s", path);
					continue;
				}
				stored.computeIfAbsent(file.substring(1), t -> new LinkedHashMap<>())
					.put(Name.parse("/" + path.substring(0, Math.max(i, 0))), message);
			}
		}
		return stored;
	}

	private void messagesLoaded(Map<Name, Message<?>> messages) {
		if (messages == null) {
			return;
		}
		for (Map.Entry<Name, Message<?>> entry : messages.entrySet()) {
			Name name = entry.getKey();
			Message<?> message = entry.getValue();
			try {
				if (message instanceof ConfigProperty) {
					// As a ConfigCommand sets it.
					ConfigProperty property = (ConfigProperty) message;
					Config config = Configs.getConfig(property.getName());
					if (config != null) {
						config.set(property.getValue(), config.getType());
					} else {
						config = new StringConfig(property.getName(), property.getValue());
					}
					Configs.setConfig(config);
				} else if (message instanceof Role || message instanceof User) {
					UserManager.getInstance(hazelcast).messageLoaded(name, message);
				} else if (message instanceof ACLList) {
					ACLManager.getInstance(hazelcast).messageLoaded(name, message);
				} else if (message instanceof PropertyList) {
					PropertyManager.getInstance(hazelcast).messageLoaded(name, message);
				} else if (message instanceof HostACLList) {
					for (HostACL acl : ((HostACLList) message).getValues()) {
						HostACLManager.getInstance(hazelcast).setACL(acl);
					}
				} else if (message instanceof ProtectedList) {
					for (Protected value : ((ProtectedList) message).getValues()) {
						HostACLManager.getInstance(hazelcast).setProtected(value);
					}
				} else if (message instanceof Calendar) {
					CalendarManager.getInstance(hazelcast).messageLoaded(name, message);
				} else if (message instanceof Job) {
					JobManager.getInstance(hazelcast).messageLoaded(name, message);
				} else {
					Localise.logWarn(logger, "Unsupported message type %1$s stored as %2$s",
						message.getClass().getName(), name);
				}
			} catch (Exception e) {
				Localise.logError(logger, e, "Could not load %1$s %2$s - %3$s", message.getMessageTag(), name, e.getMessage());
			}
		}
	}

	/**
	 * A joining member takes the history of the first member, under the cluster lock so that no
	 * update passes in between. Its own history must be part of the cluster's unless forced.
	 */
	private void join(boolean force) {
		ILock lock = hazelcast.getLock(EXECUTOR);
		lock.lock();
		try {
			byte[] bundle = null;
			for (int i = 0; bundle == null && i < SYNC_TRIES; i++) {
				Member first = hazelcast.getCluster().getMembers().iterator().next();
				bundle = hazelcast.getExecutorService(EXECUTOR).submitToMember(new Bundle(), first).get();
				if (bundle == null) {
					Thread.sleep(1000);
				}
			}
			if (bundle == null) {
				throw new IllegalStateException(Localise.format("The store of the cluster is not ready"));
			}

			ObjectId local = repository.resolve(MASTER);
			ObjectId cluster = null;
			if (bundle.length > 0) {
				try (Transport transport = new TransportBundleStream(repository, new URIish().setPath(EXECUTOR),
						new ByteArrayInputStream(bundle))) {
					transport.fetch(NullProgressMonitor.INSTANCE,
						Collections.singletonList(new RefSpec("+" + MASTER + ":" + CLUSTER)));
				}
				cluster = repository.resolve(CLUSTER);
			}

			boolean contained;
			try (RevWalk walk = new RevWalk(repository)) {
				contained = local == null
					|| (cluster != null && walk.isMergedInto(walk.parseCommit(local), walk.parseCommit(cluster)));
			}
			if (!contained) {
				if (!force) {
					throw new IllegalStateException(Localise.format(
						"Data directory %1$s holds changes that the cluster does not have; use --force to replace them with the cluster's",
						dataDir));
				}
				Localise.logWarn(logger, "Replacing the changes of data directory %s with the cluster's", dataDir);
			}

			RefUpdate update = repository.updateRef(MASTER);
			update.setForceUpdate(true);
			if (cluster != null) {
				update.setNewObjectId(cluster);
				checkRefUpdate(update.update());
				update = repository.updateRef(CLUSTER);
				update.setForceUpdate(true);
				update.delete();
			} else if (local != null) {
				checkRefUpdate(update.delete());
			}

			ready = true;
		} catch (IOException | java.util.concurrent.ExecutionException e) {
			throw new IllegalStateException(Localise.format("Could not take the store of the cluster - %s",
				e.getMessage()), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(Localise.format("Interrupted taking the store of the cluster"), e);
		} finally {
			lock.unlock();
		}
	}

	private static void checkRefUpdate(RefUpdate.Result result) throws IOException {
		switch (result) {
		case NEW:
		case FAST_FORWARD:
		case FORCED:
		case NO_CHANGE:
			break;
		default:
			throw new IOException(Localise.format("Could not update %1$s - %2$s", MASTER, result));
		}
	}

	/**
	 * The history of this member as a bundle, empty if it has none, or null if not ready.
	 */
	private synchronized byte[] getBundle() throws IOException {
		if (!ready) {
			return null;
		}
		Ref master = repository.exactRef(MASTER);
		if (master == null) {
			return new byte[0];
		}
		BundleWriter writer = new BundleWriter(repository);
		writer.include(MASTER, master.getObjectId());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.writeBundle(NullProgressMonitor.INSTANCE, out);
		return out.toByteArray();
	}

	//-------------------------------------------------------------------------
	// Changes

	/**
	 * Stores a job, calendar or list under its own name (see getPersistName).
	 *
	 * @throws IllegalStateException if it could not be stored
	 */
	public void save(Message<?> message, Connection connection, int changeGroup) {
		save(getPersistName(message), message, connection, changeGroup);
	}

	/**
	 * Removes a job, calendar or list stored under its own name.
	 *
	 * @throws IllegalStateException if it could not be removed
	 */
	public void remove(Message<?> message, Connection connection, int changeGroup) {
		remove(getPersistName(message), message, connection, changeGroup);
	}

	/**
	 * Stores a message under a name, e.g. a user, role or config property.
	 *
	 * @param connection the author of the change, null for this process
	 * @param changeGroup 0 to commit at once, otherwise the group it waits in until committed
	 * @throws IllegalStateException if it could not be stored
	 */
	public void save(Name name, Message<?> message, Connection connection, int changeGroup) {
		update(new PersistUpdate(changeGroup, System.currentTimeMillis(), null, PersistUpdate.Type.SAVE, name, message),
			connection, null);
	}

	/**
	 * Removes the message of the name with the tag of the message.
	 *
	 * @throws IllegalStateException if it could not be removed
	 */
	public void remove(Name name, Message<?> message, Connection connection, int changeGroup) {
		update(new PersistUpdate(changeGroup, System.currentTimeMillis(), null, PersistUpdate.Type.REMOVE, name, message),
			connection, null);
	}

	/**
	 * Commits the changes of the group of the command as one commit, with its reference.
	 *
	 * @throws IllegalStateException if they could not be committed
	 */
	public void commit(PersistCommand command, Connection connection) {
		if (command.getChangeGroup() == 0) {
			return;
		}
		PersistCommand message = new PersistCommand(command.getChangeGroup(), command.getReference());
		message.setClientId("");
		update(new PersistUpdate(command.getChangeGroup(), System.currentTimeMillis(), null, PersistUpdate.Type.COMMIT,
			BlissUtils.ACL_DIR_CHANGES, message), connection, command.getReference());
	}

	private static Name getPersistName(Message<?> message) {
		if (message instanceof PersistMessage) {
			return ((PersistMessage<?>) message).getPersistName();
		}
		if (message instanceof NamedMessage) {
			return ((NamedMessage<?>) message).getName();
		}
		throw new IllegalStateException(Localise.format("%s has no persist name", message.getClass().getName()));
	}

	/**
	 * Sends the update to every member, in the order of the cluster lock. The header is made here,
	 * so that every member writes the same commit.
	 */
	private void update(PersistUpdate update, Connection connection, String reference) {
		Update task;
		try {
			task = new Update(Change.getChangeHeader(connection, reference), serializer.write(update));
		} catch (RuntimeException e) {
			throw new IllegalStateException(Localise.format("Could not persist %1$s - %2$s", update.getName(), e.getMessage()), e);
		}

		String error = null;
		ILock lock = hazelcast.getLock(EXECUTOR);
		lock.lock();
		try {
			Map<Member, Future<String>> results = hazelcast.getExecutorService(EXECUTOR).submitToAllMembers(task);
			for (Map.Entry<Member, Future<String>> result : results.entrySet()) {
				String memberError;
				try {
					memberError = result.getValue().get();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					memberError = e.toString();
				} catch (java.util.concurrent.ExecutionException e) {
					memberError = e.getMessage();
				}
				if (memberError != null) {
					if (result.getKey().localMember()) {
						error = memberError;
					} else {
						Localise.logError(logger, "Member %1$s could not persist %2$s - %3$s",
							result.getKey().getAddress(), update.getName(), memberError);
					}
				}
			}
		} finally {
			lock.unlock();
		}

		if (error != null) {
			throw new IllegalStateException(Localise.format("Could not persist %1$s - %2$s", update.getName(), error));
		}
	}

	/**
	 * Applies an update to this member's copy: holds it in its group, or commits it (group 0), or
	 * commits the held updates of the group.
	 */
	private synchronized void apply(String header, PersistUpdate update) throws IOException {
		List<PersistUpdate> updates;
		if (update.getType() == PersistUpdate.Type.COMMIT) {
			updates = groups.remove(update.getChangeGroup());
			if (updates == null) {
				return;
			}
		} else if (update.getChangeGroup() != 0) {
			groups.computeIfAbsent(update.getChangeGroup(), g -> new ArrayList<>()).add(update);
			return;
		} else {
			updates = Collections.singletonList(update);
		}

		ObjectId parent = repository.resolve(MASTER);
		try (ObjectInserter inserter = repository.newObjectInserter();
				ObjectReader reader = inserter.newReader();
				RevWalk walk = new RevWalk(reader)) {
			DirCache index = DirCache.newInCore();
			DirCacheBuilder builder = index.builder();
			if (parent != null) {
				builder.addTree(new byte[0], DirCacheEntry.STAGE_0, reader, walk.parseCommit(parent).getTree());
			}
			builder.finish();

			// The last update of an object counts; entries keep the order of the first.
			Map<String, PersistUpdate> changes = new LinkedHashMap<>();
			for (PersistUpdate u : updates) {
				changes.put(getPath(u.getName(), u.getMessage().getMessageTag()), u);
			}

			DirCacheEditor editor = index.editor();
			List<String> entries = new ArrayList<>();
			for (Map.Entry<String, PersistUpdate> change : changes.entrySet()) {
				String path = change.getKey();
				PersistUpdate u = change.getValue();
				DirCacheEntry current = index.getEntry(path);
				Change.Action action;
				if (u.getType() == PersistUpdate.Type.SAVE) {
					ObjectId blob = inserter.insert(Constants.OBJ_BLOB, serializer.write(u.getMessage()));
					if (current != null && blob.equals(current.getObjectId())) {
						continue;
					}
					action = current == null ? Change.Action.CREATED : Change.Action.UPDATED;
					editor.add(new DirCacheEditor.PathEdit(path) {
						@Override
						public void apply(DirCacheEntry entry) {
							entry.setFileMode(FileMode.REGULAR_FILE);
							entry.setObjectId(blob);
						}
					});
				} else {
					if (current == null) {
						continue;
					}
					action = Change.Action.REMOVED;
					editor.add(new DirCacheEditor.DeletePath(path));
				}
				entries.add(Change.getChangeEntry(u.getName(), u.getMessage().getMessageTag(), action));
			}
			if (entries.isEmpty()) {
				return;
			}
			editor.finish();

			CommitBuilder commit = new CommitBuilder();
			commit.setTreeId(index.writeTree(inserter));
			if (parent != null) {
				commit.setParentId(parent);
			}
			PersonIdent ident = getIdent(header, update.getTime());
			commit.setAuthor(ident);
			commit.setCommitter(ident);
			commit.setMessage(header + "\n" + String.join("\n", entries));
			ObjectId id = inserter.insert(commit);
			inserter.flush();

			RefUpdate ref = repository.updateRef(MASTER);
			ref.setNewObjectId(id);
			ref.setExpectedOldObjectId(parent != null ? parent : ObjectId.zeroId());
			checkRefUpdate(ref.update(walk));
		}
	}

	/**
	 * The file of an object: "<name path>/.<tag>", ".<tag>" for the root.
	 */
	private static String getPath(Name name, String tag) {
		String path = name.getPath().substring(1);
		return (path.isEmpty() ? "" : path + "/") + "." + tag;
	}

	/**
	 * Author and committer: the user of the header, as osUser@host, at the time of the change (UTC,
	 * so that every member writes the same commit).
	 */
	private static PersonIdent getIdent(String header, long time) {
		Matcher m = headerPattern.matcher(header);
		if (m.find()) {
			return new PersonIdent(m.group(1), m.group(2) + "@" + m.group(3), time, 0);
		}
		return new PersonIdent(header, "", time, 0);
	}

	//-------------------------------------------------------------------------
	// History

	/**
	 * The message stored as name and tag at a change.
	 *
	 * @return the message, or null if there was none at that change
	 * @throws PersistUnknownCommitException if the change id names no change
	 */
	public Message<?> getMessage(Name name, String tag, String changeId)
			throws PersistUnknownCommitException, PersistException {
		try (RevWalk walk = new RevWalk(repository)) {
			RevCommit commit = walk.parseCommit(resolve(changeId));
			try (TreeWalk tree = TreeWalk.forPath(repository, getPath(name, tag), commit.getTree())) {
				if (tree == null) {
					return null;
				}
				Message<?> message = serializer.read(repository.open(tree.getObjectId(0)).getBytes());
				if (message == null) {
					throw new PersistException(Localise.format("Unreadable %1$s %2$s at %3$s", tag, name, changeId));
				}
				return message;
			}
		} catch (IOException e) {
			throw new PersistException(e.getMessage(), e);
		}
	}

	/**
	 * The changes of the object of the name and tag, newest first, including its removals.
	 */
	public List<Change> getHistory(Name name, String tag) throws PersistException {
		List<Change> changes = new ArrayList<>();
		try (RevWalk walk = new RevWalk(repository)) {
			ObjectId head = repository.resolve(MASTER);
			if (head == null) {
				return changes;
			}
			walk.setTreeFilter(AndTreeFilter.create(PathFilter.create(getPath(name, tag)), TreeFilter.ANY_DIFF));
			walk.markStart(walk.parseCommit(head));
			for (RevCommit commit : walk) {
				changes.add(getChange(name, commit));
			}
		} catch (IOException e) {
			throw new PersistException(e.getMessage(), e);
		}
		return changes;
	}

	/**
	 * The change of a commit id or revision such as "master~2".
	 *
	 * @throws PersistUnknownCommitException if the change id names no change
	 */
	public List<Change> getCommit(String changeId) throws PersistUnknownCommitException, PersistException {
		try (RevWalk walk = new RevWalk(repository)) {
			return Collections.singletonList(getChange(walk.parseCommit(resolve(changeId))));
		} catch (IOException e) {
			throw new PersistException(e.getMessage(), e);
		}
	}

	/**
	 * The changes from startTimestamp to endTimestamp (milliseconds, below 0 for no bound), newest
	 * first.
	 */
	public List<Change> getCommits(long startTimestamp, long endTimestamp) throws PersistException {
		List<Change> changes = new ArrayList<>();
		try (RevWalk walk = new RevWalk(repository)) {
			ObjectId head = repository.resolve(MASTER);
			if (head == null) {
				return changes;
			}
			walk.markStart(walk.parseCommit(head));
			for (RevCommit commit : walk) {
				long time = getTime(commit);
				if ((startTimestamp < 0 || time >= startTimestamp) && (endTimestamp < 0 || time <= endTimestamp)) {
					changes.add(getChange(commit));
				}
			}
		} catch (IOException e) {
			throw new PersistException(e.getMessage(), e);
		}
		return changes;
	}

	/**
	 * The id of the last commit, or "" while the store is empty.
	 */
	public String getLastCommitId() {
		try {
			ObjectId head = repository.resolve(MASTER);
			return head != null ? head.getName() : "";
		} catch (IOException e) {
			Localise.logError(logger, e, "Could not read the last change - %s", e.getMessage());
			return "";
		}
	}

	/**
	 * Whether the id (a hex commit id, possibly abbreviated) names a commit of this store.
	 */
	public boolean isCommitId(String id) {
		if (id == null || !commitIdPattern.matcher(id).matches()) {
			return false;
		}
		try {
			resolve(id);
			return true;
		} catch (PersistException e) {
			return false;
		}
	}

	private ObjectId resolve(String changeId) throws PersistException {
		ObjectId id;
		try {
			id = repository.resolve(changeId + "^{commit}");
		} catch (AmbiguousObjectException | IncorrectObjectTypeException | MissingObjectException | RevisionSyntaxException e) {
			id = null;
		} catch (IOException e) {
			throw new PersistException(e.getMessage(), e);
		}
		if (id == null) {
			throw new PersistUnknownCommitException(Localise.format("Unknown change %s", changeId));
		}
		return id;
	}

	/**
	 * A commit as a change of the whole store, named by its object if it changed only one.
	 */
	private Change getChange(RevCommit commit) {
		Change change = getChange(BlissUtils.ACL_DIR_CHANGES, commit);
		List<Change.Entry> entries = change.getEntries();
		return entries.size() == 1 ? getChange(entries.get(0).getName(), commit) : change;
	}

	private static Change getChange(Name name, RevCommit commit) {
		PersonIdent author = commit.getAuthorIdent();
		return new Change(name, commit.getName(), getTime(commit),
			author.getName() + " <" + author.getEmailAddress() + ">", commit.getFullMessage());
	}

	private static long getTime(RevCommit commit) {
		return commit.getAuthorIdent().getWhenAsInstant().toEpochMilli();
	}

	//-------------------------------------------------------------------------
	// Tasks

	/**
	 * Applies an update on a member; returns null, or the error.
	 */
	static class Update implements Callable<String>, HazelcastInstanceAware, DataSerializable {
		private transient HazelcastInstance hazelcast;
		private String header;
		private byte[] update;

		private Update() {
		}

		Update(String header, byte[] update) {
			this.header = header;
			this.update = update;
		}

		@Override
		public String call() {
			PersistManager manager = managers.get(hazelcast.getName());
			// A member not yet current takes this change with the history of the cluster.
			if (manager == null || !manager.ready) {
				return null;
			}
			try {
				manager.apply(header, (PersistUpdate) manager.serializer.read(update));
				return null;
			} catch (Exception e) {
				Localise.logError(logger, e, "Could not apply change - %s", e.getMessage());
				return e.getMessage() != null ? e.getMessage() : e.toString();
			}
		}

		@Override
		public void setHazelcastInstance(HazelcastInstance hazelcast) {
			this.hazelcast = hazelcast;
		}

		@Override
		public void writeData(ObjectDataOutput out) throws IOException {
			out.writeUTF(header);
			out.writeByteArray(update);
		}

		@Override
		public void readData(ObjectDataInput in) throws IOException {
			header = in.readUTF();
			update = in.readByteArray();
		}
	}

	/**
	 * The history of a member as a bundle (see getBundle).
	 */
	static class Bundle implements Callable<byte[]>, HazelcastInstanceAware, DataSerializable {
		private transient HazelcastInstance hazelcast;

		@Override
		public byte[] call() throws IOException {
			PersistManager manager = managers.get(hazelcast.getName());
			return manager != null ? manager.getBundle() : null;
		}

		@Override
		public void setHazelcastInstance(HazelcastInstance hazelcast) {
			this.hazelcast = hazelcast;
		}

		@Override
		public void writeData(ObjectDataOutput out) {
		}

		@Override
		public void readData(ObjectDataInput in) {
		}
	}
}
