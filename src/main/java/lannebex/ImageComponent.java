package lannebex;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Paints an image at its own size; with no image it is empty and takes no room.
 */
public class ImageComponent extends JComponent {
	private BufferedImage image;
	
	public ImageComponent(BufferedImage img) {
		setImage(img);
	}
	
	public void setImage(BufferedImage img) {
		image = img;
		if (image == null) {
			setPreferredSize(new Dimension(0, 0));
		}
		else {
			setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
		}
	}
	
	protected void paintComponent(Graphics g) {
		if (image != null) {
			g.drawImage(image, 0, 0, null);
		}
	}
}
