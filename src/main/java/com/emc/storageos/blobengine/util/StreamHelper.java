/*
 * Adapts byte arrays and StreamingOutput to streams. The ByteBuffer wrappers share the caller's
 * array rather than copying it, and a StreamingOutput is drained into a new byte array.
 */
package com.emc.storageos.blobengine.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.ws.rs.core.StreamingOutput;

import org.apache.zookeeper.server.ByteBufferInputStream;
import org.apache.zookeeper.server.ByteBufferOutputStream;

public class StreamHelper {

  public static ByteBufferInputStream getByteBufferInputStream(byte[] data) {
    final ByteBuffer bb = ByteBuffer.wrap(data);
    final ByteBufferInputStream byteBufferInputStream = new ByteBufferInputStream(bb);
    return byteBufferInputStream;
  }

  /**
   * Writes land directly in the caller's array, and the wrapped buffer cannot grow past
   * data.length.
   */
  public static ByteBufferOutputStream getByteBufferOutputStream(byte[] data) {
    final ByteBuffer bb = ByteBuffer.wrap(data);
    final ByteBufferOutputStream byteBufferOutputStream = new ByteBufferOutputStream(bb);
    return byteBufferOutputStream;
  }

  /**
   * Runs the whole write synchronously on the caller's thread, so the StreamingOutput's own
   * exceptions reach the caller.
   */
  public static byte[] getByteArrayFromStreamingOutput(StreamingOutput so) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    so.write(baos);
    byte[] readData = baos.toByteArray();
    baos.close();
    return readData;
  }

}
