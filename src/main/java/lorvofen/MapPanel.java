/*
 * A panel that hands all of its painting to its listener, with Swing's double buffering turned
 * off.
 */
package lorvofen;

import java.awt.Graphics;

import javax.swing.JPanel;

public class MapPanel extends JPanel {
	MapPanelListener listener;
	
	MapPanel(MapPanelListener panelListener) {
		listener=panelListener;
		setDoubleBuffered(false);
	}
	
	public void paint(Graphics g) {
		listener.paintPanelEvent(g);
	}

}
