// Stand-in for the content store's writable object type (EOM.Format), which the store's client
// library provides. This replacement holds the object's bytes in memory.
package EOM;

public class Format extends ReadFormat {

	public Format(byte[] data) {
		super(data);
	}

	/**
	 * Truncates the object or extends it with zero bytes.
	 */
	public void set_size(int size) {
		byte[] b = new byte[size];
		System.arraycopy(data, 0, b, 0, Math.min(size, data.length));
		data = b;
	}

	public void write(int pos, byte[] b) {
		if (pos + b.length > data.length)
			set_size(pos + b.length);
		System.arraycopy(b, 0, data, pos, b.length);
	}
}
