// Stand-in for the content store's read-only object type (EOM.ReadFormat), which the store's
// client library provides. This replacement holds the object's bytes in memory.
package EOM;

public class ReadFormat {

	protected byte[] data;

	public ReadFormat(byte[] data) {
		this.data = data;
	}

	/**
	 * Returns the bytes from pos, at most len of them: fewer at the end of the object.
	 */
	public byte[] read(int pos, int len) {
		int n = Math.max(0, Math.min(len, data.length - pos));
		byte[] b = new byte[n];
		System.arraycopy(data, pos, b, 0, n);
		return b;
	}
}
