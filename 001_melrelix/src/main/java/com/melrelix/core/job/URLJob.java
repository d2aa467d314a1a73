/*
 * A job that an agent runs by sending an HTTP request. It holds a URL, a method and optional body
 * lines, and takes its headers and parameters from the job's HEADER and PARAMETER properties.
 * getEffectiveContent supplies the request body: the stored lines when there are any, or else a
 * form, JSON or text body built from parameters according to the Content-Type header. The agent
 * host is a single static value, read from configuration for the current OS when the class loads.
 * The fields are read from template defaults, JSON or protobuf, written to JSON and protobuf,
 * compared in diff, and have variables substituted by expand.
 */
package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.Diff;
import com.melrelix.core.EnumMap;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.StringConfig;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class URLJob extends AgentJob {

	//------------------------------
	// Constants
	//------------------------------

	static final Logger logger = LogUtils.getLogger(URLJob.class);

	/**
	 * String.hashCode is defined by the Java language, so this value is the same on every JVM.
	 */
	private static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.job.URLJob".hashCode();

	/**
	 * Host name of the agent that runs URL and mail jobs. It can be given per OS.
	 */
	@StringConfig.Annotation(defaultValue = "localhost", regex = ".+", startup = true)
	public static final String CONFIG_AGENT_HOST_NAME_URL = "MELRELIX_AGENT_HOST_NAME_URL";

	/**
	 * PARAMETER comes first and is also what getDefaultPropertyType returns.
	 */
	private static final List<Property.Type> propertyTypes = ArrayUtils.asList(new Property.Type[] {
			Property.Type.PARAMETER, Property.Type.HEADER, Property.Type.VARIABLE });

	public static final String JSON_URL = "url";
	public static final String JSON_METHOD = "method";
	public static final String JSON_CONTENT = "content";

	/**
	 * label is display text; method is the HTTP verb string.
	 */
	public static enum Method {
		GET("Get", "GET"),
		POST("Post", "POST"),
		PUT("Put", "PUT"),
		PATCH("Patch", "PATCH"),
		DELETE("Delete", "DELETE");

		private final String label;
		private final String method;

		private static final EnumMap<Method, ProtoJob.URLJob.Method> methodMap = new EnumMap<>(Method.class,
				ProtoJob.URLJob.Method.class);

		private Method(String label, String method) {
			this.label = label;
			this.method = method;
		}

		public String getLabel() {
			return label;
		}

		public String getMethod() {
			return method;
		}

		public static Method fromProto(ProtoJob.URLJob.Method method) {
			return methodMap.getA(method);
		}

		public ProtoJob.URLJob.Method toProto() {
			return methodMap.getB(this);
		}
	}

	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
	public static final String CONTENT_TYPE_JSON = "application/json";
	public static final String CONTENT_TYPE_TEXT = "text/plain";

	//------------------------------
	// Variables
	//------------------------------

	private static String hostName = (String) Configs.get("MELRELIX_AGENT_HOST_NAME_URL", Program.getOs());

	private URL url = null;
	private Method method = Method.GET;
	/**
	 * addContent splits text on newlines before storing it here.
	 */
	private List<String> content = new ArrayList<>();

	//------------------------------
	// Public
	//------------------------------

	public URLJob() {
		init();
	}

	public URLJob(Job job) {
		super(job);

		init();
		if (job instanceof URLJob) {
			URLJob j = (URLJob) job;
			// Only url and method are copied from a URLJob source, with the URL object shared.
			// Content starts empty.
			this.url = j.url;
			this.method = j.method;
		}
	}

	public URLJob(Name name) {
		// Resolves to the PropertyDefaults constructor with no defaults, leaving the URL null and
		// the method GET.
		this(name, null);
	}

	public URLJob(Name name, URL url, Method method) {
		super(name);

		init();
		setURL(url);
		this.method = method;
	}

	public URLJob(Name name, PropertyDefaults defaults) {
		super(name, defaults);
		init();

		if (defaults != null) {
			// An invalid URL or method template is logged and the field keeps its default. Method
			// names match in any letter case, so "post" gives POST.
			String s = defaults.getTemplateValue(JSON_URL, false);
			if (!StringUtils.isNullOrEmpty(s)) {
				try {
					this.url = new URL(s);
				} catch (Exception e) {
					Localise.logInfo(logger, "Invalid %1$s - %2$s - %3$s", JSON_URL, s, e.getMessage());
				}
			}
			s = defaults.getTemplateValue(JSON_METHOD);
			if (!StringUtils.isNullOrEmpty(s)) {
				try {
					this.method = Method.valueOf(s.toUpperCase());
				} catch (Exception e) {
					Localise.logInfo(logger, "Invalid %1$s - %2$s - %3$s", JSON_METHOD, s, e.getMessage());
				}
			}
			s = defaults.getTemplateValue(JSON_CONTENT);
			if (!StringUtils.isNullOrEmpty(s))
				setContent(s);
		}
	}

	private void init() {
		addAction(Action.START);
		addAction(Action.KILL);
	}

	@Override
	public Type getType() {
		return Type.URL;
	}

	@Override
	public Property.Type getDefaultPropertyType() {
		return Property.Type.PARAMETER;
	}

	@Override
	public List<Property.Type> getPropertyTypes() {
		return propertyTypes;
	}

	@Override
	public boolean isEchoJob() {
		return NetUtils.isEchoHost(url);
	}

	@Override
	public String canEnableReason() {
		// Without a URL this reason is returned; otherwise the parent's reason applies.
		if (StringUtils.isNullOrEmpty(url))
			return Localise.format("Job has no URL");
		return super.canEnableReason();
	}

	@Override
	public String getHostName() {
		return hostName;
	}

	public URL getURL() {
		return url;
	}

	public URLJob setURL(URL url) {
		this.url = url;
		return this;
	}

	public Method getMethod() {
		return method;
	}

	public URLJob setMethod(Method method) {
		this.method = method;
		return this;
	}

	public List<String> getContent() {
		return content;
	}

	public boolean hasContent() {
		return !content.isEmpty();
	}

	public URLJob clearContent() {
		content.clear();
		return this;
	}

	public URLJob setContent(List<String> lines) {
		return clearContent().addContent(lines);
	}

	public URLJob setContent(String... lines) {
		return clearContent().addContent(lines);
	}

	public URLJob addContent(String... lines) {
		List<String> list = new ArrayList<>();
		Collections.addAll(list, lines);
		return addContent(list);
	}

	public URLJob addContent(List<String> lines) {
		for (String line : lines) {
			// Each string is split on newlines, so addContent("a\nb", "c") stores [a, b, c]. split
			// drops trailing empty strings, so "a\n" stores only "a". The emptiness check below
			// looks at the whole list, so adding "" to [a] leaves [a, ""].
			Collections.addAll(content, line.split("\\n"));
		}

		// "".split gives [""], so this turns empty content into an empty list. Content whose
		// first line is blank, as with "\nx", is kept.
		if (content.size() == 1 && content.get(0).isEmpty())
			clearContent();

		return this;
	}

	public String getContentType() {
		return getContentType(false);
	}

	public String getContentType(boolean full) {
		// The first HEADER property named Content-Type, in any letter case, wins. The short form
		// is passed through StringUtils.stripComment with ";" and lower-cased, so the switch in
		// getEffectiveContent can match the bare media type. With no such header, the form type is
		// assumed.
		for (Property property : getProperties(Property.Type.HEADER)) {
			if (property.getName().equalsIgnoreCase(CONTENT_TYPE))
				return full ? property.getValue()
						: StringUtils.stripComment(property.getValue(), ";").toLowerCase();
		}
		return CONTENT_TYPE_FORM;
	}

	public String getEffectiveContent() {
		// Stored lines always win, and a GET with none returns the empty join rather than a body
		// built from parameters. Otherwise the body follows the content type, and a type not
		// listed below gives an empty string.
		if (hasContent() || method == Method.GET)
			return StringUtils.join("\n", content);

		switch (getContentType()) {
		case CONTENT_TYPE_FORM:
			return getFormContent();

		case CONTENT_TYPE_JSON:
			return getJsonContent();

		case CONTENT_TYPE_TEXT:
			return getTextContent();
		}

		return "";
	}

	public String getFormContent() {
		// LinkedHashMap keeps property order; a repeated name keeps its first position but its
		// last value.
		Map<String, String> props = new LinkedHashMap<>();

		for (Property property : getProperties(Property.Type.PARAMETER)) {
			props.put(property.getName(), property.getValue());
		}

		return NetUtils.getParameterString(props);
	}

	public String getJsonContent() {
		JSONObject data = new JSONObject();
		for (Property property : getProperties(Property.Type.PARAMETER)) {
			// The two-character sequence backslash-n in a value becomes a real newline. With no
			// parameters the result is "" rather than "{}".
			data.put(property.getName(), property.getValue().replace("\\n", "\n"));
		}

		return (data.length() > 0) ? data.toString() : "";
	}

	public String getTextContent() {
		List<String> lines = new ArrayList<>();
		for (Property property : getProperties(Property.Type.PARAMETER)) {
			// Values are written as name=value lines with no escaping.
			lines.add(property.getName() + "=" + property.getValue());
		}
		return StringUtils.join("\n", lines);
	}

	@Override
	protected Job expand(VariableFormatter formatter) {
		super.expand(formatter);

		if (url != null) {
			try {
				// If the expanded text is not a valid URL, the error is logged and the unexpanded
				// URL stays.
				url = new URL(formatter.expand(url.toString()));
			} catch (MalformedURLException e) {
				Localise.logError(logger, "Could not expand %1$s - %2$s", url.toString(), e.getMessage());
			}
		}
		// Content is expanded as one joined string and split again, so a variable whose value
		// holds newlines adds lines.
		setContent(formatter.expand(StringUtils.join("\n", content)));

		return this;
	}

	@Override
	public JSONObject diff(Job that, boolean showSecrets) {
		JSONObject diffs = super.diff(that, showSecrets);

		if (that instanceof URLJob) {
			URLJob uThat = (URLJob) that;
			JSONArray diff = Diff.diff(url, uThat.url);
			if (diff.length() > 0)
				diffs.put(JSON_URL, diff);
			diff = Diff.diff(method, uThat.method);
			if (diff.length() > 0)
				diffs.put(JSON_METHOD, diff);
			diff = Diff.diff(content, uThat.content);
			if (diff.length() > 0)
				diffs.put(JSON_CONTENT, diff);
		}

		return diffs;
	}

	@Override
	public JSONObject toJSON(boolean showSecrets) {
		JSONObject json = super.toJSON(showSecrets);
		if (url != null)
			json.put(JSON_URL, url.toString());
		// GET is left out, as are a null URL and empty content, so fromJSON reads their absence
		// back as null URL and GET.
		if (method != Method.GET)
			json.put(JSON_METHOD, method.toString());
		if (hasContent()) {
			JSONArray array = new JSONArray();
			for (String line : content) {
				array.put(line);
			}
			json.put(JSON_CONTENT, array);
		}
		return json;
	}

	public URLJob fromJSON(JSONObject json) {
		super.fromJSON(json);

		if (json.has(JSON_URL)) {
			try {
				url = new URL(json.getString(JSON_URL));
			} catch (MalformedURLException e) {
				throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_URL,
						json.get(JSON_URL).toString(), e.getMessage()));
			}
		} else {
			// A missing url clears the field and a missing method resets it to GET, but missing
			// content leaves the current lines in place.
			url = null;
		}

		if (json.has(JSON_METHOD)) {
			try {
				method = Method.valueOf(json.getString(JSON_METHOD).toUpperCase());
			} catch (IllegalArgumentException e) {
				// "JSON" is accepted although it is not a Method constant: it becomes POST plus a
				// Content-Type header of application/json.
				if (json.getString(JSON_METHOD).equalsIgnoreCase("JSON")) {
					method = Method.POST;
					setProperty(new Property(CONTENT_TYPE, "application/json", Property.Type.HEADER, false));
				} else
					throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_METHOD,
							json.get(JSON_METHOD).toString()));
			}
		} else {
			method = Method.GET;
		}
		if (json.has(JSON_CONTENT)) {
			JSONArray array = json.getJSONArray(JSON_CONTENT);
			List<String> lines = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				lines.add(array.getString(i));
			}
			setContent(lines);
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

		ProtoJob.URLJob.Builder builder = ProtoJob.URLJob.newBuilder();
		// Summary messages leave the URL extension empty.
		if (!summary) {
			if (url != null)
				builder.setUrl(url.toString());
			builder.setMethod(method.toProto());
			if (hasContent())
				builder.addAllContent(content);
		}

		baseBuilder.setUrlExt(builder);
		return baseBuilder;
	}

	public URLJob fromProto(byte[] data) throws InvalidProtocolBufferException {
		// The extension is read from the same bytes the parent class parses next.
		ProtoJob.URLJob proto = ProtoJob.Job.parseFrom(data).getUrlExt();
		super.fromProto(data);

		try {
			url = proto.hasUrl() ? new URL(proto.getUrl()) : null;
		} catch (MalformedURLException e) {
			// An unparseable URL is logged and cleared rather than failing the whole message.
			url = null;
			Localise.logError(logger, "Could not parse - %1$s - %2$s", proto.getUrl(), e.getMessage());
		}

		method = Method.fromProto(proto.getMethod());
		// Method.fromProto gives null for a protobuf method with no Method counterpart. A value
		// named JSON gets the same POST-and-header handling as in fromJSON, and anything else
		// falls back to GET.
		if (method == null) {
			if (proto.getMethod().toString().equals("JSON")) {
				method = Method.POST;
				setProperty(new Property(CONTENT_TYPE, "application/json", Property.Type.HEADER, false));
			} else {
				method = Method.GET;
				Localise.logError(logger, "Unsupported method, defaulting to GET - %1$s",
						proto.getMethod().toString());
			}
		}

		// Content is replaced with the message's lines as they are, without the newline split that
		// addContent applies.
		content.clear();
		content.addAll(proto.getContentList());

		return this;
	}
}
