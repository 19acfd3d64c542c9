/*
 * Immutable record of one archived file: its name, compression code, byte offset in the archive
 * and stored, possibly compressed, length.
 */
package telnolor;

public class TelnolorEntry {

	private String filename;
	private long offset;
	private byte compression;
	private long length;
	
	public TelnolorEntry( String filename, byte compression, long offset, long length ) {
		this.filename = filename;
		this.compression = compression;
		this.offset = offset;
		this.length = length;
	}
	
	public String getFileName() { return filename; }
	public long getOffset() { return offset; }
	public byte getCompression() { return compression; }
	public long getLength() { return length; }
	
}
