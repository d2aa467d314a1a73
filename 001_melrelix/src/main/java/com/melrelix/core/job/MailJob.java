/*
 * A message job that sends mail. Before it can be enabled it needs a recipient that passes address
 * validation and a non-empty subject. It falls back to template texts for an empty subject or
 * body. The templates are loaded once from classpath resources, and built-in texts are used when a
 * resource cannot be read.
 */
package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.IOUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.MailUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class MailJob extends MessageJob {
	static final Logger logger = LogUtils.getLogger(MailJob.class);

	/**
	 * The language specifies String.hashCode, so this literal gives the same message type on every
	 * JVM.
	 */
	private static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.job.MailJob".hashCode();
	private static final List<Property.Type> propertyTypes = ArrayUtils.asList(Property.Type.VARIABLE);

	public static String DEFAULT_SUBJECT;
	public static String DEFAULT_MESSAGE;
	static {
		// One variable is reused for both resources so that each warning names the resource that
		// failed.
		String resourceName = "";
		try {
			resourceName = "templates/MailJobSubject.txt";
			DEFAULT_SUBJECT = IOUtils.readResource(resourceName);
		} catch (IOException e) {
			Localise.logWarn(logger, "Could not load %1$s, using default - %2$s", resourceName, e.getMessage());
			DEFAULT_SUBJECT = "MelreLix job {{ trigger.name }} {{ trigger.result }}";
		}
		try {
			resourceName = "templates/MailJobMessage.txt";
			DEFAULT_MESSAGE = IOUtils.readResource(resourceName);
		} catch (IOException e) {
			Localise.logWarn(logger, "Could not load %1$s, using default - %2$s", resourceName, e.getMessage());
			DEFAULT_MESSAGE = "Job: {{ trigger.name }}\nResult: {{ trigger.result }}\nTime: {{ trigger.time }}\nValue: {{ trigger.value }}\nMessage: {{ trigger.message }}";
		}
	}

	public MailJob() {
		super();
	}

	public MailJob(Job job) {
		super(job);
		if (job instanceof MailJob) {
			MailJob j = (MailJob) job;
			// getSubject is this class's override, so a source job with an empty subject passes on
			// the localised default text as its own subject.
			recipient = j.getRecipient();
			subject = j.getSubject();
		}
	}

	public MailJob(Name name) {
		this( name, null);
	}

	public MailJob(Name name, String recipient, String subject, String message) {
		super( name,  recipient,  subject,  message);
	}

	public MailJob(Name name, PropertyDefaults defaults) {
		super(name, defaults);
	}

	@Override
	public String canEnableReason() {
		// Checks run in order and the first failure is returned. The raw subject field is tested,
		// so the default subject text does not satisfy this check.
		if (StringUtils.isNullOrEmpty(recipient)) {
			return Localise.format("Job has no recipient");
		} else if (!MailUtils.isValidAddress(recipient)) {
			return Localise.format("Invalid recipient");
		} else if (StringUtils.isNullOrEmpty(subject)) {
			return Localise.format("Job has no subject");
		}
		return super.canEnableReason();
	}

	public Type getType() {
		return Type.MAIL;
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
		// A recipient ending in the literal domain, compared case-insensitively, marks the job as
		// an echo job. A null recipient never does.
		return recipient != null && recipient.toLowerCase().endsWith("@example.com");
	}

	@Override
	public String getSubject() {
		// Localised formatting of the default runs on every call rather than once at load.
		return !StringUtils.isNullOrEmpty(subject) ? subject : Localise.format(DEFAULT_SUBJECT);
	}

	@Override
	public String getMessage() {
		return !StringUtils.isNullOrEmpty(message) ? message : Localise.format(DEFAULT_MESSAGE);
	}

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}
}
