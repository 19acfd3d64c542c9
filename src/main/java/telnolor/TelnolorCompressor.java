/*
 * Packs every regular file under a directory tree into one archive. The archive holds a header
 * made of the signature, a zero char and an 8-byte directory offset, then each file's bytes stored
 * raw, gzip or zlib, then a directory. compress() writes the header with a placeholder offset, and
 * writeRecursive() appends the file data and collects entries. writeDirectory() then patches the
 * offset and appends the directory. The compression is chosen per file from a lower-cased
 * extension map, falling back to the default, which is zlib unless changed.
 */
package telnolor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

public class TelnolorCompressor {

	private byte defaultCompressor;
	/**
	 * Keys are lower-cased extensions without the dot, such as "jpg"; a later put for the same key
	 * replaces the earlier one.
	 */
	private HashMap<String,Byte> overrideCompressors;
	
	public TelnolorCompressor() {
		defaultCompressor = TelnolorConstants.ZLIB;
		overrideCompressors = new HashMap<String,Byte>();
	}
	
	public void setDefaultCompressor( byte compressionType ) {
		defaultCompressor = compressionType;
	}
	
	public void addOverrideCompressor( String fileExt, byte compressionType ) {
		overrideCompressors.put( fileExt.toLowerCase(), new Byte( compressionType ) );
	}
	
	
	/**
	 * Walks the tree depth first in listFiles() order, appending each file at the archive's
	 * current pointer and recording its offset and stored size; entries keep full paths, which are
	 * trimmed when the directory is written.
	 */
	private void writeRecursive( File source, RandomAccessFile outfile, ArrayList<TelnolorEntry> filelist ) throws Exception {
		File files[] = source.listFiles();
		for ( int i = 0; i < files.length; i++ ) {
			File file = files[i];
			if ( file.isDirectory() ) {
				writeRecursive( file, outfile, filelist );
			} else if ( file.isFile() ) {
				long pos = outfile.getFilePointer();
				long startPos = outfile.getFilePointer();
				FileInputStream fis = new FileInputStream( file );
				BufferedInputStream bis = new BufferedInputStream( fis );
				RandomAccessFileOutputStream os = new RandomAccessFileOutputStream( outfile );

				byte compressor = defaultCompressor;
				
				// fetch extension
				String fileName = file.getName();
				int extIndex = fileName.lastIndexOf('.');
				// The dot must not come first and must leave at least two characters after it, so
				// "a.gz" yields gz, while "a.z" and ".jpg" keep the default.
				if ( extIndex > 0 && extIndex < (fileName.length()-2) ) {
					String extension = fileName.substring( extIndex+1 ).toLowerCase();
					Byte oc = overrideCompressors.get( extension );
					if ( oc != null ) {
						compressor = oc.byteValue();
					}
				}
				
				// A compressor value that matches none of the three codes writes no data, which
				// gives an entry of length 0.
				if ( compressor==TelnolorConstants.NO_COMPRESSION) {
					System.out.println( "packing: " + file );
					int b = bis.read();
					while( b >= 0 ) {
						os.write( b );
						b = bis.read();
					}
				} else if ( compressor==TelnolorConstants.GZIP ) {
					System.out.println( "gzip: " + file );
					GZIPOutputStream gzip = new GZIPOutputStream( os );
					int b = bis.read();
					while( b >= 0 ) {
						gzip.write( b );
						b = bis.read();
					}
					// finish() completes the gzip stream into os without closing it, so the
					// archive stays open for the next file.
					gzip.finish();
				} else if ( compressor==TelnolorConstants.ZLIB ) {
					System.out.println( "zlib: " + file );
					DeflaterOutputStream dos = new DeflaterOutputStream( os );
					BufferedOutputStream bos = new BufferedOutputStream( dos );
					int b = bis.read();
					while( b >= 0 ) {
						bos.write( b );
						b = bis.read();
					}
					// bos must be flushed into the deflater before finish(), or its buffered bytes
					// would be missing from the compressed data.
					bos.flush();
					dos.finish();
				}
				os.flush();
				bis.close();
				long currentPos = outfile.getFilePointer();
				// The stored length is the size on disk after compression: the bytes written since
				// startPos.
				long length = currentPos - startPos;
				outfile.seek( currentPos );
				// create record
				TelnolorEntry entry = new TelnolorEntry( file.toString(), compressor, pos, length );
				filelist.add( entry );
			}
		}
	}
	
	private void writeDirectory( File source, long dirOffset, RandomAccessFile outfile, ArrayList<TelnolorEntry> filelist ) throws Exception {
		// Skips the source path and its separator, so an entry "src/img/a.png" under source "src"
		// is stored as "img/a.png".
		int filenameOffset = source.toString().length() + 1;
		// write directory offset in file header
		long currentPos = outfile.getFilePointer();
		outfile.seek( dirOffset );
		outfile.writeLong( currentPos );
		outfile.seek( currentPos );
		// write the directory
		System.out.println( "directory at: " + currentPos );	
		System.out.println( "writing " + filelist.size() + " entries." );
		RandomAccessFileOutputStream ros = new RandomAccessFileOutputStream( outfile );
		DataOutputStream dos = new DataOutputStream( ros );
		// write filecount
		dos.writeLong( filelist.size() );
		for ( int i = 0; i < filelist.size(); i++ ) {
			TelnolorEntry entry = filelist.get(i);
			dos.writeChars( entry.getFileName().substring(filenameOffset).replace('\\', '/') );
			dos.writeChar(0);
			dos.writeByte( entry.getCompression() );
			dos.writeLong( entry.getOffset() );
			dos.writeLong( entry.getLength() );
		}
		dos.flush();
		ros.flush();		
	}
	
	public boolean compress( File source, String outputFileName ) throws Exception {
		if ( !source.isDirectory() ) {
			return false;
		}
		RandomAccessFile outfile = new RandomAccessFile( outputFileName, "rw" );		
		// An older, longer archive at this path must not leave its tail behind.
		outfile.setLength( 0 );
		// write header
		outfile.writeChars( TelnolorConstants.signature );
		outfile.writeChar( 0 );
		// remember file pointer; we need to write directory offset from start here
		long dirOffset = outfile.getFilePointer();
		// Placeholder, overwritten by writeDirectory() once the directory's position is known.
		outfile.writeLong( 0 );
		
		// write file data and create entries
		ArrayList<TelnolorEntry> files = new ArrayList<TelnolorEntry>(100000);
		writeRecursive( source, outfile, files );
		
		writeDirectory( source, dirOffset, outfile, files );
		outfile.close();
		return true;
	}

}
