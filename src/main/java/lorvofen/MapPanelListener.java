/*
 * A callback that draws a MapPanel's contents onto the Graphics it is given.
 */
package lorvofen;

import java.awt.Graphics;

public interface MapPanelListener {
	public void paintPanelEvent(Graphics g);
}
