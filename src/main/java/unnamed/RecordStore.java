/*
 * Wraps one MIDP record store holding a single record as a sequential data stream. Opening for
 * reading loads record 1 whole into memory; opening for writing buffers bytes in memory. Reads
 * must follow open in the order the values were written, and close commits buffered writes as
 * record 1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One named MIDP record store, read or written in sequence. The store holds a single record:
 * the bytes of a DataOutputStream. Writes are kept in memory and committed by close().
 */
public class RecordStore {

    private String name;
    private DataInputStream in;
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;

    /** mode 1 reads (false when the store is missing); any other mode writes. */
    public boolean open(String name, int mode) {
        this.name = name;
        // Any mode but 1 writes; nothing touches the store until close, so a writer never closed
        // leaves the stored record as it was.
        if (mode != 1) {
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            return true;
        }
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            // Record ids start at 1, so the first record added is the one read; a missing store or
            // record throws and yields false.
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            in = new DataInputStream(new ByteArrayInputStream(data));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void removeStore(String name) {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public void close() {
        try {
            if (out != null) {
                byte[] data = bytes.toByteArray();
                javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, true);
                // An empty store gets its first record, which takes id 1; later saves overwrite
                // that record in place.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        in = null;
        // Clearing both streams makes a second close write nothing; read or write calls after
        // close throw NullPointerException.
        out = null;
    }

    public void writeInt(int v) throws IOException {
        out.writeInt(v);
    }

    public void writeShort(int v) throws IOException {
        out.writeShort(v);
    }

    public void writeByte(int v) throws IOException {
        out.writeByte(v);
    }

    public void writeBoolean(boolean v) throws IOException {
        out.writeBoolean(v);
    }

    public void writeString(String v) throws IOException {
        out.writeUTF(v);
    }

    public void writeLong(long v) throws IOException {
        out.writeLong(v);
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public short readShort() throws IOException {
        return in.readShort();
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    public String readString() throws IOException {
        return in.readUTF();
    }

    public long readLong() throws IOException {
        return in.readLong();
    }
}
