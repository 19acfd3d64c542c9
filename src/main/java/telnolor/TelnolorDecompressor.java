/*
 * Opens an archive by checking the signature, reading the directory offset and then loading the
 * directory into a lookup table keyed by entry name, ignoring case. Each lookup returns a stream
 * over just that entry's bytes, wrapped in a gzip or zlib decoder when its code calls for one.
 */
package telnolor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reads an archive written by TelnolorCompressor; load() must return true before
 * getInputStream(String), since entries stays null until then.
 */
public class TelnolorDecompressor {

	File file;
	long dirPos;
	boolean ok;
	/**
	 * The outer key is the hash code of the lower-cased name and the inner key is the lower-cased
	 * name itself, so colliding names share one inner map.
	 */
	HashMap< Integer, HashMap< String, TelnolorEntry > > entries;

	public TelnolorDecompressor( File file ) {
		// store
		this.file = file;
		// initialize
		dirPos = 0;
		ok = false;
		entries = null;
	}

	/**
	 * Reads UTF-16 chars up to a zero char; reaching the end of the file also ends the string, so
	 * an exhausted stream yields an empty string.
	 */
	private String readString( DataInputStream dis ) throws Exception {
		StringBuffer result = new StringBuffer(100);
		try {
			char c = dis.readChar();
			while( c > 0 ) {
				result.append( c );
				c = dis.readChar();
			}
		} catch ( EOFException e ) {}
		return result.toString();
	}

	private TelnolorEntry readEntry( DataInputStream dis ) throws Exception {
		TelnolorEntry entry = null;
		String filename = readString( dis );
		// An empty name means the directory has run out; the count the compressor wrote is used
		// only to size the map.
		if ( filename.isEmpty() ) {
			return entry;
		}
		byte compressionType = dis.readByte();
		long offset = dis.readLong();
		long length = dis.readLong();
		entry = new TelnolorEntry( filename, compressionType, offset, length );
		return entry;
	}

	public boolean load() {
		try {
			if ( !file.isFile() ) {
				return false;
			}
			// dirPos is still 0 here, so this reads from the start of the file.
			RandomAccessFileInputStream is = new RandomAccessFileInputStream( file, dirPos, 0 );
			if ( !is.load() ) {
				return false;
			}
			DataInputStream dis = new DataInputStream( is );
			// make sure we're reading proper file
			String signature = readString( dis );
			if ( !signature.equals( TelnolorConstants.signature ) ) {
				is.close();
				return false;
			}
			// fetch directory position
			dirPos = dis.readLong();
			is.close();
			// read directory
			is = new RandomAccessFileInputStream( file, dirPos, 0 );
			if ( !is.load() ) {
				return false;
			}
			dis = new DataInputStream( is );
			long numEntries = dis.readLong();
			entries = new HashMap< Integer, HashMap< String, TelnolorEntry >>( (int)numEntries );
			TelnolorEntry entry = readEntry(dis);
			while( entry != null ) {
				String hashKey = entry.getFileName().toLowerCase();
				Integer hashCode = new Integer( hashKey.hashCode() );
				if ( entries.containsKey( hashCode ) ) {
					// A second entry whose name differs only in case replaces the first.
					entries.get(hashCode).put( hashKey, entry );
				} else {
					HashMap< String, TelnolorEntry > hm = new HashMap< String, TelnolorEntry >(2);
					hm.put( hashKey, entry );
					entries.put( hashCode, hm );
				}
				entry = readEntry( dis );
			}
			is.close();
			ok = true;
		} catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}
		return ok;
	}

	/**
	 * The stream is bounded to the entry's stored length, so a decoder cannot run into the next
	 * entry's bytes; an unknown code or a failed open yields null.
	 */
	public InputStream getInputStream( TelnolorEntry entry ) {
		long start = entry.getOffset();
		long length = entry.getLength();
		RandomAccessFileInputStream is = new RandomAccessFileInputStream( file, start, length );
		if ( !is.load() ) {
			return null;
		}
		if ( entry.getCompression() == TelnolorConstants.NO_COMPRESSION ) {
			return is;
		}
		if ( entry.getCompression() == TelnolorConstants.GZIP ) {
			try {
				// GZIPInputStream reads the gzip header in its constructor, hence the IOException
				// handling here.
				GZIPInputStream gzis = new GZIPInputStream( is );
				return gzis;
			} catch ( IOException e ) {
				e.printStackTrace();
				return null;
			}
		}
		if ( entry.getCompression() == TelnolorConstants.ZLIB ) {
			InflaterInputStream iis = new InflaterInputStream( is );
			return iis;
		}
		return null;
	}

	public InputStream getInputStream( String filename ) {
		// find entry and return input;
		String hashKey = filename.toLowerCase();
		Integer hashCode = new Integer( hashKey.hashCode() );
		HashMap< String, TelnolorEntry > subMap = entries.get(hashCode);
		if ( subMap == null ) {
			return null;
		}
		TelnolorEntry entry = subMap.get( hashKey );
		if ( entry == null ) {
			return null;
		}
		return getInputStream( entry );
	}

}
