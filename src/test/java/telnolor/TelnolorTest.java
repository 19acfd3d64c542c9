/*
 * Round-trip tests for the archive code. Helpers build seeded, half-repetitive content, write it
 * into a temp folder, pack it with the compressor, then load the archive with the decompressor.
 * Entries are read back by names in mixed case, and the tests check both the bytes and the
 * compression code stored per entry. The second test runs the maker's main on a fixed folder and
 * checks its output the same way.
 */
package telnolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

public class TelnolorTest {

	/**
	 * Fills size bytes from a seeded Random, then overwrites the first half with the repeating run
	 * a to g, so each seed gives the same content and half of it compresses; size 5000 gives 2500
	 * repeating bytes.
	 */
	static byte[] data(int size, long seed) {
		byte[] b = new byte[size];
		new Random(seed).nextBytes(b);
		for (int i = 0; i < size / 2; i++) b[i] = (byte)('a' + i % 7); // half of it compresses
		return b;
	}

	/**
	 * Creates parent folders before writing, so nested names such as tiles/0-1.PNG can be written;
	 * returns the file so calls can pass it straight on.
	 */
	static File put(File dir, String name, byte[] content) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		return f;
	}

	/**
	 * Returns null when the decompressor has no such entry, otherwise drains the stream in
	 * 700-byte reads until read returns zero or less.
	 */
	static byte[] read(TelnolorDecompressor d, String name) throws Exception {
		InputStream is = d.getInputStream(name);
		if (is == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[700];
		for (int n; (n = is.read(buf)) > 0;) out.write(buf, 0, n);
		return out.toByteArray();
	}

	/**
	 * Looks the entry up by the lower-cased name's hashCode first, then by the lower-cased name
	 * itself, matching the case-insensitive naming the reads rely on.
	 */
	static byte compression(TelnolorDecompressor d, String name) {
		return d.entries.get(name.toLowerCase().hashCode()).get(name.toLowerCase()).getCompression();
	}

	@Test
	public void entriesReadBackByNameInAnyCase() throws Exception {
		File dir = Files.createTempDirectory("images").toFile();
		byte[] png = data(5000, 1), text = data(9000, 2), gz = data(3000, 3);
		put(dir, "tiles/0-1.PNG", png);
		put(dir, "layer.gtr", text);
		// The archive sits beside the packed folder, not inside it, so it is not packed into
		// itself.
		File archive = new File(dir.getParentFile(), dir.getName() + ".telnolor");
		TelnolorCompressor zlib = new TelnolorCompressor();
		zlib.addOverrideCompressor("png", TelnolorConstants.NO_COMPRESSION);
		assertTrue(zlib.compress(dir, archive.getPath()));
		TelnolorDecompressor d = new TelnolorDecompressor(archive);
		assertTrue(d.load());
		assertArrayEquals(png, read(d, "Tiles/0-1.png"));
		assertArrayEquals(text, read(d, "LAYER.GTR"));
		assertEquals(TelnolorConstants.NO_COMPRESSION, compression(d, "tiles/0-1.png"));
		assertEquals(TelnolorConstants.ZLIB, compression(d, "layer.gtr"));
		// Holds only if the compressible halves shrink the total below the raw 14000 bytes.
		assertTrue(archive.length() < 5000 + 9000);
		assertNull(read(d, "missing.gtr"));

		put(dir, "more/legend.txt", gz);
		TelnolorCompressor gzip = new TelnolorCompressor();
		gzip.setDefaultCompressor(TelnolorConstants.GZIP);
		assertTrue(gzip.compress(dir, archive.getPath() + "2"));
		d = new TelnolorDecompressor(new File(archive.getPath() + "2"));
		assertTrue(d.load());
		assertArrayEquals(gz, read(d, "More/Legend.TXT"));
		assertArrayEquals(png, read(d, "tiles/0-1.png"));
		assertEquals(TelnolorConstants.GZIP, compression(d, "more/legend.txt"));

		// Loading a plain file or a folder must fail, and so must compressing from a file rather
		// than a folder.
		assertFalse(new TelnolorDecompressor(put(dir, "x.bin", text)).load());
		assertFalse(new TelnolorDecompressor(dir).load());
		assertFalse(new TelnolorCompressor().compress(archive, archive.getPath() + "3"));

		// packed again, with fewer files, over the longer archive
		new File(dir, "more/legend.txt").delete();
		new File(dir, "x.bin").delete();
		assertTrue(gzip.compress(dir, archive.getPath() + "2"));
		d = new TelnolorDecompressor(new File(archive.getPath() + "2"));
		assertTrue(d.load());
		assertEquals(2, d.entries.size());
		assertArrayEquals(text, read(d, "layer.gtr"));
		// entries closed before their end let go of the file
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++) d.getInputStream("layer.gtr").close();
		assertTrue(new File("/proc/self/fd").list().length < open + 25);
	}

	@Test
	public void makerPacksTheExporterFolder() throws Exception {
		// relative to the working folder, as on Linux
		File images = new File("c:/projects/geoice/exporter/images");
		byte[] jpg = data(4000, 4), gtr = data(4000, 5);
		put(images, "aerial/aerial4/1-2.jpg", jpg);
		put(images, "aerial/aerial.gtr", gtr);
		// main takes no arguments and packs the fixed folder filled above.
		TelnolorMaker.main(new String[0]);
		TelnolorDecompressor d = new TelnolorDecompressor(new File("c:/projects/geoice/exporter/pbp.telnolor"));
		assertTrue(d.load());
		assertArrayEquals(jpg, read(d, "aerial/aerial4/1-2.jpg"));
		assertArrayEquals(gtr, read(d, "aerial/aerial.gtr"));
		assertEquals(TelnolorConstants.NO_COMPRESSION, compression(d, "aerial/aerial4/1-2.jpg"));
		assertEquals(TelnolorConstants.ZLIB, compression(d, "aerial/aerial.gtr"));
	}
}
