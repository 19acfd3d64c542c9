/*
 * Runs a map viewer inside an applet. init loads a layer set named by the applet settings, wraps
 * it in a layer tree root, creates a tile image cache and the Swing layout, and may then select a
 * feature named in the settings or in the page's query string. The view is held as a centre point
 * in map coordinates plus an index into the layer set's preferred pixel sizes. Drags, wheel turns
 * and the zoom buttons change these and ask the cache to render, and the cache calls back through
 * preDraw, postDraw and tileImageCacheRenderFinished. A click that does not move picks a feature
 * for the attribute table, and the report button clips a fixed list of feature layers by a
 * selected polygon and opens a page carrying the summaries in its query string.
 */
package lorvofen;

import elleria.DataCell;
import elleria.DataCellType;
import elleria.FeatureReaderFactory;
import elleria.FeatureTable;
import elleria.FeatureTableSelection;
import elleria.FeatureTableUtils;
import elleria.GeoProcessor;
import elleria.MemoryFeatureTable;
import elleria.ReferencedPath2D;
import elleria.ReferencedPoint2D;
import elleria.SingleFeatureTableModel;

import lannebex.AppSettings;
import lannebex.FeatureLayer;
import lannebex.LayerSet;
import lannebex.LayerTreeCellRenderer;
import lannebex.LayerTreeNode;
import lannebex.RasterLayer;
import lannebex.Tile;
import lannebex.TileImageCache;
import lannebex.TileImageCacheListener;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * GeoICE Java applet.
 */

public class GeoICEApplet extends JApplet implements MouseListener, MouseMotionListener, MouseWheelListener, ItemListener, ActionListener, MapPanelListener, TileImageCacheListener, TreeSelectionListener
{
	/**
	 * Root of the layer tree and holder of the layer set that every view calculation reads. It
	 * stays null when init fails before the controls are built.
	 */
	LayerTreeNode rootNode;
	/**
	 * Map coordinates of the panel centre; the map handlers derive the panel's lower left corner
	 * from these and the current pixel size.
	 */
	double centreX;
	double centreY;
	
	TileImageCache imageCache;
	/**
	 * Index into the layer set's preferred pixel sizes. Zooming in lowers it and zooming out
	 * raises it, clamped to the list's range by zoom().
	 */
	int zoomIndex;
	
	JButton zoomInButton;
	JButton zoomOutButton;
	JButton reportButton;
	MapPanel renderPanel;
	JPanel controlPanel;
	
	JTable dataTable;
	JScrollPane dataTablePane;
	JPanel dataTablePanel;
	
	/**
	 * The feature outlined on the map and shown in the attribute table, or null when nothing is
	 * selected.
	 */
	FeatureTableSelection selectedFeature;
	
	/**
	 * Created only when buildGUI is asked for controls, so readers must check it for null.
	 */
	JLabel coordLabel = null;
	
	/**
	 * Run as a program, this only prints a line. The viewer is set up in init, which the applet
	 * host calls.
	 */
	public static void main(String[] argv)
	{
		System.out.println("Hello from GeoIce");
	}
	
