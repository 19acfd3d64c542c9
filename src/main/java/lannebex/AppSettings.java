/*
 * Reads the applet's parameters once, in the constructor, and exposes them through getters only,
 * so the values are fixed after construction. Missing or unparseable values fall back to defaults
 * instead of failing construction.
 */
package lannebex;

import java.applet.Applet;

/** Retrieves and stores applet parameters. */
public class AppSettings {
	private String sourceFile = "";
	private boolean imageCacheEnabled = true;
	private double homeX = 0;
	private double homeY = 0;
	private double homeScale = 80;
	private boolean guiEnabled = true;
	private String selectLayer = null;
	private boolean parseURL = false;
	
	public String getSourceFile() { return sourceFile; }
	public boolean isImageCacheEnabled() { return imageCacheEnabled; }
	public double getHomeX() { return homeX; }
	public double getHomeY() { return homeY; }
	public double getHomeScale() { return homeScale; }
	public boolean isGuiEnabled() { return guiEnabled; }
	public boolean parseURL() { return parseURL; }
	public String getSelectLayer() { return selectLayer; }
	
	public AppSettings(Applet applet)
	{
		String s;			
		s = applet.getParameter("source");		
		if(s != null) 
			sourceFile = s;
		else 
			sourceFile = "";
		
		s = applet.getParameter("imageCache");
		// Caching stays on unless the parameter is exactly "off". The comparison is
		// case-sensitive, so "OFF" leaves it enabled.
		imageCacheEnabled = !(s != null && s.equals("off".toLowerCase()));
		
		s = applet.getParameter("homeX");
		homeX = 0.0;
		// Each coordinate is reset to its default before parsing, so a malformed value such as
		// "abc" keeps 0.0 instead of aborting construction.
		if(s != null) { try { homeX = Double.parseDouble(s); } catch(NumberFormatException e) {}}
		
		s = applet.getParameter("homeY");
		homeY = 0.0;
		if(s != null) { try { homeY = Double.parseDouble(s); } catch(NumberFormatException e) {}}
		
		s = applet.getParameter("homeScale");
		// When homeScale is absent or unparseable the result is 40.0, which replaces the field's
		// initial 80.
		homeScale = 40.0;
		if(s != null) { try { homeScale = Double.parseDouble(s); } catch(NumberFormatException e) {}}
		
		s = applet.getParameter("guiEnabled");
		// Unlike imageCache, this and parseURL compare case-insensitively, so "Off" disables them.
		// Any other value, including an empty one, leaves them true.
		guiEnabled = !(s != null && s.equalsIgnoreCase("off"));
		
		s = applet.getParameter("parseURL");
		parseURL = !(s != null && s.equalsIgnoreCase("off"));
		
		selectLayer = applet.getParameter("selectLayer"); // may be null
	}	
}
