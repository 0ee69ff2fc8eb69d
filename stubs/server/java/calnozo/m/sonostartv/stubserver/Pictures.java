// Stand-in for the app's recognition backend, written for tests and the README's start command: pictures.
package calnozo.m.sonostartv.stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/** Draws the catalogue's pictures and reads the colour of uploaded ones. */
final class Pictures {

	static final int WIDTH = 160, HEIGHT = 90;
	private static final int THUMB = 16;

	private Pictures() {
	}

	/** A PNG of the given size filled with one 0xRRGGBB colour. */
	static byte[] png(int rgb) {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/**
	 * The mean 0xRRGGBB colour of an encoded picture (JPEG, PNG, ...): the picture is shrunk to
	 * a 16x16 thumbnail by sampling the centre of each cell, and the thumbnail's pixels are
	 * averaged. -1 when the bytes cannot be decoded.
	 */
	static int meanColour(byte[] data) {
		BufferedImage image;
		try {
			image = ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException | RuntimeException e) {
			return -1;
		}
		if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
			return -1;
		}
		int n = THUMB * THUMB;
		long r = 0, g = 0, b = 0;
		for (int ty = 0; ty < THUMB; ty++) {
			for (int tx = 0; tx < THUMB; tx++) {
				int p = image.getRGB((2 * tx + 1) * image.getWidth() / (2 * THUMB),
						(2 * ty + 1) * image.getHeight() / (2 * THUMB));
				r += (p >> 16) & 0xFF;
				g += (p >> 8) & 0xFF;
				b += p & 0xFF;
			}
		}
		return (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
	}

	/** Euclidean distance of two 0xRRGGBB colours in RGB space. */
	static double distance(int a, int b) {
		int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
		int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
		int db = (a & 0xFF) - (b & 0xFF);
		return Math.sqrt(dr * dr + dg * dg + db * db);
	}
}
