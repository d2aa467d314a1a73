package com.melrelix.messaging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.melrelix.core.Name;

import java.lang.reflect.Constructor;

import org.junit.jupiter.api.Test;

class MessageSerializerTest
{
	/**
	 * Every registered type, filled from a proto whose every field is set, comes back from a
	 * write and read as the same class with the same proto bytes.
	 */
	@Test
	void everyRegisteredTypeSurvivesWriteAndRead() throws Exception
	{
		MessageSerializer serializer = new MessageSerializer();
		for (Class<?> type : MessageSerializer.getMessageClasses().toArray(new Class<?>[0]))
		{
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			// A message made by its no-argument constructor is empty (most cannot write it), so it is
			// read from a full proto of the type that its toProto declares.
			Class<?> proto = type.getMethod("toProto").getReturnType().getEnclosingClass();
			com.google.protobuf.Message.Builder builder = (com.google.protobuf.Message.Builder)proto.getMethod("newBuilder").invoke(null);
			Message<?> message = ((Message<?>)constructor.newInstance()).fromProto(fill(builder, 0).build().toByteArray());

			Message<?> read = serializer.read(serializer.write(message));
			assertSame(type, read == null ? null : read.getClass(), type.getName());
			assertArrayEquals(message.toProto().build().toByteArray(), read.toProto().build().toByteArray(), type.getName());
		}
	}

	/**
	 * Sets every field, nested messages to a depth of 4, with a value that the messages parse.
	 */
	private static com.google.protobuf.Message.Builder fill(com.google.protobuf.Message.Builder builder, int depth) throws Exception
	{
		for (FieldDescriptor field : builder.getDescriptorForType().getFields())
		{
			Object value = switch (field.getJavaType())
			{
				case MESSAGE -> depth < 4 ? fill(builder.newBuilderForField(field), depth + 1).build() : null;
				case ENUM -> field.getEnumType().getValues().get(field.getEnumType().getValues().size() > 1 ? 1 : 0);
				case STRING -> switch (field.getName())
				{
					case "url" -> "http://localhost/";
					case "expression" -> "0 0 12 * * ?";
					case "date" -> "2024-01-02T03:04:05Z";
					case "type" -> "AGENT";
					case "info" -> "{\"a\":1}";
					default -> "a";
				};
				case INT -> 1;
				case LONG -> 1L;
				case BOOLEAN -> true;
				case DOUBLE -> 1.0;
				case FLOAT -> 1.0f;
				case BYTE_STRING -> field.getName().equals("message")
					? ByteString.copyFrom(new MessageSerializer().write(new Name("/a")))
					: ByteString.copyFromUtf8("a");
			};
			if (value == null)
				continue;
			if (field.isRepeated())
				builder.addRepeatedField(field, value);
			else
				builder.setField(field, value);
		}
		return builder;
	}
}
