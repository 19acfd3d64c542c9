/*
 * Adapts the layer-set and raster-layer hierarchy to Swing's TreeNode. The constructor fixes
 * whether a node wraps a layer set, which makes a branch, or a raster layer, which makes a leaf. A
 * branch's children are built on the first child query by loading its layer set and wrapping each
 * child. Visibility starts from the wrapped object's default and is changed through setVisible.
 * getVisibleRasterLayers walks only the visible part of the subtree.
 */
package lannebex;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

public final class LayerTreeNode implements TreeNode 
{
	private boolean visible = false;
	private boolean isLayerSet = true;
	private LayerTreeNode parent = null;
	private boolean loaded = false;
	private ArrayList<LayerTreeNode> children = null;
	
	/**
	 * These fields are package-private so the renderer reads them directly. Only the field
	 * matching the constructor used is non-null.
	 */
	LayerSet layerSet = null;
	RasterLayer rasterLayer = null;
	
	public LayerTreeNode(LayerSet aLayerSet, LayerTreeNode aParent) {
		layerSet = aLayerSet;
		parent = aParent;
		visible = aLayerSet.getDefaultVisible();
		isLayerSet = true;
	}
	public LayerTreeNode(RasterLayer aLayer, LayerTreeNode aParent) {
		rasterLayer = aLayer;
		parent = aParent;
		visible = aLayer.getDefaultVisible();
		isLayerSet = false;
	}
	
	public RasterLayer getRasterLayer() { return rasterLayer; }
	public LayerSet getLayerSet() { return layerSet; }
	
	private void load()
	{
		// Loading runs at most once. loaded is set even when layerSet.load throws, so a failure is
		// not retried.
		if(loaded) return;
		if(isLayerSet)
		{
			// Exceptions are printed rather than thrown because the TreeNode methods that trigger
			// loading cannot throw checked exceptions.
			try { layerSet.load(); }
			catch(Exception e) { e.printStackTrace(); }
			ArrayList<Object> layerSetChildren = layerSet.getChildren();
			if(layerSetChildren != null)
			{
				// LayerSet.load inserts each entry at index 0, so children appear in reverse order
				// of the layer-set file.
				children = new ArrayList<LayerTreeNode>(layerSetChildren.size());
				for(int i = 0; i < layerSetChildren.size(); i++)
				{
					Object child = layerSetChildren.get(i);
					if(child instanceof LayerSet)
					{
						LayerSet cls = (LayerSet)child;
						LayerTreeNode childNode = new LayerTreeNode(cls, this);
						children.add(childNode);
					}
					else if(child instanceof RasterLayer)
					{
						RasterLayer crl = (RasterLayer)child;
						LayerTreeNode childNode = new LayerTreeNode(crl, this);
						children.add(childNode);
					}
				}			
			}	
		}
		else {
			try { rasterLayer.load(); }
			catch(Exception e) { e.printStackTrace(); }
		}
		loaded = true;
	}
	
	public boolean isVisible() { return visible; }
	
	public void setVisible(boolean vis) { visible = vis; }
	
	/**
	 * A hidden branch hides every raster beneath it, whatever their own flags. For a visible set A
	 * holding a hidden set B and a visible raster R, the result is only R.
	 */
	public ArrayList<RasterLayer> getVisibleRasterLayers()
	{
		if(!isLayerSet) return null;
		if(!loaded) load();
		
		ArrayList<RasterLayer> visibleRasters = new ArrayList<RasterLayer>(10);
		for(int i = 0; i < children.size(); i++) {
			LayerTreeNode child = children.get(i);
			if(child.isVisible())
			{
				if(child.isLeaf())
					visibleRasters.add(child.rasterLayer);
				else visibleRasters.addAll(child.getVisibleRasterLayers());
			}
		}
		return visibleRasters;
	}

	@Override
	public Enumeration children() {
		if(!isLayerSet) return null;
		if(!loaded) load();
		return IteratorEnumeration.enumeration(children.iterator());
	}

	@Override
	public boolean getAllowsChildren() { return isLayerSet; }

	@Override
	public TreeNode getChildAt(int index) {
		if(!isLayerSet) return null;
		if(!loaded) load();
		return children.get(index);
	}

	@Override
	public int getChildCount() {
		if(!isLayerSet) return 0;
		if(!loaded) load();
		return children.size();
	}

	@Override
	public int getIndex(TreeNode node) {
		if(!isLayerSet) return -1;
		if(!loaded) load();
		for(int i = 0; i < children.size(); i++)
			if(node == children.get(i))
				return i;
		return -1;
	}

	@Override
	public TreeNode getParent() { return parent; }

	@Override
	public boolean isLeaf() {	return !isLayerSet; }

}
