/*
 * Adds a recipient, subject and message body to an agent job. It registers the start and kill
 * actions and carries the three fields through copying, template expansion, diffing, JSON and
 * protobuf. The host name reported to the agent layer is read once per JVM from configuration.
 * Subclasses may override getSubject and getMessage to supply defaults, and expand reads through
 * those getters.
 */
package com.melrelix.core.job;

import com.melrelix.core.Configs;
import com.melrelix.core.Diff;
import com.melrelix.core.Name;
import com.melrelix.core.Program;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for jobs that send a message, with a subject and body, to a recipient.
 */
public abstract class MessageJob extends AgentJob {
	public static final String JSON_RECIPIENT = "recipient";
	public static final String JSON_SUBJECT = "subject";
	public static final String JSON_MESSAGE = "message";

	/**
	 * Read once when the class loads. The configuration key wins when set; otherwise
	 * Program.getOs() supplies the value.
	 */
	private static String hostName = Configs.get("MELRELIX_AGENT_HOST_NAME_URL", Program.getOs());

	protected String recipient = null;
	protected String subject = null; // subject
	protected String message = null; // message body

	public MessageJob() {
		super();
		init();
	}

	public MessageJob(Job job) {
		super(job);
		init();
		if (job instanceof MessageJob) {
			// Only the body is copied here; copying recipient and subject is left to subclasses.
			message = ((MessageJob) job).message;
		}
	}

	public MessageJob(Name name) {
		this( name, null);
	}

	public MessageJob(Name name, String recipient, String subject, String message) {
		super( name);
		init();
		this.recipient = recipient;
		this.subject = subject;
		this.message = message;
	}

	public MessageJob(Name name, PropertyDefaults defaults) {
		super(name, defaults);
		init();
		// With null defaults all three fields keep their null initial values.
		if (defaults != null) {
			recipient = defaults.getTemplateValue(JSON_RECIPIENT);
			subject = defaults.getTemplateValue(JSON_SUBJECT, false);
			message = defaults.getTemplateValue(JSON_MESSAGE, false);
		}
	}

	private void init() {
		// Each constructor either calls this or delegates to one that does, so every message job
		// gets both actions.
		addAction(Action.START);
		addAction(Action.KILL);
	}

	// ----------------------------------------------------
	// AgentJob
	// ----------------------------------------------------

	@Override
	public String getHostName() {
		return hostName;
	}

	// ----------------------------------------------------
	// MessageJob
	// ----------------------------------------------------

	public String getRecipient() {
		return recipient;
	}

	public MessageJob setRecipient(String recipient) {
		this.recipient = recipient;
		return this;
	}

	public String getSubject() {
		return subject;
	}

	public MessageJob setSubject(String subject) {
		this.subject = subject;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public MessageJob setMessage(String message) {
		this.message = message;
		return this;
	}

	@Override
	protected Job expand(VariableFormatter formatter) {
		// Reading through the getters lets a subclass's default subject or body be expanded and
		// then stored in the fields, replacing the empty original.
		super.expand(formatter);
		subject = formatter.expand(getSubject());
		message = formatter.expand(getMessage());
		return this;
	}

	@Override
	public JSONObject diff(Job that, boolean showSecrets) {
		JSONObject diffs = super.diff(that, showSecrets);
		if (that instanceof MessageJob) {
			MessageJob mThat = (MessageJob) that;

			// A field is added under its JSON key only when Diff reports a change. A job that is
			// not a MessageJob contributes only the base diffs.
			JSONArray diff = Diff.diff(this.recipient, mThat.recipient);
			if (diff.length() > 0) {
				diffs.put(JSON_RECIPIENT, diff);
			}
			diff = Diff.diff(this.subject, mThat.subject);
			if (diff.length() > 0) {
				diffs.put(JSON_SUBJECT, diff);
			}
			diff = Diff.diff(this.message, ((MessageJob) that).message);
			if (diff.length() > 0) {
				diffs.put(JSON_MESSAGE, diff);
			}
		}
		return diffs;
	}

	@Override
	public JSONObject toJSON(boolean showSecrets) {
		JSONObject json = super.toJSON(showSecrets);
		// Null or empty fields are left out of the JSON entirely.
		if (!StringUtils.isNullOrEmpty(recipient)) {
			json.put(JSON_RECIPIENT, recipient);
		}
		if (!StringUtils.isNullOrEmpty(subject)) {
			json.put(JSON_SUBJECT, subject);
		}
		if (!StringUtils.isNullOrEmpty(message)) {
			json.put(JSON_MESSAGE, message);
		}
		return json;
	}

	@Override
	public MessageJob fromJSON(JSONObject json) {
		super.fromJSON(json);
		// org.json's optString returns an empty string for a missing key, so absent fields come
		// back as "" rather than null.
		recipient = json.optString(JSON_RECIPIENT);
		subject = json.optString(JSON_SUBJECT);
		message = json.optString(JSON_MESSAGE);
		return this;
	}

	@Override
	public ProtoJob.Job.Builder toProto() {
		return toProto(false);
	}

	@Override
	public ProtoJob.Job.Builder toProto(boolean summary) {
		ProtoJob.Job.Builder baseBuilder = super.toProto(summary);
		ProtoJob.MessageJob.Builder builder = ProtoJob.MessageJob.newBuilder();
		// A summary still attaches a message extension, but leaves all three fields unset.
		if (!summary) {
			if (!StringUtils.isNullOrEmpty(recipient)) {
				builder.setRecipient(recipient);
			}
			if (!StringUtils.isNullOrEmpty(subject)) {
				builder.setSubject(subject);
			}
			if (!StringUtils.isNullOrEmpty(message)) {
				builder.setMessage(message);
			}
		}
		baseBuilder.setMessageExt(builder);
		return baseBuilder;
	}

	@Override
	public MessageJob fromProto(byte[] data) throws InvalidProtocolBufferException {
		// The extension is read from the same bytes before the base class parses them. Fields
		// unset in the proto become null, unlike in fromJSON.
		ProtoJob.MessageJob proto = ProtoJob.Job.parseFrom(data).getMessageExt();
		super.fromProto(data);
		this.recipient = proto.hasRecipient() ? proto.getRecipient() : null;
		this.subject = proto.hasSubject() ? proto.getSubject() : null;
		this.message = proto.hasMessage() ? proto.getMessage() : null;
		return this;
	}
}
