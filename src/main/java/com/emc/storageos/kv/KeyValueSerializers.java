/*
 * Converts keys and values to and from the byte arrays the stores hold, with one serializer and
 * one deserializer per supported type and shared static instances for reuse. Integers and longs
 * use fixed-width big-endian bytes, and strings use the platform default charset. A value must
 * therefore be read back with the deserializer that matches the serializer that wrote it.
 */
package com.emc.storageos.kv;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

public class KeyValueSerializers {
	
	public static IntegerSerializer IntegerSer = new IntegerSerializer();
	public static LongSerializer LongSer = new LongSerializer(); 
	public static StringSerializer StringSer = new StringSerializer();
	public static IntegerDeserializer IntegerDeser = new IntegerDeserializer();
	public static LongDeserializer LongDeser = new LongDeserializer(); 
	public static StringDeserializer StringDeser = new StringDeserializer();
	
	
	public interface Serializer<T> {
	    byte[] serialize(T obj);
	}
	
	public interface Deserializer<T> {
	    T deserialize(byte[] bytes);
	}

    /**
     * Example: 258 becomes 00 00 01 02. A null Integer fails on unboxing, unlike the null handling
     * of the string serializer.
     */
    public static class IntegerSerializer implements Serializer<Integer> {
    	@Override
    	public byte[] serialize(Integer obj)  {
    		return Ints.toByteArray(obj);
    	}
    }

    public static class IntegerDeserializer implements Deserializer<Integer> {
    	@Override
    	public Integer deserialize(byte[] bytes)  {
    		if (bytes == null) {
    			return null;
    		} else {
    			// Reads the first four bytes as a big-endian int; fewer than four bytes raise
    			// IllegalArgumentException.
    			return Ints.fromByteArray(bytes);
    		}
    	}
    }

    public static class LongSerializer implements Serializer<Long> {
    	@Override
    	public byte[] serialize(Long obj)  {
    		// Eight big-endian bytes; for example, 1 becomes seven zero bytes followed by 01.
    		return Longs.toByteArray(obj);
    	}
    }

    public static class LongDeserializer implements Deserializer<Long> {
    	@Override
    	public Long deserialize(byte[] bytes)  {
    		if (bytes == null) {
    			return null;
    		} else {
    			// Needs at least eight bytes and reads only the first eight.
    			return Longs.fromByteArray(bytes);
    		}
    	}
    }

    public static class StringSerializer implements Serializer<String> {
    	@Override
    	public byte[] serialize(String obj)  {
    		// Null maps to null, so a null key or value reaches the store as a null array.
    		if (obj == null) {
    			return null;
    		} else {
    			return obj.getBytes();
    		}
    	}
    }

    public static class StringDeserializer implements Deserializer<String> {
    	@Override
    	public String deserialize(byte[] bytes)  {
    		if (bytes == null) {
    			return null;
    		} else {
    			// Decodes with the platform charset, the same one StringSerializer uses, so a
    			// round trip holds only under one charset setting.
    			return new String(bytes);
    		}
    	}
    }

}
