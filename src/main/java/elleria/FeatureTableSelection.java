package elleria;

import lannebex.FeatureLayer;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

// this class provides functionality for encoding and decoding a URL containing a valid 
// FeatureTable, FeatureLayer and index into the FeatureLayer

public class FeatureTableSelection {
	private FeatureTable featureTable = null;
	private FeatureLayer featureLayer = null;
	private int index = 0;
	private int featureClass = FeatureTable.SHAPE_TYPE_POLYGON;
	
	public FeatureTableSelection(FeatureTable ftab, FeatureLayer fl, int fc, int i) {
		featureTable = ftab;
		featureLayer = fl;
		index = i;
		featureClass = fc;
	}
	
	/**
	 * Reads a URL of the form getURL writes. The path names the table file and the query carries
	 * featureClass, index and featureLayer. Any exception is printed, and fields keep their
	 * defaults or whatever was parsed before it.
	 */
	public FeatureTableSelection(URL source) {
		try {
			// extract the path to the feature table file from the URL
			String s =  source.getProtocol() + "://" + source.getHost() + ":" + source.getPort() + source.getPath();
			URL tileURL = new URL(s);
			featureTable = FeatureReaderFactory.getFeatureTable(tileURL);
			// extract the query string
			String query = source.getQuery();
			// allow for multiple parameters separated by &
			StringTokenizer tokenizer = new StringTokenizer(query, "&");
			Hashtable<String, String> params = new Hashtable<String, String> ();
			while (tokenizer.hasMoreTokens()) {
				// get the parameter name-value pair
				StringTokenizer pair = new StringTokenizer(tokenizer.nextToken(), "=");
				// A parameter with no value is stored with an empty value. A repeated name keeps
				// its last value.
				String var = "";
				String value = "";
				if (pair.hasMoreTokens()) {
					var = pair.nextToken();
				}
				if (pair.hasMoreTokens()) {
					value = pair.nextToken();
				}
				var = URLDecoder.decode(var, "UTF-8");
				value = URLDecoder.decode(value, "UTF-8");
				// put the parameter into the hashtable
				params.put(var, value);
			}
			if (params.containsKey("featureClass")) {
				featureClass = Integer.parseInt(params.get("featureClass"));
			}
			if (params.containsKey("index")) {
				index = Integer.parseInt(params.get("index"));
			}
			if (params.containsKey("featureLayer")) {
				String featureLayerSource = params.get("featureLayer");
				featureLayer = new FeatureLayer(new URL(featureLayerSource));
				featureLayer.load();
			}
			// Both keys must be present. They replace featureClass and index with a row selection
			// only if a matching row is found.
			if (params.containsKey("columnKey") && params.containsKey("keyValue")) {
				String columnName = params.get("columnKey");
				String value = params.get("keyValue");
				int columnIndex = -1;
				int rowIndex = -1;
				columnIndex = featureTable.findColumnIndex(columnName);
				if (columnIndex >= 0) {
					// find the row with the matching value
					DataCellType dct = featureTable.getColumns().get(columnIndex);
					if (dct.getType() == DataCellType.TEXT) {
						// find a string value matching "value"
						rowIndex = FeatureTableUtils.findRowIndex(featureTable, columnName, value);
					}
					else {
						// find a numeric value matching "value"
						rowIndex = FeatureTableUtils.findRowIndex(featureTable, columnName, Double.parseDouble(value));
					}				
				}
				if (rowIndex >= 0) {
					index = rowIndex;
					featureClass = FeatureTable.ROW_SELECTION;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * columnKey and keyValue are never written. A row selection still round-trips as
	 * featureClass=3 with the row in index. Returns null if building fails.
	 */
	public URL getURL() {
		URL url = null;
		try {
			String path = featureTable.getSource().toString();
			// add the parameters
			String query = "featureClass=" + featureClass + "&index=" + index;
			// Encoded so that its own '&', '=' and '?' do not split the outer query.
			String featureLayerSource = URLEncoder.encode(featureLayer.getURL().toString(), "UTF-8");
			query = query + "&featureLayer=" + featureLayerSource;
			url = new URL(path + "?" + query);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}
	
	public FeatureTable getFTab() {
		return featureTable;
	}
	
	public int getFeatureClass() {
		return featureClass;
	}
	
	public int getIndex() {
		return index;
	}
	
	public FeatureLayer getFeatureLayer() {
		return featureLayer;
	}
	
	/**
	 * index is read according to fc, so the two must be set together.
	 */
	public void setClassIndex(int fc, int i) {
		featureClass = fc;
		index = i;
	}
}
