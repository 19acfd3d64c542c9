/*
 * Command-line entry point that packs a fixed image directory into an archive, storing jpg and png
 * files uncompressed and compressing everything else with zlib.
 */
package telnolor;

import java.io.File;

public class TelnolorMaker {

	
	public static void main(String args[]) {
		System.out.println("Telnolor Maker");
		System.out.println("Version=" + TelnolorConstants.signature );
		
		try {
		
	        File source = new File( "c:/projects/geoice/exporter/images" );
	
			TelnolorCompressor compressor = new TelnolorCompressor();
			compressor.addOverrideCompressor("jpg", TelnolorConstants.NO_COMPRESSION);
			compressor.addOverrideCompressor("png", TelnolorConstants.NO_COMPRESSION);
			// compress() returns false without creating the output when the source is not a
			// directory.
			compressor.compress(source, "c:/projects/geoice/exporter/pbp.telnolor");
					
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
	}

}
