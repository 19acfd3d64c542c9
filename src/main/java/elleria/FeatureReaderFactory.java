package elleria;

import lannebex.Tile;

import java.net.URL;
import java.util.ArrayList;

// class returns a FeatureTable from a URL
public class FeatureReaderFactory {
	/**
	 * Only a ".shp" extension, in any case, is recognised. Other extensions, no extension, or a
	 * Shapefile whose read fails all return null.
	 */
	public static FeatureTable getFeatureTable(URL url) {
		String filename = url.getFile();
		
		// get the file extension
		int terminator = filename.lastIndexOf('.');
		if (terminator >= 0) {
			String extension = filename.substring(terminator + 1);
			if (extension.equalsIgnoreCase("shp")) {
				// the file is a Shapefile, create a ShapeFeatureTable from it
				ShapeFeatureTable sft = new ShapeFeatureTable(url);
				// make sure we read in the file ok
				if (sft.read()) {
					return sft;
				}
			}
		}

		return null;
	}
	
	// returns a MemoryFeatureTable with the all Features from all of the given Tiles
	public static MemoryFeatureTable getMerged(ArrayList<Tile> tiles) {
		// Tiles whose table cannot be read are skipped. The first readable one seeds the result
		// and later ones are merged into it. An empty list, or no readable tile, returns null.
		if (tiles.size() > 0) {
			Tile tile = tiles.get(0);
			FeatureTable ftab = FeatureReaderFactory.getFeatureTable(tile.url);
			MemoryFeatureTable grouped = null;
			if (ftab != null) {
				// Ranges cover every feature. A kind with no features gives start 0 and end -1, so
				// its loop runs zero times.
				grouped = new MemoryFeatureTable(ftab, 0, ftab.numPolygons() - 1, 0, ftab.numPolylines() - 1, 0, ftab.numPoints() - 1);
			}
			for (int i = 1; i < tiles.size(); i++) {
				tile = tiles.get(i);
				ftab = FeatureReaderFactory.getFeatureTable(tile.url);
				if (ftab != null) {
					if (grouped != null) {
						grouped.merge(ftab, 0, ftab.numPolygons() - 1, 0, ftab.numPolylines() - 1, 0, ftab.numPoints() - 1);
					}
					else {
						grouped = new MemoryFeatureTable(ftab, 0, ftab.numPolygons() - 1, 0, ftab.numPolylines() - 1, 0, ftab.numPoints() - 1);
					}
				}
			}
			return grouped;
		}
		return null;
	}

}
