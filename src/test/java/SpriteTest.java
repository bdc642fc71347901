import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

/** PngSprite: palette recolouring of raw PNG bytes and anchoring with mirrors. */
@RunWith(Emulated.class)
public class SpriteTest {

	/** Offset of the chunk type, or -1. */
	static int chunk(byte[] png, String type) {
		byte[] t = type.getBytes();
		for (int i = 8; i + 4 <= png.length; ++i) {
			if (png[i] == t[0] && png[i + 1] == t[1] && png[i + 2] == t[2] && png[i + 3] == t[3]) return i;
		}
		return -1;
	}

	static int[] palette(byte[] png) {
		int p = chunk(png, "PLTE");
		int n = (png[p - 4] & 255) << 24 | (png[p - 3] & 255) << 16 | (png[p - 2] & 255) << 8 | png[p - 1] & 255;
		int[] rgb = new int[n];
		for (int i = 0; i < n; ++i) rgb[i] = png[p + 4 + i] & 255;
		return rgb;
	}

	/** The PLTE CRC stored after the data matches CRC-32 of its type and data. */
	static void assertPaletteCrc(byte[] png) {
		int p = chunk(png, "PLTE");
		int n = palette(png).length;
		CRC32 crc = new CRC32();
		crc.update(png, p, 4 + n);
		int at = p + 4 + n;
		long stored = (long)(png[at] & 255) << 24 | (png[at + 1] & 255) << 16 | (png[at + 2] & 255) << 8 | png[at + 3] & 255;
		assertEquals(crc.getValue(), stored);
	}

	static void writeChunk(DataOutputStream out, String type, byte[] data) throws Exception {
		out.writeInt(data.length);
		byte[] typed = new byte[4 + data.length];
		System.arraycopy(type.getBytes(), 0, typed, 0, 4);
		System.arraycopy(data, 0, typed, 4, data.length);
		out.write(typed);
		out.writeInt(0);   // a wrong CRC: recolorPng writes its own
	}

	@Test
	public void recolorMapsThePaletteRowAndRewritesTheCrc() throws Exception {
		MapTest.screen();
		// units.png: black, then the three colours of palette row 2, which map onto row 3.
		byte[] raw = ResourceLoader.readBytes("units.png");
		assertArrayEquals(new int[]{0, 0, 0, 38, 66, 187, 5, 28, 112, 71, 156, 255}, palette(raw));
		byte[] png = (byte[])raw.clone();
		PngSprite.recolorPng(png, 2);
		assertArrayEquals(new int[]{0, 0, 0, 158, 0, 57, 122, 0, 38, 237, 28, 36}, palette(png));
		assertPaletteCrc(png);
		int p = chunk(png, "PLTE");
		for (int i = 0; i < png.length; ++i) {
			if (i < p + 4 || i >= p + 4 + 12 + 4) assertEquals("byte " + i, raw[i], png[i]);
		}

		// Grayscale (-1): each entry becomes the integer mean of its channels.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[]{(byte)137, 80, 78, 71, 13, 10, 26, 10});
		writeChunk(out, "IHDR", new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0});
		writeChunk(out, "PLTE", new byte[]{(byte)200, 100, 51, 1, 2, 3, (byte)255, (byte)255, (byte)254});
		writeChunk(out, "IEND", new byte[0]);
		png = bytes.toByteArray();
		PngSprite.recolorPng(png, -1);
		assertArrayEquals(new int[]{117, 117, 117, 2, 2, 2, 254, 254, 254}, palette(png));
		assertPaletteCrc(png);

		// No PLTE (an RGBA image): nothing changes.
		raw = ResourceLoader.readBytes("cursor.png");
		png = (byte[])raw.clone();
		PngSprite.recolorPng(png, 0);
		assertArrayEquals(raw, png);
	}

	@Test
	public void anchorsFollowTheMirror() throws Exception {
		MapTest.screen();
		PngSprite cursor = new PngSprite("cursor");   // 24 x 24, not a region
		PngSprite a = new PngSprite(cursor, 0);
		a.setAnchor(Graphics.RIGHT | Graphics.BOTTOM, 100, 50);
		assertEquals(76, a.x);
		assertEquals(26, a.y);
		a = new PngSprite(cursor, 0);
		a.setAnchor(Graphics.HCENTER | Graphics.TOP, 10, 50);
		assertEquals(-7, a.x);   // (10 - 24) >> 1
		assertEquals(0, a.y);
		a = new PngSprite(cursor, 0);
		a.setAnchor(Graphics.LEFT | Graphics.VCENTER, 10, 50);
		assertEquals(13, a.y);   // (50 - 24) >> 1

		// A horizontal mirror (flag 1) swaps LEFT and RIGHT.
		PngSprite m = new PngSprite(cursor, 1);
		m.setAnchor(Graphics.LEFT | Graphics.BOTTOM, 100, 50);
		assertEquals(76, m.x);
		assertEquals(26, m.y);
		m = new PngSprite(cursor, 1);
		m.setAnchor(Graphics.RIGHT, 100, 50);
		assertEquals(0, m.x);
		// A vertical one (flag 2) turns BOTTOM into TOP.
		m = new PngSprite(cursor, 2);
		m.setAnchor(Graphics.HCENTER | Graphics.BOTTOM, 100, 50);
		assertEquals(38, m.x);
		assertEquals(0, m.y);
		// ... and TOP into BOTTOM.
		m = new PngSprite(cursor, 2);
		m.setAnchor(Graphics.LEFT | Graphics.TOP, 100, 50);
		assertEquals(26, m.y);

		// A region keeps the offset it was cut with.
		PngSprite r = new PngSprite(cursor, 0, 0, 12, 12);
		r.setAnchor(Graphics.RIGHT | Graphics.BOTTOM, 100, 50);
		assertEquals(0, r.x);
		assertEquals(0, r.y);
	}
}
