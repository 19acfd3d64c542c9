/*
 * Draws each LayerTreeNode as a white panel with a check box and also handles clicks on those
 * check boxes. A visible raster leaf gets a legend image below its box. A layer-set row takes the
 * default renderer's label next to its box. The renderer listens for mouse clicks on its tree,
 * because the returned panel is only painted and never receives events. A click near a row's left
 * edge flips the node's visibility, expands or collapses the row, reloads the model and notifies
 * the selection listener. One panel, check box and legend component are reused for every cell, so
 * each call overwrites the previous cell's content.
 */
package lannebex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class LayerTreeCellRenderer extends MouseAdapter implements TreeCellRenderer, ItemListener 
{
	private JPanel panel = null;
	private JCheckBox checkBox = null;
	private ImageComponent legend = null;
	/**
	 * Static, so all renderer instances share one cache keyed by legend URL. A failed read is not
	 * stored, so it is tried again on every paint.
	 */
	private static Hashtable<URL,BufferedImage> legends = new Hashtable<URL,BufferedImage>();
	private DefaultTreeCellRenderer defaultRenderer = new DefaultTreeCellRenderer();
	private JTree tree = null;
	/**
	 * A click counts as a check-box click only within this width, the default check box's
	 * preferred width, from the row's left edge.
	 */
	private int hotspot = new JCheckBox().getPreferredSize().width;
	private TreeSelectionListener listener;
	
	private static BufferedImage getImage(URL url)
	{
		if(legends.containsKey(url)) return legends.get(url);
		BufferedImage img = null;
		// Any read failure goes to the catch and yields null. This includes ImageIO.read returning
		// null, which Hashtable.put rejects.
		try {
			img = ImageIO.read(URLDataCache.getInstance().getInputStream(url));
			legends.put(url, img);
		}
		catch(Exception e) {}
		return img;
	}
	
	public LayerTreeCellRenderer(JTree tr, TreeSelectionListener l) {
		tree = tr;
		tree.addMouseListener(this);
		listener = l;
		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBackground(Color.WHITE);
		checkBox = new JCheckBox("a cell");
		checkBox.addItemListener(this);
		checkBox.setBackground(Color.WHITE);
		legend = new ImageComponent(null);
	}

	public void mouseClicked(MouseEvent me)
    {
        TreePath path = tree.getPathForLocation(me.getX(), me.getY());
        if(path == null)
        	return;
        
        // This ignores clicks on the title so they only select the row. For example, with the row
        // at x=20 and a hotspot of 21, only clicks at x up to 41 toggle.
        if(me.getX() > (tree.getPathBounds(path).x + hotspot)) return;
        Object obj = path.getLastPathComponent();
        if(obj instanceof LayerTreeNode)
        {
            LayerTreeNode node = (LayerTreeNode)obj;
            node.setVisible(!node.isVisible());
            if(node.isVisible())
            	tree.expandPath(path);
            else tree.collapsePath(path);
            // The reload makes the tree re-measure the node, whose height changes when a legend
            // appears or disappears.
            if(tree.getModel() instanceof DefaultTreeModel) {
            	DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
            	model.reload(node);
            }            
            // The listener receives a null event and must not dereference it.
            listener.valueChanged(null);
            tree.treeDidChange(); // update display
        }        
    }

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		LayerTreeNode node = (LayerTreeNode)value;	
		// A height of -1 sizes each row by its renderer's preferred height, which legend rows need
		// because they are taller.
		tree.setRowHeight(-1);	
		panel.removeAll();
		
		if(leaf)
		{
			// Leaves are raster nodes, so rasterLayer is the non-null field here.
			checkBox.setText(node.rasterLayer.getTitle());
			checkBox.setSelected(node.isVisible());
			panel.add(checkBox, BorderLayout.WEST);
			if(node.isVisible()) {
				URL legendURL = node.rasterLayer.getLegendURL();
				if(legendURL != null) {
					legend.setImage(getImage(legendURL));
					panel.add(legend, BorderLayout.SOUTH);
				}
			}
		}
		else
		{	
			checkBox.setText("");
			checkBox.setSelected(node.isVisible());
			// The default renderer supplies the icon and selection highlight for branch rows, with
			// the layer set's title as text.
			Component c = defaultRenderer.getTreeCellRendererComponent(tree, 
					node.layerSet.getTitle(), sel, expanded, leaf, row, hasFocus);
			panel.add(checkBox, BorderLayout.WEST);
			panel.add(c,BorderLayout.CENTER);
		}
		panel.invalidate();
		return panel;
	}

	/**
	 * This is left empty because the check box is only a painted stamp. Toggling happens in
	 * mouseClicked.
	 */
	@Override
	public void itemStateChanged(ItemEvent event) {		
	}
}
