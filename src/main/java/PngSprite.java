/*
 * Wraps an LCDUI image with an optional source rectangle, a draw transform and an x/y offset, so
 * frames cut from one sheet and their flipped or rotated copies share a single Image. Images come
 * from ResourceLoader bytes or the jar and can be shared through a static cache, or recolored by
 * rewriting the PNG palette chunk and its CRC before decoding. setAnchor and translate move the
 * offset that drawWithAnchor adds to each draw position.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PngSprite {

	/**
	 * Shared by every instance and never cleared here; only the cacheFlag constructor reads or
	 * fills it.
	 */
	public static Hashtable imageCache = new Hashtable();
	public Image image;
	private boolean isRegion = false;
	private int regionX;
	private int regionY;
	public int width;
	public int height;
	public int x;
	public int y;
	public int transform;
	/**
	 * Palettes for recolorPng: row k lists the colors to find, and row k+1 holds the replacements
	 * at the same positions, so row k+1 needs at least as many entries as row k.
	 */
	public static final short[][][] paletteTable = new short[][][] {
		{{38, 66, 187}, {71, 156, 255}},
		{{0, 116, 107}, {71, 255, 145}},
		{{5, 28, 112}, {38, 66, 187}, {71, 156, 255}},
		{{122, 0, 38}, {158, 0, 57}, {237, 28, 36}},
		{{47, 100, 0}, {91, 195, 0}, {150, 255, 57}},
		{{53, 0, 100}, {104, 0, 195}, {161, 57, 255}},
		{{47, 100, 0}, {91, 195, 0}, {150, 255, 57}},
		{{123, 46, 0}, {242, 101, 34}, {253, 198, 137}},
		{{47, 100, 0}, {91, 195, 0}, {150, 255, 57}},
		{{38, 66, 187}, {71, 156, 255}, {0, 255, 255}},
		{{73, 19, 96}, {146, 39, 143}, {234, 124, 238}},
		{{120, 15, 8}, {206, 85, 12}, {255, 132, 57}},
		{{125, 73, 0}, {255, 204, 0}, {255, 247, 153}},
		{{158, 0, 93}, {237, 20, 91}, {254, 139, 177}},
		{{5, 28, 112}, {38, 66, 187}, {95, 203, 253}},
		{{122, 0, 38}, {176, 5, 58}, {252, 71, 63}},
		{{239, 247, 219}, {220, 224, 209}, {197, 195, 189}, {188, 182, 186}, {164, 152, 156}, {148, 125, 155}, {121, 108, 111}, {93, 79, 82}},
		{{253, 230, 183}, {226, 216, 173}, {207, 198, 119}, {189, 182, 106}, {168, 160, 84}, {157, 148, 84}, {137, 129, 71}, {120, 110, 74}},
		{{239, 247, 219}, {220, 224, 209}, {197, 195, 189}, {188, 182, 186}, {164, 152, 156}, {148, 125, 155}, {121, 108, 111}, {93, 79, 82}},
		{{109, 157, 115}, {99, 130, 108}, {84, 98, 93}, {74, 88, 82}, {63, 62, 73}, {60, 44, 66}, {40, 35, 35}, {8, 6, 4}},
		{{5, 28, 112}, {38, 66, 187}, {71, 156, 255}},
		{{5, 5, 5}, {89, 89, 89}, {142, 142, 142}},
		{{120, 120, 140}, {218, 218, 218}},
		{{215, 175, 14}, {255, 254, 0}},
		{{38, 66, 187}, {71, 156, 255}},
		{{215, 175, 14}, {255, 254, 0}},
		{{38, 66, 187}, {71, 156, 255}},
		{{134, 150, 171}, {191, 208, 229}},
		{{38, 66, 187}, {71, 156, 255}},
		{{16, 5, 128}, {131, 45, 163}},
		{{38, 66, 187}, {95, 203, 253}, {255, 242, 0}, {5, 28, 112}},
		{{161, 108, 0}, {245, 211, 0}, {38, 66, 187}, {95, 56, 4}}
	};

	/**
	 * Cuts frame (col, row) out of the source's region; for example, col 2 with frameWidth 16 adds
	 * 32 to source.regionX. x, y and transform keep their defaults of 0 and TRANS_NONE.
	 */
	public PngSprite(PngSprite source, int col, int row, int frameWidth, int frameHeight) {
		this.image = source.image;
		this.width = frameWidth;
		this.height = frameHeight;
		this.regionX = col * frameWidth + source.regionX;
		this.regionY = row * frameHeight + source.regionY;
		this.isRegion = true;
	}

	/**
	 * Copies the geometry and offset, then picks one transform by testing flag bits 1, 2, 4, 8 and
	 * 16 in that order, so flags 3 gives TRANS_MIRROR and flags 0 leaves TRANS_NONE.
	 */
	public PngSprite(PngSprite source, int flags) {
		this.image = source.image;
		this.width = source.width;
		this.height = source.height;
		this.x = source.x;
		this.y = source.y;
		this.regionX = source.regionX;
		this.regionY = source.regionY;
		this.isRegion = source.isRegion;
		this.transform = Sprite.TRANS_NONE;
		if ((flags & 1) != 0) {
			this.transform = Sprite.TRANS_MIRROR;
		} else if ((flags & 2) != 0) {
			this.transform = Sprite.TRANS_MIRROR_ROT180;
		} else if ((flags & 4) != 0) {
			this.transform = Sprite.TRANS_ROT270;
		} else if ((flags & 8) != 0) {
			this.transform = Sprite.TRANS_ROT180;
		} else if ((flags & 16) != 0) {
			this.transform = Sprite.TRANS_ROT90;
		}
	}

	public PngSprite(String name) throws Exception {
		if (this.image == null) {
			this.image = loadImage(name);
		}
		this.width = this.image.getWidth();
		this.height = this.image.getHeight();
		this.isRegion = false;
	}

	/**
	 * The cache key is the name followed by "1".
	 */
	public PngSprite(String name, boolean cacheFlag) throws Exception {
		String key = name + 1;
		// With cacheFlag false the cache is neither read nor filled, so each call decodes its own
		// Image.
		if (cacheFlag) {
			this.image = (Image)imageCache.get(key);
		}
		if (this.image == null) {
			this.image = loadImage(name);
			if (cacheFlag) {
				imageCache.put(key, this.image);
			}
		}
		this.width = this.image.getWidth();
		this.height = this.image.getHeight();
		this.isRegion = false;
	}

	public PngSprite(String name, int colorIndex) throws Exception {
		if (this.image == null) {
			// Index 1 loads the plain image; any other index, including -1 for grayscale, decodes
			// a recolored copy.
			if (colorIndex != 1) {
				this.image = loadRecoloredImage(name, colorIndex);
			} else {
				this.image = loadImage(name);
			}
		}
		this.width = this.image.getWidth();
		this.height = this.image.getHeight();
	}

	public final void setAnchor(int anchor, int refX, int refY) {
		if (this.isRegion) {
			return;
		}
		int horiz = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
		int vert = anchor & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM);
		// A mirrored sprite swaps LEFT and RIGHT, and a TRANS_MIRROR_ROT180 sprite swaps TOP and
		// BOTTOM, so the anchor names the same visual edge after the flip.
		if (this.transform == Sprite.TRANS_MIRROR) {
			if ((horiz & Graphics.LEFT) != 0) {
				horiz = Graphics.RIGHT;
			} else if ((horiz & Graphics.RIGHT) != 0) {
				horiz = Graphics.LEFT;
			}
		} else if (this.transform == Sprite.TRANS_MIRROR_ROT180) {
			if ((vert & Graphics.TOP) != 0) {
				vert = Graphics.BOTTOM;
			} else if ((vert & Graphics.BOTTOM) != 0) {
				vert = Graphics.TOP;
			}
		}
		anchor = horiz | vert;
		// LEFT and TOP leave x and y unchanged. Subtraction binds tighter than >>, so centering
		// computes (refX - width) >> 1; for example, refX 100 and width 20 give 40.
		if ((anchor & Graphics.RIGHT) != 0) {
			this.x = refX - this.width;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			this.x = refX - this.width >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			this.y = refY - this.height;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			this.y = refY - this.height >> 1;
		}
	}

	public final void translate(int dx, int dy) {
		this.x = this.x + dx;
		this.y = this.y + dy;
	}

	public final void draw(Graphics g, int drawX, int drawY) {
		// x and y act as a top-left offset.
		this.drawWithAnchor(g, drawX, drawY, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawWithAnchor(Graphics g, int drawX, int drawY, int anchor) {
		// A non-region sprite has regionX and regionY at 0, so when only a transform is set,
		// drawRegion covers the whole image.
		if (this.isRegion || this.transform != Sprite.TRANS_NONE) {
			g.drawRegion(this.image, this.regionX, this.regionY, this.width, this.height,
				this.transform, drawX + this.x, drawY + this.y, anchor);
		} else {
			g.drawImage(this.image, drawX + this.x, drawY + this.y, anchor);
		}
	}

	// Recolors the raw PNG bytes by replacing palette colors and recomputing CRC32.
	public static final void recolorPng(byte[] raw, int colorIndex) {
		try {
			int idx = 0;
			int crc = -1;
			// Looks for the PLTE chunk-type bytes. If they are absent, idx stays 0, the length
			// read at idx - 4 throws, and the catch returns with the array unchanged.
			for (int pos = 0; pos < raw.length - 3; ++pos) {
				if (raw[pos] == 80 && raw[pos + 1] == 76 && raw[pos + 2] == 84 && raw[pos + 3] == 69) {
					idx = pos;
					break;
				}
			}
			// The PNG chunk CRC covers the type bytes and then the data, starting from all ones
			// (-1) and inverted at the end.
			for (int i = 0; i < 4; ++i) {
				crc = crc32Update(raw[idx + i], crc);
			}
			// The big-endian length sits in the four bytes before the type, the data starts at idx
			// + 4, and the stored CRC follows it; for example, length 9 means three RGB entries
			// and a CRC at idx + 13 to idx + 16.
			int length = (raw[idx - 4] & 255) << 24 | (raw[idx - 3] & 255) << 16
				| (raw[idx - 2] & 255) << 8 | raw[idx - 1] & 255;
			for (int off = 0; off < length; off += 3) {
				int r = raw[idx + 4 + off] & 255;
				int g = raw[idx + 4 + off + 1] & 255;
				int b = raw[idx + 4 + off + 2] & 255;
				if (colorIndex != -1) {
					short[][] srcPalette = paletteTable[colorIndex];
					short[][] dstPalette = paletteTable[colorIndex + 1];
					// A palette entry that matches a source color is replaced by the color at the
					// same position in the next row; other entries stay as they are. If the next
					// row is shorter, the loop throws, stops partway, and no CRC is written.
					for (int col = 0; col < srcPalette.length; ++col) {
						if (srcPalette[col][0] == r && srcPalette[col][1] == g && srcPalette[col][2] == b) {
							raw[idx + 4 + off] = (byte)dstPalette[col][0];
							raw[idx + 4 + off + 1] = (byte)dstPalette[col][1];
							raw[idx + 4 + off + 2] = (byte)dstPalette[col][2];
							break;
						}
					}
				} else {
					// Grayscale uses the integer mean, written to all three channels; for example,
					// (30 + 60 + 90) / 3 = 60.
					r = g = b = (r + g + b) / 3;
					raw[idx + 4 + off] = (byte)r;
					raw[idx + 4 + off + 1] = (byte)g;
					raw[idx + 4 + off + 2] = (byte)b;
				}
				crc = crc32Update(raw[idx + 4 + off], crc);
				crc = crc32Update(raw[idx + 4 + off + 1], crc);
				crc = crc32Update(raw[idx + 4 + off + 2], crc);
			}
			crc = ~crc;
			raw[idx + 4 + length] = (byte)(crc >> 24);
			raw[idx + 4 + length + 1] = (byte)(crc >> 16);
			raw[idx + 4 + length + 2] = (byte)(crc >> 8);
			raw[idx + 4 + length + 3] = (byte)crc;
		} catch (Exception e) {}
	}

	// CRC32 update for a single byte.
	public static final int crc32Update(byte b, int crc) {
		// Bitwise reflected CRC-32 step: eight shifts per byte, XORing in the polynomial constant
		// whenever the bit shifted out is 1.
		crc ^= b & 255;
		for (int i = 0; i < 8; ++i) {
			if ((crc & 1) != 0) {
				crc = crc >>> 1 ^ -306674912;
			} else {
				crc >>>= 1;
			}
		}
		return crc;
	}

	// Load a PNG from the resource loader, falling back to the jar.
	public static final Image loadImage(String name) {
		byte[] data = null;
		try {
			// Bytes held by ResourceLoader are used first; null falls back to the jar resource,
			// and any exception yields null.
			data = ResourceLoader.getBytes(name + ".png");
			if (data == null) {
				return Image.createImage("/" + name + ".png");
			}
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	// Load a PNG's bytes and recolor them with the given palette index (-1 for grayscale).
	public static final Image loadRecoloredImage(String name, int colorIndex) {
		byte[] raw = null;
		try {
			raw = ResourceLoader.getBytes(name + ".png");
			if (raw == null) {
				// The fallback asks for the bare name, without the .png suffix.
				raw = ResourceLoader.readBytes(name);
			}
			if (raw == null) {
				return null;
			}
			// Recoloring a copy leaves the array returned by ResourceLoader unchanged for other
			// loads.
			byte[] copy = new byte[raw.length];
			System.arraycopy(raw, 0, copy, 0, raw.length);
			recolorPng(copy, colorIndex);
			raw = copy;
		} catch (Exception e) {
			return null;
		}
		// This line sits outside the try, so a decoding failure propagates to the caller instead
		// of returning null.
		return Image.createImage(raw, 0, raw.length);
	}
}
