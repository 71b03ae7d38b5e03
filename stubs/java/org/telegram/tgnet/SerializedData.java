// Stand-in for the framework's byte buffer: writes TL values into a growing byte array, or reads them back from one.
package org.telegram.tgnet;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class SerializedData {
    private ByteArrayOutputStream out;
    private ByteBuffer in;

    public SerializedData() {
        out = new ByteArrayOutputStream();
    }

    public SerializedData(byte[] data) {
        in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void write(ByteBuffer value) {
        out.write(value.array(), 0, value.position());
    }

    public void writeInt32(int value) {
        write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value));
    }

    public void writeInt64(long value) {
        write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value));
    }

    public void writeDouble(double value) {
        writeInt64(Double.doubleToRawLongBits(value));
    }

    public void writeBool(boolean value) {
        // Writes 1 or 0 as an int32, whereas the real buffer writes the TL boolTrue or boolFalse
        // constructor id.
        writeInt32(value ? 1 : 0);
    }

    public void writeByteArray(byte[] value) {
        // A plain int32 length with no padding here, unlike the real buffer, which uses the TL
        // short or long length prefix and pads to four bytes.
        writeInt32(value.length);
        out.write(value, 0, value.length);
    }

    /** A null string is written as length -1 and read back as null. */
    public void writeString(String value) {
        if (value == null) {
            writeInt32(-1);
        } else {
            writeByteArray(value.getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean available(int count, boolean exception) {
        if (in.remaining() >= count) {
            return true;
        }
        if (exception) {
            throw new RuntimeException("read past the end of the buffer");
        }
        return false;
    }

    public int readInt32(boolean exception) {
        return available(4, exception) ? in.getInt() : 0;
    }

    public long readInt64(boolean exception) {
        return available(8, exception) ? in.getLong() : 0;
    }

    public double readDouble(boolean exception) {
        return Double.longBitsToDouble(readInt64(exception));
    }

    public boolean readBool(boolean exception) {
        return readInt32(exception) != 0;
    }

    public byte[] readByteArray(boolean exception) {
        int length = readInt32(exception);
        if (length < 0 || !available(length, exception)) {
            return null;
        }
        byte[] value = new byte[length];
        in.get(value);
        return value;
    }

    public String readString(boolean exception) {
        byte[] value = readByteArray(exception);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public void cleanup() {
        out = null;
        in = null;
    }
}