	/**
	 * Lays out the west control column, the hidden attribute table along the south edge and the
	 * map panel in the centre. It does nothing when rootNode is null, so a failed load leaves an
	 * empty applet.
	 */
	private void buildGUI(boolean addControls)
	{
		if (rootNode == null) return;
		
		try
		{
			// A look-and-feel failure is only printed and layout goes on with the default look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		
		controlPanel = new JPanel();
		BoxLayout controlLayout = new BoxLayout(controlPanel, BoxLayout.Y_AXIS);
		controlPanel.setLayout(controlLayout);
		controlPanel.setBackground(Color.WHITE);
		
		// Without controls there are no zoom buttons and no coordinate label; the map still pans
		// and zooms by mouse.
		if (addControls)
		{
			JPanel buttonPanel = new JPanel();
			buttonPanel.setBackground(Color.WHITE);
			BoxLayout buttonLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
			buttonPanel.setLayout(buttonLayout);
		
			zoomInButton = new JButton("Zoom In");
			zoomInButton.addActionListener(this);
			buttonPanel.add(zoomInButton);
			zoomOutButton = new JButton("Zoom Out");
			zoomOutButton.addActionListener(this);
			buttonPanel.add(zoomOutButton);

			controlPanel.add(buttonPanel);

			coordLabel = new JLabel("(E, N):");
			controlPanel.add(coordLabel);
		}
				
		JTree tree = new JTree(rootNode);
		tree.setRootVisible(false); // hide the root node
		// A null selection model gives the JTree an empty model that allows no selection, so tree
		// clicks reach only the cell renderer, which is given this applet.
		tree.setSelectionModel(null);
		
		LayerTreeCellRenderer renderer = new LayerTreeCellRenderer(tree, this);
		tree.setCellRenderer(renderer);
        
        JScrollPane controlPane = new JScrollPane(tree);
        controlPanel.add(controlPane);
		
		cp.add(controlPanel, BorderLayout.WEST);

		dataTable = new JTable();
		dataTable.setFillsViewportHeight(true);
		dataTable.setRowSelectionAllowed(true);
		
		JPanel tableHolder = new JPanel();
		BoxLayout tableHolderLayout = new BoxLayout(tableHolder, BoxLayout.Y_AXIS);
		tableHolder.setLayout(tableHolderLayout);
		// A JTable adds its own header only when it is the view of a scroll pane, and here it sits
		// inside a panel, so the header is added by hand above it.
		tableHolder.add(dataTable.getTableHeader());
		tableHolder.add(dataTable);
		
		dataTablePane = new JScrollPane(tableHolder);
		dataTablePane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		
		dataTablePanel = new JPanel();
		BoxLayout dataTablePanelLayout = new BoxLayout(dataTablePanel, BoxLayout.X_AXIS);
		dataTablePanel.setLayout(dataTablePanelLayout);
		reportButton = new JButton("Report...");
		reportButton.addActionListener(this);
		// Hidden until a browse click finds a feature, because the report needs a selection.
		reportButton.setVisible(false);
		dataTablePanel.add(reportButton);
		dataTablePanel.add(dataTablePane);
		cp.add(dataTablePanel, BorderLayout.SOUTH);
		
		// The table panel stays hidden until processBrowseClick fills it.
		dataTablePanel.setVisible(false);
		
		// add Swing components to content pane
		renderPanel = new MapPanel(this);
		// The map handlers are attached only here, after rootNode and the cache exist, since each
		// of them reads both.
		renderPanel.addMouseWheelListener(this);
		renderPanel.addMouseListener(this);
		renderPanel.addMouseMotionListener(this);
		cp.add(renderPanel, BorderLayout.CENTER);
	}
	
	public GeoICEApplet() throws HeadlessException
	{
		super();
	}

	/**
	 * Selects the feature that a selection URL names and moves the view onto it. Points only set
	 * the centre and keep the zoom. Paths also pick a zoom that fits their extent. Any exception
	 * is dropped silently, and selectedFeature keeps whatever was assigned before the failure.
	 */
	void setSelection(URL url)
	{
		try
		{
			selectedFeature = new FeatureTableSelection(url);
			
			ReferencedPath2D polyPath = null;
			
			// The feature class reported by the selection chooses which geometry list the index
			// refers to.
			if (selectedFeature.getFeatureClass() == FeatureTable.SHAPE_TYPE_POLYGON)
			{
				polyPath = selectedFeature.getFTab().getPolygon(selectedFeature.getIndex());
			} 
			else if (selectedFeature.getFeatureClass() == FeatureTable.SHAPE_TYPE_POLYLINE)
			{
				polyPath = selectedFeature.getFTab().getPolyline(selectedFeature.getIndex());
			} 
			else if (selectedFeature.getFeatureClass() == FeatureTable.SHAPE_TYPE_POINT)
			{
				ReferencedPoint2D point = selectedFeature.getFTab().getPoint(selectedFeature.getIndex());
				centreX = point.x;
				centreY = point.y;
			}
			else if (selectedFeature.getFeatureClass() == 3)
			{
				int index;
				
				index = FeatureTableUtils.findPolygon(selectedFeature.getFTab(), selectedFeature.getIndex());
				
				if (index >= 0)
				{
					polyPath = selectedFeature.getFTab().getPolygon(index);
					selectedFeature.setClassIndex(FeatureTable.SHAPE_TYPE_POLYGON, index);
				}
				else
				{
					index = FeatureTableUtils.findPolyline(selectedFeature.getFTab(), selectedFeature.getIndex());
					
					if (index >= 0)
					{
						polyPath = selectedFeature.getFTab().getPolyline(index);
						selectedFeature.setClassIndex(FeatureTable.SHAPE_TYPE_POLYLINE, index);
					}
					else
					{
						index = FeatureTableUtils.findPoint(selectedFeature.getFTab(), selectedFeature.getIndex());
						if (index >= 0)
						{
							ReferencedPoint2D point = selectedFeature.getFTab().getPoint(index);
							centreX = point.x;
							centreY = point.y;
							selectedFeature.setClassIndex(FeatureTable.SHAPE_TYPE_POINT, index);
						}
					}
				}
			}
			
			// Fits the path into the view. The needed pixel size is the extent divided by the
			// applet's size in pixels. For example, a 4000 by 1000 unit extent in an 800 by 500
			// applet needs 1000/500 = 2 for height and 4000/800 = 5 for width.
			if (polyPath != null)
			{
				Rectangle2D extent = polyPath.getBounds2D();
				centreX = extent.getCenterX();
				centreY = extent.getCenterY();
				double height = extent.getHeight();
				double width = extent.getWidth();
				Rectangle rect = this.getBounds();
				double desiredHeightScale = height / rect.height;
				double desiredWidthScale = width / rect.width;
				zoomIndex = rootNode.getLayerSet().getBestPixelSizeIndex(desiredHeightScale);
				int bestWidthZoom = rootNode.getLayerSet().getBestPixelSizeIndex(desiredWidthScale);
				// Keeps the larger of the two indices, the direction in which zoom out moves, so
				// the pixel size chosen for the wider demand wins.
				if (bestWidthZoom > zoomIndex) zoomIndex = bestWidthZoom;
			}
		} catch (Exception e) {}
	}
	@Override
	public void init()
	{
		System.out.println("GeoICE 1.1");
		System.out.println("September 2009");
		System.out.println("(c) 2009 Sample Mapping Co (ABN 00 000 000 000)");
		
		// Setup runs in a fixed order: the layer set must load before the tree root exists, the
		// root before the cache and the GUI, and all of them before setSelection, which reads
		// rootNode and the layout bounds.
		AppSettings appSettings = new AppSettings(this);
		// The sandbox may not write ImageIO's temporary cache files, so images are decoded in memory.
		ImageIO.setUseCache(false);
		
		try
		{
			// The source file is resolved against the page's address, so a relative name in the
			// settings points next to the page.
			URL url = new URL(this.getDocumentBase(), appSettings.getSourceFile());
			
			LayerSet layerSet = new LayerSet(url, true, null);
			
			layerSet.load();
			
			rootNode = new LayerTreeNode(layerSet, null);
			
			// The starting view comes from the settings' home scale and home point, which are
			// turned into a zoom index and a centre.
			zoomIndex = layerSet.getBestPixelSizeIndex(appSettings.getHomeScale());
			centreX = appSettings.getHomeX();
			centreY = appSettings.getHomeY();
 
			imageCache = new TileImageCache(rootNode, appSettings, this);
			
			buildGUI(appSettings.isGuiEnabled());
			
			if (appSettings.getSelectLayer() != null)
			{
				String s = URLDecoder.decode(appSettings.getSelectLayer(), "UTF-8");
				// The selection string is decoded and then resolved against the layer set's URL,
				// not against the page.
				setSelection(new URL(url, s));
			}
			
			// A selectLayer parameter in the page's own query string is applied after the one from
			// the settings, so it takes over the view. Only the first such parameter is used,
			// because the loop breaks on it.
			if (appSettings.parseURL())
			{
				URL base = this.getDocumentBase();
				
				// Splits the page address at '?' and then the query at '&' and '='. For
				// "view.html?a=1&selectLayer=x%2Fy" the second pair matches and "x/y" is resolved
				// as a selection. A pair without '=' keeps an empty value.
				StringTokenizer tokenizer = new StringTokenizer(base.toString(), "?");
				
				tokenizer.nextToken();
				
				if (tokenizer.hasMoreTokens())
				{
					String paramstr = tokenizer.nextToken();
					tokenizer = new StringTokenizer(paramstr, "&");
					while (tokenizer.hasMoreTokens())
					{
						StringTokenizer pair = new StringTokenizer(tokenizer.nextToken(), "=");
						
						String name = "";
						String value = "";
						if (pair.hasMoreTokens()) name = pair.nextToken();
						if (pair.hasMoreTokens()) value = pair.nextToken();
						
						// Only the name is decoded before it is matched, and the match ignores
						// case; other parameters are skipped without decoding their values.
						name = URLDecoder.decode(name, "UTF-8");
						
						if (name.equalsIgnoreCase("selectLayer"))
						{
							value = URLDecoder.decode(value, "UTF-8");
							
							setSelection(new URL(url, value));
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failure before buildGUI clears rootNode, and buildGUI returns early on null, so the
			// applet is left without controls. A later failure, in reading a selection, keeps the
			// loaded layer tree that the built controls and map read, as setSelection does.
			if (renderPanel == null) rootNode = null;
		}
	}
	
	/**
	 * javax.swing.JApplet hook to start the class
	 */
	@Override
	public void start()
	{

	}

	/**
	 * javax.swing.JApplet hook to stop the class
	 */
	@Override
	public void stop()
	{

	}

	/**
	 * javax.swing.JApplet hook to destroy the class
	 */
	@Override
	public void destroy()
	{
		
	}
	
	/**
	 * Draws a two-part scale bar near the bottom of the panel, treating one map unit as a metre.
	 * Its length is the largest step in the 2, 5, 10 times a power of ten series that is below
	 * half the panel width in map units.
	 */
	void drawScalebar(Graphics g, double scale)
	{
		Rectangle rect = new Rectangle(0, 0, renderPanel.getWidth(), renderPanel.getHeight());
		
		final int scaleWidth = rect.width / 2;
		
		// scale is map units per pixel, so this is the map distance covered by half the panel.
		double metersAcross = scale * scaleWidth;
		final int units[] = {2, 5, 10};
		
		int idealBarWidth = 1;
		boolean found = false;
		// For an 800-pixel panel at scale 2, metersAcross is 800. The candidates 2, 5, 10, …, 500
		// are all below it and 1000 is not, so the bar covers 500 m. The outer loop stops before a
		// base of ten million.
		for (int baseScale = 1; (baseScale < 10000000) && (!found); baseScale *= 10)
		{
			for (int i = 0; i < units.length; i++)
			{
				int barWidth = units[i] * baseScale;
				if (barWidth >= metersAcross) {found = true; break;}
				idealBarWidth = barWidth;
			}
		}
		
		// The bar starts two fifths of the way across. Continuing the example, it runs from x 320
		// to 320 + 500/2 = 570 with its middle at 445. The left half is left white and the right
		// half is filled black.
		int startX = rect.width * 2 / 5;
		int midX = (int)(startX + idealBarWidth / (2.0 * scale));
		int endX = (int)(startX + idealBarWidth / scale);
		
		g.setColor(Color.WHITE);
		g.fillRect(startX, rect.height - 30, endX - startX, 10);

		g.setColor(Color.BLACK);
		g.drawRect(startX, rect.height - 30, endX - startX, 10);
		g.fillRect(midX, rect.height - 30, endX - midX, 10);
		
		g.setFont(g.getFont().deriveFont(Font.BOLD));
		g.drawString("0", startX - 2, rect.height - 32);
		
		// Bars shorter than 2000 m are labelled in metres and longer ones in kilometres. A 20000 m
		// bar reads 10 at the middle and 20 km at the end.
		if (idealBarWidth / 2 < 1000)
		{
			// Half of a 5 m or 5000 m bar is 2.5, which integer division would show as 2, so that
			// label is written out.
			if (idealBarWidth == 5) g.drawString("2.5", midX - 2, rect.height - 32);
			else g.drawString(Integer.toString(idealBarWidth / 2), midX - 2, rect.height - 32);
			g.drawString(Integer.toString(idealBarWidth) + " m", endX - 2, rect.height - 32);
		} else
		{
			if (idealBarWidth == 5000) g.drawString("2.5", midX - 2, rect.height - 32);
			else g.drawString(Integer.toString(idealBarWidth / 2000), midX - 2, rect.height - 32);
			g.drawString(Integer.toString(idealBarWidth / 1000) + " km", endX - 2, rect.height - 32);
		}
	}
	
	/**
	 * Paints the selected feature onto a cache image whose lower left corner is at (lowerX,
	 * lowerY) in map units, at pixSize units per pixel, with the image being height pixels tall.
	 */
	void drawSelected(Image image, double lowerX, double lowerY, double pixSize, int width, int height)
	{
		Graphics g = image.getGraphics();
		
		if (selectedFeature != null)
		{
			Graphics2D g2 = (Graphics2D)g;
			
			AffineTransform oldTransform = g2.getTransform();
			
			g2.setColor(Color.BLACK);
			
			// Maps map coordinates to image pixels with y flipped. Pixel x is (X - lowerX) /
			// pixSize, and pixel y is (lowerY + height * pixSize - Y) / pixSize, so the top edge
			// of the image lands on row 0.
			g2.scale(1.0/pixSize, -1.0/pixSize);
			g2.translate(-lowerX, -height * pixSize - lowerY);
			g2.setStroke(new BasicStroke((float)pixSize * 2.0f));

			if (selectedFeature.getFeatureClass() == FeatureTable.SHAPE_TYPE_POLYGON)
			{
				g2.draw(selectedFeature.getFTab().getPolygon(selectedFeature.getIndex()));
			} else if (selectedFeature.getFeatureClass() == FeatureTable.SHAPE_TYPE_POLYLINE)
			{
				g2.draw(selectedFeature.getFTab().getPolyline(selectedFeature.getIndex()));
			} else if (selectedFeature.getFeatureClass() == FeatureTable.SHAPE_TYPE_POINT)
			{
				ReferencedPoint2D point = selectedFeature.getFTab().getPoint(selectedFeature.getIndex());
				// A circle 5 pixels across centred on the point. The corner and size are cast to
				// int in map units before the transform applies.
				g2.drawOval((int)(point.x - pixSize * 2.5), (int)(point.y - pixSize * 2.5), (int)(5 * pixSize), (int)(5 * pixSize));
			}
			
			// The transform and the stroke are put back before dispose, so nothing carries over to
			// other users of this Graphics object.
			g2.setTransform(oldTransform);
			g2.setStroke(new BasicStroke(1.0f));
		}
		g.dispose();
	}

	/**
	 * Paints the map panel: the cache draws the current view, then the scale bar and a one-pixel
	 * border go on top.
	 */
	@Override
	public void paintPanelEvent(Graphics g)
	{
		Rectangle rect = new Rectangle(0, 0, renderPanel.getWidth(), renderPanel.getHeight());
		double zoom = rootNode.getLayerSet().getPreferredPixelSizes().get(zoomIndex);
		
		// The lower left corner is the centre less half the view in map units. An 800 by 600 panel
		// at pixel size 2 starts at centreX - 800 and centreY - 600.
		imageCache.draw(renderPanel, g, centreX - rect.width * zoom / 2.0, centreY - rect.height * zoom / 2.0, zoom, rect.width, rect.height);
		
		drawScalebar(g, zoom);
		
		g.drawRect(0, 0, rect.width - 1, rect.height - 1);
	}
	
	/**
	 * Runs after the cache renders an image. The selection outline is drawn into that image, so it
	 * stays with the image until the next render, and the wait cursor set in preDraw is cleared.
	 */
	@Override
	public void postDraw(TileImageCache tic, Image image, double lowerX, double lowerY, double pixSize, int width, int height)
	{
		drawSelected(image, lowerX, lowerY, pixSize, width, height);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	@Override
	public void preDraw(TileImageCache tic, Image image, double lowerX, double lowerY, double pixSize, int width, int height)
	{
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Goes straight to paint, skipping the clear that the default update does first.
	 */
	@Override
	public void update(Graphics g)
	{
		paint(g);
	}
	
	@Override
	public void setSize(int width, int height)
	{
		// Revalidates the layout so the panels follow a host-driven resize.
		super.setSize(width, height);
		validate();
	}
	
	/*
	 * determine which features to show in the data table.
	 */
	void processBrowseClick(double clickX, double clickY)
	{
		// Info-feature URLs are collected from the last visible raster layer to the first, so
		// features of later layers in that list are tested first.
		ArrayList<RasterLayer> layers = rootNode.getVisibleRasterLayers();
		
		ArrayList<URL> clickable = new ArrayList<URL>();

		Point2D.Double point = new Point2D.Double(clickX, clickY);
		
		// The point search radius is 10 pixels in map units; at pixel size 2 that is 20 map units.
		double tolerance = rootNode.getLayerSet().getPreferredPixelSizes().get(zoomIndex) * 10.0;
		
		for (int i = layers.size() - 1; i >= 0; i--)
		{
			RasterLayer layer = layers.get(i);
			ArrayList<URL> features = layer.infoFeatures();
			clickable.addAll(features);
		}
		
		// Candidates are tried in order, and the first with any hit is selected and ends the
		// search. A candidate with no hit clears the selection and hides the table before the next
		// one is tried. A candidate that throws is skipped without changing anything.
		for (int i = 0; i < clickable.size(); i++)
		{
			try
			{
				URL candidate = clickable.get(i);
				
				FeatureLayer featureLayer = new FeatureLayer(candidate);
				featureLayer.load();
				// Only the tile under the click is read from each feature layer, at level 0.0.
				Tile tile = featureLayer.getTile(0.0, clickX, clickY); 
				
				URL tileURL = tile.url;
				
				FeatureTable ftab = FeatureReaderFactory.getFeatureTable(tileURL);
				
				int polyID = -1;
				int lineID = -1;
				int pointID = -1;
				
				// The first containing polygon and the first containing polyline win. The ids kept
				// are loop positions, the index every reader of the selection takes.
				for (int j = 0; j < ftab.numPolygons(); j++)
				{
					ReferencedPath2D poly = ftab.getPolygon(j);
					if (poly.contains(point))
					{
						polyID = j;
						break;
					}
				}
				
				for (int j = 0; j < ftab.numPolylines(); j++)
				{
					ReferencedPath2D poly = ftab.getPolyline(j);
					if (poly.contains(point))
					{
						lineID = j;
						break;
					}
				}
				
				double closestDistance = -1.0;
				
				// Picks the nearest point strictly inside the tolerance; closestDistance starts
				// negative to mark that none is found yet.
				for (int j = 0; j < ftab.numPoints(); j++)
				{
					ReferencedPoint2D p = ftab.getPoint(j);
					double pointDist = p.distance(point);
					if (pointDist < tolerance)
					{
						if ((closestDistance < 0.0) || (pointDist < closestDistance))
						{
							closestDistance = pointDist;
							pointID = j;
						}
					}
				}
				
				if ((polyID >= 0) || (lineID >= 0) || (pointID >= 0))
				{
					// A line hit takes precedence over a point hit, and either replaces a polygon
					// hit, so a polygon is selected only when nothing else was hit. The report
					// button is enabled only when the selected feature is a polygon, the one kind
					// the report reads.
					if (polyID >= 0)
					{
						selectedFeature = new FeatureTableSelection(ftab, featureLayer, FeatureTable.SHAPE_TYPE_POLYGON, polyID);
					}

					if (lineID >= 0)
					{
						selectedFeature = new FeatureTableSelection(ftab, featureLayer, FeatureTable.SHAPE_TYPE_POLYLINE, lineID);
					} else if (pointID >= 0)
					{
						selectedFeature = new FeatureTableSelection(ftab, featureLayer, FeatureTable.SHAPE_TYPE_POINT, pointID);
					}
					
					dataTable.setModel(new SingleFeatureTableModel(selectedFeature));
					dataTablePanel.setVisible(true);
					reportButton.setVisible(true);
					reportButton.setEnabled(selectedFeature.getFeatureClass() == FeatureTable.SHAPE_TYPE_POLYGON);
					
					double zoom = rootNode.getLayerSet().getPreferredPixelSizes().get(zoomIndex);
					
					Rectangle rect = new Rectangle(0, 0, renderPanel.getWidth(), renderPanel.getHeight());
					
					// Asks for a new render of the unchanged view so that postDraw paints the new
					// selection outline.
					imageCache.notifyDraw(renderPanel, centreX - rect.width * zoom / 2.0, centreY - rect.height * zoom / 2.0, zoom, rect.width, rect.height);
					
					return;
				} else
				{
					selectedFeature = null;
					dataTablePanel.setVisible(false);
				}
				
			} catch (Exception e) {}
		}
	}

	@Override
	public void mouseEntered(MouseEvent event)
	{

	}

	@Override
	public void mouseExited(MouseEvent event)
	{

	}

	/**
	 * A release at exactly the pixel where the button went down counts as a click; any movement in
	 * between is treated as a pan.
	 */
	@Override
	public void mouseReleased(MouseEvent event)
	{
		int onReleaseX = event.getX();
		int onReleaseY = event.getY();
		
		if ((onReleaseX == onClickX) && (onReleaseY == onClickY))
		{
			Rectangle rect = new Rectangle(0, 0, renderPanel.getWidth(), renderPanel.getHeight());
			double zoom = rootNode.getLayerSet().getPreferredPixelSizes().get(zoomIndex);
			// Converts the pixel to map coordinates, flipping y because screen rows grow downward.
			// In an 800 by 600 panel at pixel size 2, a release at (500, 200) maps to (centreX +
			// 200, centreY + 200).
			double clickX = centreX + (onReleaseX - rect.x - rect.width / 2) * zoom;
			double clickY = centreY - (onReleaseY - rect.y - rect.height / 2) * zoom;
			
			try
			{
				processBrowseClick(clickX, clickY);
			} catch (Exception e) {}
		}
	}

	/**
	 * Press position and the centre at that moment, kept so each drag event can be measured from
	 * the start of the drag.
	 */
	int onClickX;
	int onClickY;
	
	double oldCentreX;
	double oldCentreY;
	@Override
	public void mousePressed(MouseEvent event)
	{
		oldCentreX = centreX;
		oldCentreY = centreY;
		onClickX = event.getX();
		onClickY = event.getY();
	}

	@Override
	public void mouseClicked(MouseEvent event) {}

	public void updateLocation(MouseEvent event)
	{
	}
	
	@Override
	public void mouseMoved(MouseEvent event)
	{
		Rectangle rect = new Rectangle(0, 0, renderPanel.getWidth(), renderPanel.getHeight());
		// Shows the map coordinate under the cursor rounded to whole units, using the same
		// conversion as a click.
		DecimalFormat zeroPlaces = new DecimalFormat("#0");
		
		double zoom = rootNode.getLayerSet().getPreferredPixelSizes().get(zoomIndex);
		double clickX = centreX + (event.getX() - rect.x - rect.width / 2) * zoom;
		double clickY = centreY - (event.getY() - rect.y - rect.height / 2) * zoom;
		if (coordLabel != null)
			coordLabel.setText("(E, N): " + zeroPlaces.format(clickX) + ", " + zeroPlaces.format(clickY));
	}

	@Override
	public void mouseDragged(MouseEvent event)
	{
		// The offset is taken from the press point, not the previous drag event, so the new centre
		// is always the old centre shifted by the whole drag. Dragging 10 pixels right at pixel
		// size 2 moves centreX 20 units left, so the map follows the cursor.
		int deltaX = event.getX() - onClickX;
		int deltaY = event.getY() - onClickY;
		
		double zoom = rootNode.getLayerSet().getPreferredPixelSizes().get(zoomIndex);
		
		centreX = oldCentreX - deltaX * zoom;
		centreY = oldCentreY + deltaY * zoom;
		// repaint shows the cached image at the new offset at once, and notifyDraw asks for a
		// fresh render of the new view.
		repaint();
		
		Rectangle rect = new Rectangle(0, 0, renderPanel.getWidth(), renderPanel.getHeight());
		
		imageCache.notifyDraw(renderPanel, centreX - rect.width * zoom / 2.0, centreY - rect.height * zoom / 2.0, zoom, rect.width, rect.height);
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		Object caller = e.getSource();
	}
	
	/**
	 * Steps the zoom index one place and keeps the map point at offset (deltaX, deltaY) from the
	 * centre fixed on screen. It returns the resulting pixel size.
	 */
	private double zoom(boolean zoomIn, double deltaX, double deltaY)
	{
		double oldZoom = rootNode.getLayerSet().getPreferredPixelSizes().get(zoomIndex);
		
		if (zoomIn)
		{
			zoomIndex--;
			if (zoomIndex < 0) zoomIndex = 0;
		} else
		{
			zoomIndex++;
			// At either end of the list the index stays put, so oldZoom equals newZoom and nothing
			// is redrawn.
			if (zoomIndex >= rootNode.getLayerSet().getPreferredPixelSizes().size()) zoomIndex--;
		}

		double newZoom = rootNode.getLayerSet().getPreferredPixelSizes().get(zoomIndex);
		
		if (oldZoom != newZoom)
		{
			// Moving the centre by delta * (1 - new/old) pins the anchor. Going from pixel size 2
			// to 1 with the cursor 100 pixels right (deltaX 200) moves the centre 100 units, and
			// the cursor's point stays at centre + 200 both before and after. The buttons pass
			// zero deltas and so zoom about the centre.
			centreX += deltaX * (1.0 - newZoom / oldZoom);
			centreY += deltaY * (1.0 - newZoom / oldZoom);
			repaint();

			Rectangle rect = new Rectangle(0, 0, renderPanel.getWidth(), renderPanel.getHeight());
			
			imageCache.notifyDraw(renderPanel, centreX - rect.width * newZoom / 2.0, centreY - rect.height * newZoom / 2.0, newZoom, rect.width, rect.height);
		}
		
		return newZoom;
	}
	
	/**
	 * Builds report text for a selected polygon from a fixed set of feature layers under the layer
	 * set's address. For any other feature class it returns an empty map.
	 */
	private HashMap<String, String> calcAngasBremerDemo()
	{
		HashMap<String, String> bioData = new HashMap<String, String>();

		DecimalFormat twoPlaces = new DecimalFormat("#0.00");
		DecimalFormat zeroPlaces = new DecimalFormat("#0");
		
		LayerSet layerSet = rootNode.getLayerSet();
		
		if (selectedFeature.getFeatureClass() == FeatureTable.SHAPE_TYPE_POLYGON)
		{
			ReferencedPath2D polyPath = selectedFeature.getFTab().getPolygon(selectedFeature.getIndex());
			
			try
			{
				FeatureLayer layer;
				ArrayList<Tile> tiles;
				MemoryFeatureTable grouped;
				MemoryFeatureTable clipped;
				DataCellType dct;
				ArrayList<DataCell> row;
				ReferencedPath2D poly;
				MemoryFeatureTable summary;
				
				// Every block follows the same pattern: load the layer, take the tiles that touch
				// the polygon at level 0.0, merge them, and clip the merge by the polygon. A null
				// merge leaves that key out. An exception ends all later blocks but keeps the keys
				// already added.
				layer = new FeatureLayer(new URL(layerSet.getURL(), "/angasbremer/features/Soils/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					dct = clipped.getColumns().get(clipped.findColumnIndex("Zone_Name"));
					// The summary has one polygon per distinct value of the named column, and the
					// value sits in column 0 of its row.
					summary = GeoProcessor.SummarisePolygons(clipped, dct);
					if (summary.numPolygons() > 0)
					{
						String text = null;
						for (int i = 0; i < summary.numPolygons(); i++)
						{
							poly = summary.getPolygon(i);
							row = summary.getRow(poly.getReference());
							// text starts as null so the first entry gets no leading ';'. Each
							// entry is the value and its area divided by 10000, square metres to
							// hectares, e.g. "Sandy 3.25 ha".
							if (text == null) text = ""; 
							else text = text + ";";
							text = text + 
							row.get(0).getString() + " " + twoPlaces.format(GeoProcessor.CalculateArea(poly) / 10000.0) + " ha";
						}
						bioData.put("soils", text);
					}
				}
				
				layer = new FeatureLayer(new URL(layerSet.getURL(), "/angasbremer/features/Landuse/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					dct = clipped.getColumns().get(clipped.findColumnIndex("LU_DESC_V4"));
					summary = GeoProcessor.SummarisePolygons(clipped, dct);
					if (summary.numPolygons() > 0)
					{
						String text = null;
						for (int i = 0; i < summary.numPolygons(); i++)
						{
							poly = summary.getPolygon(i);
							row = summary.getRow(poly.getReference());
							if (text == null) text = ""; 
							else text = text + ";";
							text = text + 
							row.get(0).getString()+ " " + twoPlaces.format(GeoProcessor.CalculateArea(poly) / 10000.0) + " ha";
						}
						bioData.put("landuse", text);
					}
				}
				
				layer = new FeatureLayer(new URL(layerSet.getURL(), "/angasbremer/features/Potential_Lucerne/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					dct = clipped.getColumns().get(clipped.findColumnIndex("DESC_"));
					summary = GeoProcessor.SummarisePolygons(clipped, dct);
					if (summary.numPolygons() > 0)
					{
						String text = null;
						for (int i = 0; i < summary.numPolygons(); i++)
						{
							poly = summary.getPolygon(i);
							row = summary.getRow(poly.getReference());
							if (text == null) text = ""; 
							else text = text + ";";
							text = text + 
							row.get(0).getString() + " " + twoPlaces.format(GeoProcessor.CalculateArea(poly) / 10000.0) + " ha";
						}
						bioData.put("lucerne", text);
					}
				}
				
				layer = new FeatureLayer(new URL(layerSet.getURL(), "/angasbremer/features/Obs_Wells/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					String text = null;
					for (int i = 0; i < clipped.numPoints(); i++)
					{
						ReferencedPoint2D point = clipped.getPoint(i);
						row = clipped.getRow(point.getReference());
						if (text == null) text = ""; 
						else text = text + ";";
						text = text + 
						zeroPlaces.format(row.get(clipped.findColumnIndex("STATION")).getDouble()) + " - " +
						zeroPlaces.format(row.get(clipped.findColumnIndex("WELL_NO")).getDouble());
					}
					// Point blocks store the key even when no point survives the clip, leaving a
					// null value, which actionPerformed leaves out of the report address.
					bioData.put("obswells", text);
				}
				
				layer = new FeatureLayer(new URL(layerSet.getURL(), "/angasbremer/features/Monitor_Wells/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					String text = null;
					for (int i = 0; i < clipped.numPoints(); i++)
					{
						ReferencedPoint2D point = clipped.getPoint(i);
						row = clipped.getRow(point.getReference());
						if (text == null) text = ""; 
						else text = text + ";";
						text = text + 
						zeroPlaces.format(row.get(clipped.findColumnIndex("BORE_NO")).getDouble()) + " - " +
						zeroPlaces.format(row.get(clipped.findColumnIndex("PERMIT_NO")).getDouble());
					}
					bioData.put("monwells", text);
				}
				
				layer = new FeatureLayer(new URL(layerSet.getURL(), "/angasbremer/features/Gw_Mon_Network/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					String text = null;
					for (int i = 0; i < clipped.numPoints(); i++)
					{
						ReferencedPoint2D point = clipped.getPoint(i);
						row = clipped.getRow(point.getReference());
						if (text == null) text = ""; 
						else text = text + ";";
						text = text + 
						zeroPlaces.format(row.get(clipped.findColumnIndex("UNIT_NO")).getDouble()) + " - " +
						zeroPlaces.format(row.get(clipped.findColumnIndex("DHNO")).getDouble()) + " (" +
						zeroPlaces.format(row.get(clipped.findColumnIndex("NAME")).getDouble()) + ")";
					}
					bioData.put("gmnwells", text);
				}
				
			} catch (Exception e) {e.printStackTrace();}
		}
		
		return bioData;
	}
	
	/**
	 * Builds the key and text pairs that the report sends, using the same load, merge, clip and
	 * summarise pattern per layer as the method above, over another fixed list of feature layers.
	 * Only a polygon selection produces entries.
	 */
	private HashMap<String, String> calcSelection()
	{
		HashMap<String, String> bioData = new HashMap<String, String>(); 
		
		DecimalFormat twoPlaces = new DecimalFormat("#0.00");
		DecimalFormat zeroPlaces = new DecimalFormat("#0");
		
		LayerSet layerSet = rootNode.getLayerSet();
		
		if (selectedFeature.getFeatureClass() == FeatureTable.SHAPE_TYPE_POLYGON)
		{
			ReferencedPath2D polyPath = selectedFeature.getFTab().getPolygon(selectedFeature.getIndex());
			
			try
			{
				FeatureLayer layer;
				ArrayList<Tile> tiles;
				MemoryFeatureTable grouped;
				MemoryFeatureTable clipped;
				DataCellType dct;
				ArrayList<DataCell> row;
				ReferencedPath2D poly;
				MemoryFeatureTable summary;
				
				layer = new FeatureLayer(new URL(layerSet.getURL(), "/features/Native_Veg_Extent2005/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					dct = clipped.getColumns().get(clipped.findColumnIndex("COMPNAME"));
					summary = GeoProcessor.SummarisePolygons(clipped, dct);
					if (summary.numPolygons() > 0)
					{
						String text = null;
						for (int i = 0; i < summary.numPolygons(); i++)
						{
							poly = summary.getPolygon(i);
							row = summary.getRow(poly.getReference());
							if (text == null) text = ""; 
							else text = text + ";";
							text = text + 
							row.get(0).getString() + " " + twoPlaces.format(GeoProcessor.CalculateArea(poly) / 10000.0) + " ha";
						}
						bioData.put("remveg", text);
					}
				}
				
				layer = new FeatureLayer(new URL(layerSet.getURL(), "/features/Tuart_Woodlands/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					dct = clipped.getColumns().get(clipped.findColumnIndex("CANOPY"));
					summary = GeoProcessor.SummarisePolygons(clipped, dct);
					if (summary.numPolygons() > 0)
					{
						String text = null;
						for (int i = 0; i < summary.numPolygons(); i++)
						{
							poly = summary.getPolygon(i);
							row = summary.getRow(poly.getReference());
							if (text == null) text = ""; 
							else text = text + ";";
							text = text + 
							row.get(0).getString() + "%" + " cover " + twoPlaces.format(GeoProcessor.CalculateArea(poly) / 10000.0) + " ha";
						}
						bioData.put("tuart", text);
					}
				}
				
				layer = new FeatureLayer(new URL(layerSet.getURL(), "/features/TEC_PEC/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					String text = null;
					for (int i = 0; i < clipped.numPolygons(); i++)
					{
						poly = clipped.getPolygon(i);
						row = clipped.getRow(poly.getReference());
						if (text == null) text = ""; 
						else text = text + ";";
						text = text + 
						row.get(clipped.findColumnIndex("S_ID")).getString() + " - " +
						row.get(clipped.findColumnIndex("COM_NAME")).getString() + " (" +
						row.get(clipped.findColumnIndex("COM_ID")).getString() + ", " +
						row.get(clipped.findColumnIndex("CT_DESC")).getString() + ")";
					}
					bioData.put("tec", text);
				}
				
				layer = new FeatureLayer(new URL(layerSet.getURL(), "/features/REL/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					// Area-only layers merge the clipped shapes before measuring, so overlapping
					// pieces are not counted twice. A key is stored only when the hectare total is
					// above zero.
					double area = GeoProcessor.CalculateArea(GeoProcessor.CalculateMergedArea(clipped)) / 10000.0;
					if (area > 0) bioData.put("rel", twoPlaces.format(area));
				}
				
				layer = new FeatureLayer(new URL(layerSet.getURL(), "/features/Declared_Rare_and_Priority_Flora/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					String text = null;
					for (int i = 0; i < clipped.numPoints(); i++)
					{
						ReferencedPoint2D point = clipped.getPoint(i);
						row = clipped.getRow(point.getReference());
						if (text == null) text = ""; 
						else text = text + ";";
						text = text + 
						zeroPlaces.format(row.get(clipped.findColumnIndex("SHEET")).getDouble()) + " - " +
						row.get(clipped.findColumnIndex("CONSVCODE")).getString();
					}
					bioData.put("drf", text);
				}

				layer = new FeatureLayer(new URL(layerSet.getURL(), "/features/Threatened_Fauna/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					String text = null;
					for (int i = 0; i < clipped.numPoints(); i++)
					{
						ReferencedPoint2D point = clipped.getPoint(i);
						row = clipped.getRow(point.getReference());
						if (text == null) text = ""; 
						else text = text + ";";
						text = text + 
						zeroPlaces.format(row.get(clipped.findColumnIndex("DBNO")).getDouble()) + " - " +
						row.get(clipped.findColumnIndex("CLASSNAME")).getString() + " (" +
						row.get(clipped.findColumnIndex("DECLIST")).getString() + ", " +
						row.get(clipped.findColumnIndex("RANKING")).getString() + ")";
					}
					bioData.put("fauna", text);
				}
								
				layer = new FeatureLayer(new URL(layerSet.getURL(), "/features/epp_1992_lakes_register_Buf200/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					double area = GeoProcessor.CalculateArea(GeoProcessor.CalculateMergedArea(clipped)) / 10000.0;
					if (area > 0) bioData.put("epp92", twoPlaces.format(area));
				}
							
				layer = new FeatureLayer(new URL(layerSet.getURL(), "/features/geomorphic_wetlands_SCP_Buf50_grid/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					dct = clipped.getColumns().get(clipped.findColumnIndex("evaluation"));
					summary = GeoProcessor.SummarisePolygons(clipped, dct);
					if (summary.numPolygons() > 0)
					{
						// Only the three named categories become keys. Any other category in the
						// summary is ignored.
						for (int i = 0; i < summary.numPolygons(); i++)
						{
							poly = summary.getPolygon(i);
							row = summary.getRow(poly.getReference());
							if (row.get(0).getString().equals("Conservation")) bioData.put("ccw", twoPlaces.format(GeoProcessor.CalculateArea(poly) / 10000.0));
							else if (row.get(0).getString().equals("Resource Enhancement")) bioData.put("rew", twoPlaces.format(GeoProcessor.CalculateArea(poly) / 10000.0));
							else if (row.get(0).getString().equals("Multiple Use")) bioData.put("otherwet", twoPlaces.format(GeoProcessor.CalculateArea(poly) / 10000.0));
						}						
					}
				}
				
				layer = new FeatureLayer(new URL(layerSet.getURL(), "/features/ESA_grid/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					double area = GeoProcessor.CalculateArea(GeoProcessor.CalculateMergedArea(clipped)) / 10000.0;
					if (area > 0) bioData.put("esa", twoPlaces.format(area));
				}
				
				layer = new FeatureLayer(new URL(layerSet.getURL(), "/features/DIA_sites_grid/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					if (clipped.numPolygons() > 0)
					{
						String text = null;
						// A site clipped into several polygons would otherwise be listed once per
						// piece, so each site id string is written only the first time it appears.
						HashSet<String> siteIDs = new HashSet<String>();
						for (int i = 0; i < clipped.numPolygons(); i++)
						{
							poly = clipped.getPolygon(i);
							row = clipped.getRow(poly.getReference());
							String siteID = row.get(clipped.findColumnIndex("SITE_ID")).getString();
							if (!siteIDs.contains(siteID))
							{
								if (text == null) text = ""; 
								else text = text + ";";
								text = text + 
								zeroPlaces.format(row.get(clipped.findColumnIndex("SITE_ID")).getDouble()) + " - " +
								row.get(clipped.findColumnIndex("SITE_NAME")).getString() + " (" +
								row.get(clipped.findColumnIndex("STATUS")).getString() + ", " +
								row.get(clipped.findColumnIndex("SITE_TYPE")).getString() + ")";
								siteIDs.add(siteID);
							}
						}
						bioData.put("dia", text);
					}
				}
				
				layer = new FeatureLayer(new URL(layerSet.getURL(), "/features/BushForever2007/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					if (clipped.numPolygons() > 0)
					{
						String text = null;
						HashSet<String> siteIDs = new HashSet<String>();
						for (int i = 0; i < clipped.numPolygons(); i++)
						{
							poly = clipped.getPolygon(i);
							row = clipped.getRow(poly.getReference());
							String siteID = row.get(clipped.findColumnIndex("SITE_NO")).getString();
							if (!siteIDs.contains(siteID))
							{
								if (text == null) text = ""; 
								else text = text + ";";
								text = text + 
								row.get(clipped.findColumnIndex("SITE_NO")).getString() + " - " +
								row.get(clipped.findColumnIndex("DESCRIPTIO")).getString();
								siteIDs.add(siteID);
							}
						}
						bioData.put("bf", text);
					}
				}
				
				layer = new FeatureLayer(new URL(layerSet.getURL(), "/features/WaterLine_Buf200/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					double area = GeoProcessor.CalculateArea(GeoProcessor.CalculateMergedArea(clipped)) / 10000.0;
					if (area > 0) bioData.put("waterways", twoPlaces.format(area));
				}

				layer = new FeatureLayer(new URL(layerSet.getURL(), "/features/SRT_Management_Area_grid/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					double area = GeoProcessor.CalculateArea(GeoProcessor.CalculateMergedArea(clipped)) / 10000.0;
					if (area > 0) bioData.put("srt", twoPlaces.format(area));
				}

				layer = new FeatureLayer(new URL(layerSet.getURL(), "/features/Acid_Sulfate_Soil_Risk_Map_SCP_grid/feature.gtf"));
				layer.load();
				tiles = layer.getTiles(0.0, polyPath);
				grouped = FeatureReaderFactory.getMerged(tiles);
				if (grouped != null)
				{
					clipped = GeoProcessor.ClipByPolygon(grouped, polyPath);
					dct = clipped.getColumns().get(clipped.findColumnIndex("class"));
					summary = GeoProcessor.SummarisePolygons(clipped, dct);
					if (summary.numPolygons() > 0)
					{
						// Class strings "1" and "2" go to separate keys, and any other class is
						// ignored.
						for (int i = 0; i < summary.numPolygons(); i++)
						{
							poly = summary.getPolygon(i);
							row = summary.getRow(poly.getReference());
							if (row.get(0).getString().equals("1")) bioData.put("hmpass", twoPlaces.format(GeoProcessor.CalculateArea(poly) / 10000.0));
							else if (row.get(0).getString().equals("2")) bioData.put("lmpass", twoPlaces.format(GeoProcessor.CalculateArea(poly) / 10000.0));
						}						
					}
				}
				
			} catch (Exception e) {e.printStackTrace();}
		}
		
		return bioData;
	}
	
	/**
	 * The zoom buttons zoom about the centre. The report button acts only while a feature is
	 * selected.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Object caller = e.getSource();
		if (caller == zoomInButton)
		{
			zoom(true, 0, 0);
		} else if (caller == zoomOutButton)
		{
			zoom(false, 0, 0);
		} else if ((caller == reportButton) && (selectedFeature != null))
		{
			try
			{
				HashMap<String, String> bioData = calcSelection();
				
				Set<Map.Entry<String, String>> entries = bioData.entrySet(); 
				
				String encodedURL = "";
				
				// Each non-null entry becomes "&key=value" with only the value URL-encoded. The
				// order follows the HashMap's iteration, so the parameters come out in no fixed
				// order.
				for (Iterator<Map.Entry<String, String>> it = entries.iterator(); it.hasNext();)
				{
					Map.Entry<String, String> entry = it.next();
					if (entry.getValue() != null) encodedURL += "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
				}

				String selectionSource = URLEncoder.encode(selectedFeature.getURL().toString(), "UTF-8");
				
				// The leading '/' keeps only the host of the layer set's URL, giving e.g.
				// "/module/enviro?reporter=<encoded selection>&rel=12.50", which the browser opens
				// in a new window.
				URL url = new URL(rootNode.getLayerSet().getURL(), "/module/enviro?reporter=" + selectionSource + encodedURL);
				getAppletContext().showDocument(url, "_blank");
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		Rectangle rect = new Rectangle(0, 0, renderPanel.getWidth(), renderPanel.getHeight());
		double zoom = rootNode.getLayerSet().getPreferredPixelSizes().get(zoomIndex);
		
		// The cursor's offset from the centre in map units, with y flipped, is passed to zoom() so
		// the point under the cursor stays put.
		double deltaX = (e.getX() - rect.x - rect.width / 2) * zoom;
		double deltaY = -(e.getY() - rect.y - rect.height / 2) * zoom;
		
		int motion = e.getWheelRotation();
		// A negative rotation zooms out and a positive one zooms in. A zero rotation is ignored.
		if (motion < 0)
		{
			zoom(false, deltaX, deltaY);
		} else if (motion > 0)
		{
			zoom(true, deltaX, deltaY);
		}
	}

	@Override
	public void tileImageCacheRenderFinished(TileImageCache tic)
	{
		// The cache finished an image in the background, so the panel is repainted to show it.
		renderPanel.repaint();
	}

	@Override
	public void valueChanged(TreeSelectionEvent arg0)
	{
		// Asks the cache to render the current view again, so a change made through the tree can
		// show on the map.
		double zoom = rootNode.getLayerSet().getPreferredPixelSizes().get(zoomIndex);
		Rectangle rect = new Rectangle(0, 0, renderPanel.getWidth(), renderPanel.getHeight());
		imageCache.notifyDraw(renderPanel, centreX - rect.width * zoom / 2.0, centreY - rect.height * zoom / 2.0, zoom, rect.width, rect.height);
	}
	
}
