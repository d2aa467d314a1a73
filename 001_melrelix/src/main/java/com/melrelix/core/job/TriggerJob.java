/*
 * A job type whose run only waits for a configurable delay and then reports success, with START
 * and KILL as its only actions. execute records each START in a static map keyed by job name and
 * shared by every instance, so only one run per name can be pending at a time. The run removes its
 * own entry when done, and KILL cancels whatever task the map holds for the name. The delay is
 * read from template defaults, JSON or protobuf, and is written to JSON, protobuf and diffs.
 */
package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Diff;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.core.ThreadUtils;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TriggerJob extends Job {

	//------------------------------
	// Constants
	//------------------------------

	private static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.job.TriggerJob".hashCode();

	private static final List<Property.Type> propertyTypes = ArrayUtils
			.asList(new Property.Type[] { Property.Type.VARIABLE });

	public static final String JSON_DELAY = "delay";

	//------------------------------
	// Variables
	//------------------------------

	private static Map<Name, Future> activeTriggers = new ConcurrentHashMap<>();

	/**
	 * A zero delay makes the run report success straight away.
	 */
	private Period delay = new Period(0, Period.Unit.SECOND);

	//------------------------------
	// Public
	//------------------------------

	public TriggerJob() {
		init();
	}

	public TriggerJob(Job job) {
		super(job);
		// Properties copied from the source job are dropped, and the delay is copied only when the
		// source is also a TriggerJob.
		clearProperties();

		init();
		if (job instanceof TriggerJob) {
			delay = ((TriggerJob) job).delay.duplicate();
		}
	}

	public TriggerJob(Name name) {
		super(name);
		init();
	}

	public TriggerJob(Name name, PropertyDefaults defaults) {
		super(name, defaults);
		init();

		// A bad delay template is logged and the zero default stays.
		if (defaults != null) {
			String s = defaults.getTemplateValue(JSON_DELAY);
			try {
				if (!(StringUtils.isNullOrEmpty(s))) {
					delay = new Period(s);
				}
			} catch (Exception e) {
				Localise.logInfo(logger, "Invalid %1$s - %2$s - %3$s", JSON_DELAY, s, e.getMessage());
			}
		}
	}

	private void init() {
		addAction(Job.Action.START);
		addAction(Job.Action.KILL);
	}

	@Override
	public Job.Type getType() {
		return Job.Type.TRIGGER;
	}

	@Override
	public Property.Type getDefaultPropertyType() {
		return Property.Type.VARIABLE;
	}

	@Override
	public List<Property.Type> getPropertyTypes() {
		return propertyTypes;
	}

	@Override
	public boolean isEchoJob() {
		return false;
	}

	/**
	 * Returns the stored object, not a copy.
	 */
	public Period getDelay() {
		return delay;
	}

	public TriggerJob setDelay(Period delay) {
		this.delay = delay;
		return this;
	}

	@Override
	public void execute(Action action, long startTimestamp, Status trigger) {
		final Name name = getName();

		if (action == Action.START) {
			// There is one run per job name across all instances. A START while one is pending is
			// recorded as MISSED.
			// Started only once tracked, so a run that ends at once still removes its entry.
			final Future<?>[] self = new Future<?>[1];
			// The lambda reaches its own task through self, because the task does not exist yet
			// when the lambda is built. Status goes to RUNNING, then to SUCCESS with exit value 0
			// after the sleep, or at once for a zero or negative delay. An interrupt from KILL
			// skips the result, since the KILL branch sets KILLED. The two-argument remove clears
			// the entry only while it still maps to this task, so it cannot evict a later run
			// under the same name.
			FutureTask<?> task = new FutureTask<>(() -> {
				setStatus(new Status(name, Status.State.RUNNING));

				long sleep = delay.getMilliseconds();
				if (sleep > 0) {
					try {
						Thread.sleep(sleep);
						setStatus(new Status(name, Status.Result.SUCCESS).setExitValue(0));
					} catch (InterruptedException e) {
						Localise.logDebug(logger, "Job %s killed", name);
					}
				} else
					setStatus(new Status(name, Status.Result.SUCCESS).setExitValue(0));

				// clean up
				activeTriggers.remove(name, self[0]);
			}, null);

			// keep track of the running trigger
			self[0] = task;
			// putIfAbsent returns null only for the first START under a name. A second START while
			// the first is queued or sleeping gets the existing task back, is not submitted and is
			// reported as MISSED.
			if (activeTriggers.putIfAbsent(name, task) == null) {
				ThreadUtils.submit(task);
			} else {
				setStatus(new Status(name, Status.Result.MISSED));
				Localise.logWarn(logger, "Job %s is already running", name);
			}

		} else if (action == Action.KILL) {
			Future task = activeTriggers.get(name);
			if (task != null) {
				// cancel(true) interrupts the sleeping thread. A task cancelled before it starts
				// never runs its own clean-up, so the entry is removed here. cancel returns false
				// once the task has already finished.
				if (task.cancel(true)) {
					activeTriggers.remove(name, task);
					setStatus(new Status(name, Status.Result.KILLED));
				} else {
					Localise.logError(logger, "Could not interrupt %s", name);
				}
			} else {
				// No entry means nothing is pending under this name.
				setStatus(new Status(name, Status.State.STOPPED));
				Localise.logWarn(logger, "Job %s is not running", name);
			}

		} else
			Localise.logError(logger, "Unsupported action %s", action);
	}

	@Override
	public JSONObject diff(Job that, boolean showSecrets) {
		JSONObject diffs = super.diff(that, showSecrets);

		if (that instanceof TriggerJob) {
			// Delays are compared as upper-cased strings, so text differing only in letter case is
			// no difference; a null on either side is passed through.
			JSONArray diff = Diff.diff(delay != null ? delay.toString().toUpperCase() : null,
					((TriggerJob) that).delay != null ? ((TriggerJob) that).delay.toString().toUpperCase() : null);
			if (diff.length() > 0)
				diffs.put(JSON_DELAY, diff);
		}

		return diffs;
	}

	@Override
	public JSONObject toJSON(boolean showSecrets) {
		JSONObject json = super.toJSON(showSecrets);
		// A zero delay is left out, and fromJSON then keeps whatever delay the job already holds.
		if (delay.getValue() != 0)
			json.put(JSON_DELAY, delay.toString(true));
		return json;
	}

	public TriggerJob fromJSON(JSONObject json) {
		super.fromJSON(json);

		if (json.has(JSON_DELAY)) {
			try {
				// Unlike the template constructor, this passes Period.Unit.HOUR as well. An
				// IllegalArgumentException from Period becomes a JSONException naming the bad
				// value.
				delay = new Period(json.getString(JSON_DELAY), Period.Unit.HOUR);
			} catch (IllegalArgumentException e) {
				throw new JSONException(
						Localise.format("Invalid %1$s - %2$s", JSON_DELAY, json.getString(JSON_DELAY)));
			}
		}

		return this;
	}

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}

	@Override
	public ProtoJob.Job.Builder toProto(boolean summary) {
		ProtoJob.Job.Builder baseBuilder = super.toProto(summary);

		ProtoJob.TriggerJob.Builder builder = ProtoJob.TriggerJob.newBuilder();
		if (!summary) {
			// Summary messages carry no delay.
			builder.setDelay(delay.toProto());
		}

		baseBuilder.setTriggerExt(builder);
		return baseBuilder;
	}

	public TriggerJob fromProto(byte[] data) throws InvalidProtocolBufferException {
		// The same bytes are parsed here for the extension and again by the parent class.
		ProtoJob.TriggerJob proto = ProtoJob.Job.parseFrom(data).getTriggerExt();
		super.fromProto(data);
		// Unlike fromJSON, a missing delay resets the field to zero seconds.
		delay = proto.hasDelay() ? new Period().fromProto(proto.getDelay().toByteArray())
				: new Period(0, Period.Unit.SECOND);
		return this;
	}
}
