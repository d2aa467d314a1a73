package com.melrelix.server;

import com.melrelix.core.License;
import com.melrelix.core.Limit;
import com.melrelix.core.Period;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IAtomicLong;

/**
 * The limit of the server licence. Calendars and jobs are counted by each member from the cluster
 * data, while the daily executions are counted once for the whole cluster, in a window that ends
 * at local midnight.
 */
public class ServerLimit extends Limit {

	// The executions of the current window, and the time the window ends
	private static final String EXECUTIONS = "server.executions";
	private static final String EXECUTIONS_EPOCH = "server.executions.epoch";

	private static final long DAY = Period.Unit.DAY.getMilliseconds(1);

	private IAtomicLong executions;
	private IAtomicLong executionsEpoch;

	public ServerLimit(HazelcastInstance hazelcast, License license) {
		super(license);
		executions = hazelcast.getAtomicLong(EXECUTIONS);
		executionsEpoch = hazelcast.getAtomicLong(EXECUTIONS_EPOCH);
		// The first member opens the first window.
		executionsEpoch.compareAndSet(0L, getNextExecutionsEpoch());
	}

	/**
	 * Is the current daily window over, so that the executions counted belong to a past day. The
	 * next execution starts a new window.
	 */
	public boolean isExpired() {
		return System.currentTimeMillis() >= executionsEpoch.get();
	}

	@Override
	public long getExecutions() {
		return executions.get();
	}

	@Override
	public long setExecutions(long executions) {
		this.executions.set(executions);
		return executions;
	}

	@Override
	public long incrementExecutions() {
		return executions.incrementAndGet();
	}

	/**
	 * Counts one execution for the cluster. Only the member that ends a past window logs its total
	 * and starts the new one, so no execution of the new window is lost. Returns false once the
	 * count goes past the maximum.
	 */
	@Override
	public boolean execute(String userName) {
		long now = System.currentTimeMillis();
		long epoch = executionsEpoch.get();
		if (now >= epoch) {
			long next = epoch;
			while (next <= now)
				next += DAY;
			if (executionsEpoch.compareAndSet(epoch, next))
				logExecutions(userName, executions.getAndSet(0L), epoch - DAY);
		}

		long execs = incrementExecutions();
		if (execs == maxExecutions)
			logExecutions(userName, execs, executionsEpoch.get() - DAY);

		return execs <= maxExecutions;
	}
}
