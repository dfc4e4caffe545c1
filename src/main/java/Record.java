/*
 * Wraps Data streams around a byte array: create makes a writer whose bytes toBytes returns, and
 * fromBytes makes a reader. Each Record is one or the other, since a writer has no input stream
 * and a reader no output. Write errors are dropped without notice, and any read error comes back
 * as EOFException.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * A saved record: fields are written in order and read back in the same order. Reading past the
 * end throws EOFException.
 */
public class Record {

	private ByteArrayOutputStream bytes;
	private DataOutputStream out;
	private DataInputStream in;

	public static Record create() {
		Record r = new Record();
		r.bytes = new ByteArrayOutputStream();
		r.out = new DataOutputStream(r.bytes);
		return r;
	}

	public static Record fromBytes(byte[] data) {
		Record r = new Record();
		r.in = new DataInputStream(new ByteArrayInputStream(data));
		return r;
	}

	public byte[] toBytes() {
		return bytes.toByteArray();
	}

	public void writeByte(int v) {
		try {
			out.writeByte(v);
		} catch (IOException e) {
		}
	}

	public void writeInt(int v) {
		try {
			out.writeInt(v);
		} catch (IOException e) {
		}
	}

	public void writeBoolean(boolean v) {
		try {
			out.writeBoolean(v);
		} catch (IOException e) {
		}
	}

	public int readByte() throws EOFException {
		try {
			// The byte is sign-extended, so a stored 200 reads back as -56.
			return in.readByte();
		} catch (IOException e) {
			throw new EOFException();
		}
	}

	public int readInt() throws EOFException {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new EOFException();
		}
	}

	public boolean readBoolean() throws EOFException {
		try {
			return in.readBoolean();
		} catch (IOException e) {
			throw new EOFException();
		}
	}
}
