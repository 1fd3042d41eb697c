package jallalor.libs.bean;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Stand-in for the maker's bean library, written from its callers: Java serialization of an object
 * to bytes and back, handed on to commons-lang3.
 */
public class BinarySerializeUtils {

	public static byte[] serialize(Object obj) {
		return SerializationUtils.serialize((Serializable) obj);
	}

	public static Object deserialize(byte[] data) {
		return data == null ? null : SerializationUtils.deserialize(data);
	}
}
