/*
 * Represents a documentation link: a MANPAGE or GUIDE type with a URL and a description, converted
 * to and from ProtoCore.Link. The String constructor turns a bare path into a URL by putting the
 * configured protocol in front. Both that constructor and fromProto carry on with a null url when
 * the text cannot be parsed, and log the reason.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Configs;
import com.melrelix.core.EnumMap;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.config.StringConfig;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoCore;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.logging.log4j.Logger;

public class Link implements Message<Link>{
	static final Logger logger = LogUtils.getLogger(Link.class);

	private static final String MESSAGE_TAG = "link";

	/**
	 * The protocol of a documentation link given as a path, e.g. "/docs/commands/host/acl.html".
	 */
	@StringConfig.Annotation(defaultValue = "https", regex = "[a-zA-Z][a-zA-Z0-9+.-]*")
	public static final String CONFIG_DOCS_PROTOCOL = "melrelix.docs.protocol";
	
	public static enum Type {
		MANPAGE, GUIDE;
		/**
		 * Shared two-way lookup between Type and the protobuf enum: getA for incoming values, getB
		 * for outgoing ones.
		 */
		static EnumMap<Type, ProtoCore.Link.Type> typeMap = new EnumMap<Type, ProtoCore.Link.Type>(Type.class, ProtoCore.Link.Type.class);
		static public Type fromProto(ProtoCore.Link.Type type) {
			return typeMap.getA(type);
		}
		public ProtoCore.Link.Type toProto() {
			return typeMap.getB(this);
		}
	}
	
	private Type type;
	private URL url;
	private String description;
	
	public Link() {}
	public Link(Type type, String url, String description) {
		this.type = type;
		try {
			// Any string starting with "http" is used as it stands. Otherwise, with the default
			// protocol https, the path "/docs/commands/host/acl.html" becomes
			// "https:/docs/commands/host/acl.html". The key read here is the same text as
			// CONFIG_DOCS_PROTOCOL.
			if(url.startsWith("http")) this.url = new URL(url);
			else this.url = new URL(Configs.get("melrelix.docs.protocol") + ":" + url);
		} catch (MalformedURLException e) {
			// A bad URL is logged as an error and leaves url null rather than failing
			// construction; fromProto logs the same case only as a warning.
			Localise.logError(logger, e.getMessage());
			this.url = null;
		}
		this.description = description;
	}
	
	public Link(Type type, URL url, String description) {
		this.type = type;
		this.url = url;
		this.description = description;
	}
	
	public Type getType() {
		return type;
	}
	
	public URL getUrl() {
		return url;
	}
	
	public String getDescription() {
		return description;
	}
	
	@Override
	public String toString() {
		// Null fields print as "null", because string concatenation accepts them.
		return type + ": " + url + " - " + description;
	}
	
	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public ProtoCore.Link.Builder toProto() {
		ProtoCore.Link.Builder builder = ProtoCore.Link.newBuilder();
		builder.setType(type.toProto());
		builder.setUrl(url.toString());
		builder.setDescription(description);
		return builder;
	}

	@Override
	public Link fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoCore.Link proto = ProtoCore.Link.parseFrom(data);
		type = Type.fromProto(proto.getType());
		try {
			// The stored URL text is parsed as it stands, with no protocol added, so a bare path
			// here becomes a null url.
			url = new URL(proto.getUrl());
		} catch (MalformedURLException e) {
			Localise.logWarn(logger, e.getMessage());
			url = null;
		}
		description = proto.getDescription();
		return this;
	}
}
