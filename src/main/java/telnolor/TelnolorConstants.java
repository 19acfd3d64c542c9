/*
 * Holds the archive signature and the compression codes stored in each directory entry.
 */
package telnolor;

public class TelnolorConstants {

	public static final String signature = "TELNOLOR/1.0";
	public static final byte NO_COMPRESSION = 0x00;
	public static final byte GZIP           = 0x01;
	public static final byte ZLIB           = 0x02;

}
