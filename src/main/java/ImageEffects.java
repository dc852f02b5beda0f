/*
 * Loads images from resources by index into a name table and caches them, keeps per-map image
 * sets, and queues draw commands in a ring of 200 slots stored as parallel static arrays. Each add
 * method first culls items that fall outside the view at the current TileMap scroll. It then
 * writes only the fields its kind needs into the slot at index and calls advanceEffect, which
 * appends that slot to order and moves index on. drawEffect later reads one slot back and turns
 * its effectType into Graphics calls. Rectangle overlap tests treat y as the bottom edge, as the
 * bottom-left anchor does.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageEffects {
	public static Random random = new Random();
	public static final int CAPACITY = 200;
	public static final String[] imageNames;
	/**
	 * Effect kinds stored in effectType; drawEffect handles kinds 0 to 5, and any other value
	 * draws nothing.
	 */
	public static final byte KIND_0 = 0;
	public static final byte KIND_1 = KIND_0 + 1;
	public static final byte KIND_2 = KIND_1 + 1;
	public static final byte KIND_3 = KIND_2 + 1;
	public static final byte KIND_4 = KIND_3 + 1;
	public static final byte KIND_5 = KIND_4 + 1;
	public static final byte KIND_6 = KIND_5 + 1;
	public static final byte KIND_7 = KIND_6 + 1;
	public static final byte KIND_8 = KIND_7 + 1;
	public static final byte KIND_9 = KIND_8 + 1;
	public static final byte KIND_11 = KIND_9 + 2;
	public static final byte KIND_12 = KIND_11 + 1;
	public static final byte KIND_13 = KIND_12 + 1;
	public static final byte KIND_14 = KIND_13 + 1;
	public static final byte KIND_15 = KIND_14 + 1;
	public static final byte KIND_16 = KIND_15 + 1;
	public static final byte KIND_17 = KIND_16 + 1;
	public static final byte KIND_18 = KIND_17 + 1;
	public static final byte KIND_19 = KIND_18 + 1;
	public static final byte KIND_20 = KIND_19 + 1;
	public static final byte KIND_21 = KIND_20 + 1;
	public static final byte KIND_22 = KIND_21 + 1;
	public static final byte KIND_23 = KIND_22 + 1;
	public static final byte KIND_24 = KIND_23 + 1;
	public static final byte KIND_25 = KIND_24 + 1;
	public static final byte KIND_26 = KIND_25 + 1;
	public static final byte KIND_27 = KIND_26 + 1;
	public static final byte KIND_28 = KIND_27 + 1;
	public static final byte KIND_29 = KIND_28 + 1;
	public static final byte KIND_30 = KIND_29 + 1;
	public static final byte KIND_31 = KIND_30 + 1;
	public static final byte KIND_32 = KIND_31 + 1;
	public static final byte KIND_33 = KIND_32 + 1;
	public static final byte KIND_34 = KIND_33 + 1;
	public static final byte KIND_35 = KIND_34 + 1;
	public static final byte KIND_36 = KIND_35 + 1;
	public static final byte KIND_37 = KIND_36 + 1;
	public static final byte KIND_38 = KIND_37 + 1;
	public static final byte KIND_39 = KIND_38 + 1;
	public static final byte KIND_40 = KIND_39 + 1;
	public static final byte KIND_41 = KIND_40 + 1;
	public static final byte KIND_42 = KIND_41 + 1;
	public static final byte KIND_43 = KIND_42 + 1;
	public static final byte KIND_44 = KIND_43 + 1;
	public static final byte KIND_45 = KIND_44 + 1;
	public static final byte KIND_46 = KIND_45 + 1;
	public static final byte KIND_47 = KIND_46 + 1;
	/**
	 * isOnScreen handles only these two anchors and rejects any other anchor value.
	 */
	public static final int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;
	public static final int ANCHOR_BOTTOM_LEFT = Graphics.BOTTOM | Graphics.LEFT;
	/**
	 * One row per entry of imageNames with four columns: column 0 holds the base image that
	 * getImage loads lazily, and getImageFrame reads the other columns.
	 */
	private static Image[][] imageCache;
	private static Image[] cachedImages;
	/**
	 * Ten map slots, each an array of frames by four columns; the loaders and createSpriteFrames
	 * fill only column 0.
	 */
	private static Image[][][] mapImages = new Image[10][][];
	/**
	 * MODE_0 is the frame number getImageFrame treats as the base image.
	 */
	public static final byte MODE_0 = 0;
	public static final byte MODE_1 = MODE_0 + 1;
	public static final byte MODE_2 = MODE_1 + 1;
	public static final byte MODE_3 = MODE_2 + 1;
	public static final byte STATE_0 = 0;
	public static final byte STATE_1 = STATE_0 + 1;
	public static final byte STATE_2 = STATE_1 + 1;
	public static final byte STATE_3 = STATE_2 + 1;
	public static final byte STATE_4 = STATE_3 + 1;
	public static final byte STATE_5 = STATE_4 + 1;
	/**
	 * Number of effect slots; every per-slot array below and order share this length.
	 */
	public static final int POOL_SIZE = 200;
	/**
	 * Next slot to write; it wraps to 0 after slot 199, so the 201st effect reuses the first
	 * slot's arrays.
	 */
	static int index = 0;
	/**
	 * Slots in the order they were added; only the first count entries are meaningful.
	 */
	public static int[] order = new int[POOL_SIZE];
	/**
	 * Grows by one per queued effect; order has POOL_SIZE entries, so it must be set back to zero
	 * before a 201st effect is added.
	 */
	public static short count = 0;
	static short[] x = new short[POOL_SIZE];
	static short[] y = new short[POOL_SIZE];
	/**
	 * Source region inside the image for KIND_5 slots, together with srcX and srcY.
	 */
	static short[] regionWidth = new short[POOL_SIZE];
	static short[] regionHeight = new short[POOL_SIZE];
	static short[] srcX = new short[POOL_SIZE];
	static short[] srcY = new short[POOL_SIZE];
	/**
	 * Size of a shape, or the end point of the line for KIND_3.
	 */
	static short[] width = new short[POOL_SIZE];
	static short[] height = new short[POOL_SIZE];
	/**
	 * Arc sizes of a round rectangle for KIND_0, or start angle and arc angle for KIND_2.
	 */
	static short[] arc_width = new short[POOL_SIZE];
	static short[] arc_height = new short[POOL_SIZE];
	static short[] zOrder = new short[POOL_SIZE];
	static short[] imageIndex = new short[POOL_SIZE];
	static int[] anchor = new int[POOL_SIZE];
	static byte[] transform = new byte[POOL_SIZE];
	static boolean[] solidFill = new boolean[POOL_SIZE];
	static int[] rgb = new int[POOL_SIZE];
	/**
	 * Text drawn for KIND_4 slots.
	 */
	static String[] textContent = new String[POOL_SIZE];
	static byte[] effectType = new byte[POOL_SIZE];
	public static final byte LAYER_15 = 15;
	public static final byte LAYER_14 = LAYER_15 - 1;
	public static final byte LAYER_13 = LAYER_14 - 1;
	public static final byte LAYER_12 = LAYER_13 - 1;
	public static final byte LAYER_11 = LAYER_12 - 1;
	public static final byte LAYER_10 = LAYER_11 - 1;
	public static final byte LAYER_9 = LAYER_10 - 1;
	public static final byte LAYER_8 = LAYER_9 - 1;
	public static final byte LAYER_7 = LAYER_8 - 1;
	public static final byte LAYER_6 = LAYER_7 - 1;
	public static final byte LAYER_5 = LAYER_6 - 1;
	public static final byte LAYER_4 = LAYER_5 - 1;
	public static final byte LAYER_3 = LAYER_4 - 1;
	public static final byte LAYER_2 = LAYER_3 - 1;
	public static final byte LAYER_1 = LAYER_2 - 1;
	public static final byte LAYER_0 = LAYER_1 - 1;

	static {
		imageNames = new String[] {"beijing1", "beijing2", "bg", "blood", "boat", "bosk", "boss", "bossball", "bottle", "cloud", "cp", "dust", "effect", "enemydead", "fires", "fireseffect", "game1", "headinterface", "interface", "jumpeffect", "loading", "logo", "menu", "monternet", "organ1", "organ1effect", "organ2", "organ2effect", "organ3", "organ3effect", "organ4", "organ4effect", "organ5", "organ5effect", "organ6", "organeffect", "rod", "role", "roledead", "sea", "sp", "spring", "stab", "tree", "trees", "water", "water2", "zi"};
		// The cache is sized from the name table, so an image id is simply an index into
		// imageNames.
		imageCache = new Image[imageNames.length][4];
		cachedImages = new Image[imageNames.length];
	}

	/**
	 * Loads /images/<name>.png on first use and keeps it; if loading fails the slot stays null and
	 * the next call tries again.
	 */
	public static Image getImage(int i) {
		if (imageCache[i][0] == null) {
			imageCache[i][0] = loadImage(imageNames[i]);
		}
		return imageCache[i][0];
	}

	/**
	 * Loads the base image first; for frame 0 an empty column yields the base image, while other
	 * frames return whatever is stored in that column, possibly null.
	 */
	public static Image getImageFrame(int imageId, int frame) {
		Image image = getImage(imageId);
		if (imageCache[imageId][frame] == null) {
			switch (frame) {
				case MODE_0:
					return image;
				default:
					break;
			}
		}
		return imageCache[imageId][frame];
	}

	/**
	 * Map image ids pack slot and frame as slot*200+frame; for example 405 gives mapImages[2][5].
	 */
	public static Image getMapImage(int mapImageId, int variant) {
		int id = mapImageId / 200;
		int frame = mapImageId % 200;
		return mapImages[id][frame][variant];
	}

	/**
	 * Replaces the whole map slot, so earlier images in it are dropped; a file that fails to load
	 * leaves its entry null without reporting it, and the images are reached later through
	 * getMapImage.
	 */
	public static Image[] loadMap0Images(String[] filename, int mapId) {
		mapImages[mapId] = null;
		mapImages[mapId] = new Image[filename.length][4];
		for (int i = 0; i < filename.length; i++) {
			try {
				mapImages[mapId][i][0] = Image.createImage(new StringBuffer().append("/images/map0/").append(filename[i]).append(".png").toString());
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * Same as loadMap0Images but reads from /images/map1/.
	 */
	public static Image[] loadMap1Images(String[] filename, int mapId) {
		mapImages[mapId] = null;
		mapImages[mapId] = new Image[filename.length][4];
		for (int i = 0; i < filename.length; i++) {
			try {
				mapImages[mapId][i][0] = Image.createImage(new StringBuffer().append("/images/map1/").append(filename[i]).append(".png").toString());
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * Same as loadMap0Images but reads from /images/map2/.
	 */
	public static Image[] loadMap2Images(String[] filename, int mapId) {
		mapImages[mapId] = null;
		mapImages[mapId] = new Image[filename.length][4];
		for (int i = 0; i < filename.length; i++) {
			try {
				mapImages[mapId][i][0] = Image.createImage(new StringBuffer().append("/images/map2/").append(filename[i]).append(".png").toString());
			} catch (IOException e) {
			}
		}
		return null;
	}

	public static Image createBlankImage(int imageWidth, int imageHeight) {
		return Image.createImage(imageWidth, imageHeight);
	}

	/**
	 * Any exception is printed and turned into null, so callers such as getImage must expect null.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage(new StringBuffer().append("/images/").append(name).append(".png").toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Cuts one sub-image per rectangle {x, y, width, height} from the base image into the map
	 * slot, replacing what the slot held.
	 */
	public static void createSpriteFrames(int imageId, short[][] frameRects, int mapSlot, boolean dynamic) {
		mapImages[mapSlot] = new Image[frameRects.length][4];
		for (int j = 0; j < frameRects.length; ++j) {
			mapImages[mapSlot][j][0] = Image.createImage(getImage(imageId), frameRects[j][0], frameRects[j][1], frameRects[j][2], frameRects[j][3], 0);
		}
		// Drops the cached source image once its frames are cut; a later getImage reloads it from
		// resources.
		resetImageSlot(imageId);
	}

	/**
	 * A fresh four-column row makes the next getImage for this id load the file again.
	 */
	public static void resetImageSlot(int imageId) {
		imageCache[imageId] = null;
		imageCache[imageId] = new Image[4];
	}

	/**
	 * Clears every image cache at once; all images are loaded again on next use.
	 */
	public static void resetCaches() {
		imageCache = null;
		cachedImages = null;
		imageCache = new Image[imageNames.length][4];
		cachedImages = new Image[imageNames.length];
	}

	/**
	 * Text is queued without the on-screen test, so it is always added.
	 */
	public static void addTextEffect(byte effectType, String text, int posX, int posY, int anchor, int rgb, int zOrder) {
		textContent[index] = text;
		ImageEffects.effectType[index] = effectType;
		x[index] = (short) posX;
		y[index] = (short) posY;
		ImageEffects.anchor[index] = anchor;
		ImageEffects.rgb[index] = rgb;
		ImageEffects.zOrder[index] = (short) zOrder;
		advanceEffect();
	}

	/**
	 * Fields this method does not write keep the values from the slot's earlier use.
	 */
	public static void addRoundShapeEffect(byte effectType, int x, int y, int width, int height, int arcWidth, int arcHeight, boolean fill, int anchor, int rgb, int zOrder) {
		if (!isOnScreen(x, y, width, height, anchor)) {
			return;
		}
		ImageEffects.effectType[index] = effectType;
		ImageEffects.x[index] = (short) x;
		ImageEffects.y[index] = (short) y;
		ImageEffects.width[index] = (short) width;
		ImageEffects.height[index] = (short) height;
		arc_width[index] = (short) arcWidth;
		arc_height[index] = (short) arcHeight;
		solidFill[index] = fill;
		ImageEffects.anchor[index] = anchor;
		ImageEffects.rgb[index] = rgb;
		ImageEffects.zOrder[index] = (short) zOrder;
		advanceEffect();
	}

	/**
	 * Writes neither solidFill nor the arc fields, so drawEffect uses the values left in the slot
	 * by its last user.
	 */
	public static void addShapeEffect(byte shapeType, int posX, int posY, int shapeWidth, int shapeHeight, int anchor, int rgb, int zOrder) {
		if (!isOnScreen(posX, posY, shapeWidth, shapeHeight, anchor)) {
			return;
		}
		effectType[index] = shapeType;
		x[index] = (short) posX;
		y[index] = (short) posY;
		width[index] = (short) shapeWidth;
		height[index] = (short) shapeHeight;
		ImageEffects.anchor[index] = anchor;
		ImageEffects.rgb[index] = rgb;
		ImageEffects.zOrder[index] = (short) zOrder;
		advanceEffect();
	}

	/**
	 * Unlike addShapeEffect, this sets solidFill but leaves the arc fields as the slot last held
	 * them.
	 */
	public static void addFilledShapeEffect(byte shapeType, int posX, int posY, int shapeWidth, int shapeHeight, boolean fill, int anchorValue, int color, int zOrder) {
		if (!isOnScreen(posX, posY, shapeWidth, shapeHeight, anchorValue)) {
			return;
		}
		effectType[index] = shapeType;
		x[index] = (short) posX;
		y[index] = (short) posY;
		width[index] = (short) shapeWidth;
		height[index] = (short) shapeHeight;
		anchor[index] = anchorValue;
		rgb[index] = color;
		solidFill[index] = fill;
		ImageEffects.zOrder[index] = (short) zOrder;
		advanceEffect();
	}

	/**
	 * Culls with the full image size and queues the whole image as the region, starting at 0,0.
	 */
	public static void addImageEffect(int imageId, int posX, int posY, int anchorValue, byte transformValue, int zOrder) {
		if (!isOnScreen(posX, posY, getImage(imageId).getWidth(), getImage(imageId).getHeight(), anchorValue)) {
			return;
		}
		imageIndex[index] = (short) imageId;
		x[index] = (short) posX;
		y[index] = (short) posY;
		srcX[index] = 0;
		srcY[index] = 0;
		regionWidth[index] = (short) getImage(imageId).getWidth();
		regionHeight[index] = (short) getImage(imageId).getHeight();
		anchor[index] = anchorValue;
		transform[index] = transformValue;
		ImageEffects.zOrder[index] = (short) zOrder;
		effectType[index] = KIND_5;
		advanceEffect();
	}

	/**
	 * Culls with the region size, not the full image size.
	 */
	public static void addClippedImageEffect(int imageId, int posX, int posY, int srcX, int srcY, int regionWidth, int regionHeight, int anchorValue, byte transformValue, int zOrder) {
		if (!isOnScreen(posX, posY, regionWidth, regionHeight, anchorValue)) {
			return;
		}
		imageIndex[index] = (short) imageId;
		x[index] = (short) posX;
		y[index] = (short) posY;
		ImageEffects.srcX[index] = (short) srcX;
		ImageEffects.srcY[index] = (short) srcY;
		ImageEffects.regionWidth[index] = (short) regionWidth;
		ImageEffects.regionHeight[index] = (short) regionHeight;
		anchor[index] = anchorValue;
		transform[index] = transformValue;
		ImageEffects.zOrder[index] = (short) zOrder;
		effectType[index] = KIND_5;
		advanceEffect();
	}

	/**
	 * Region is {srcX, srcY, width, height}; byte values limit each entry to -128..127.
	 */
	public static void addByteImageEffect(int imageId, int posX, int posY, byte[] region, int anchorValue, byte transformValue, int zOrder) {
		if (!isOnScreen(posX, posY, region[2], region[3], anchorValue)) {
			return;
		}
		imageIndex[index] = (short) imageId;
		x[index] = (short) posX;
		y[index] = (short) posY;
		srcX[index] = region[0];
		srcY[index] = region[1];
		regionWidth[index] = region[2];
		regionHeight[index] = region[3];
		anchor[index] = anchorValue;
		transform[index] = transformValue;
		ImageEffects.zOrder[index] = (short) zOrder;
		effectType[index] = KIND_5;
		advanceEffect();
	}

	/**
	 * Same as addByteImageEffect with a short region array.
	 */
	public static void addShortImageEffect(int imageId, int posX, int posY, short[] region, int anchorValue, byte transformValue, int zOrder) {
		if (!isOnScreen(posX, posY, region[2], region[3], anchorValue)) {
			return;
		}
		imageIndex[index] = (short) imageId;
		x[index] = (short) posX;
		y[index] = (short) posY;
		srcX[index] = region[0];
		srcY[index] = region[1];
		regionWidth[index] = region[2];
		regionHeight[index] = region[3];
		anchor[index] = anchorValue;
		transform[index] = transformValue;
		ImageEffects.zOrder[index] = (short) zOrder;
		effectType[index] = KIND_5;
		advanceEffect();
	}

	/**
	 * Same as addByteImageEffect with an int region array; values are narrowed to short.
	 */
	public static void addIntImageEffect(int imageId, int posX, int posY, int[] region, int anchorValue, byte transformValue, int zOrder) {
		if (!isOnScreen(posX, posY, region[2], region[3], anchorValue)) {
			return;
		}
		imageIndex[index] = (short) imageId;
		x[index] = (short) posX;
		y[index] = (short) posY;
		srcX[index] = (short) region[0];
		srcY[index] = (short) region[1];
		regionWidth[index] = (short) region[2];
		regionHeight[index] = (short) region[3];
		anchor[index] = anchorValue;
		transform[index] = transformValue;
		ImageEffects.zOrder[index] = (short) zOrder;
		effectType[index] = KIND_5;
		advanceEffect();
	}

	/**
	 * Fetches the image before culling, so even off-screen calls may load it from resources.
	 */
	public static void drawImageRegion(Graphics g, int imageId, int posX, int posY, int srcX, int srcY, int regionWidth, int regionHeight, int anchorValue, int mirror) {
		// ids from 200 upwards refer to map images
		Image image = imageId >= 200 ? getMapImage(imageId, 0) : getImage(imageId);
		if (!isOnScreen(posX, posY, regionWidth, regionHeight, anchorValue)) {
			return;
		}
		int transformValue;
		// Maps the mirror code to MIDP Sprite transforms: 1 gives TRANS_MIRROR (value 2), 2 gives
		// TRANS_MIRROR_ROT180 (value 1), 3 gives TRANS_ROT180, and anything else gives none.
		switch (mirror) {
			case 1:
				transformValue = 2;
				break;
			case 2:
				transformValue = 1;
				break;
			case 3:
				transformValue = 3;
				break;
			default:
				transformValue = 0;
				break;
		}
		// Empty regions and negative source offsets draw nothing.
		if (regionWidth <= 0 || regionHeight <= 0 || srcX < 0 || srcY < 0) {
			return;
		}
		// Clamps the region to the image; for a 64-wide image, srcX 48 with width 32 draws only 16
		// columns.
		if (srcX + regionWidth > image.getWidth()) {
			regionWidth = image.getWidth() - srcX;
		}
		if (srcY + regionHeight > image.getHeight()) {
			regionHeight = image.getHeight() - srcY;
		}
		g.drawRegion(image, srcX, srcY, regionWidth, regionHeight, transformValue, posX, posY, anchorValue);
	}

	// Checks against a 240x320 view at the current scroll offset
	public static final boolean isOnScreen(int posX, int posY, int objWidth, int objHeight, int anchorValue) {
		// Compares world positions minus the scroll offset with the screen size; all comparisons
		// are strict, so an item that only touches an edge counts as off screen.
		switch (anchorValue) {
			case ANCHOR_BOTTOM_LEFT:
				// With a bottom anchor posY is the bottom edge: for height 20, a relative bottom
				// of 5 is visible, and so is 330, since it is below 320 + 20.
				if (posX - TileMap.scrollX > -objWidth && posX - TileMap.scrollX < MainGameCanvas.SCREEN_WIDTH && posY - TileMap.scrollY > 0 && posY - TileMap.scrollY < (MainGameCanvas.SCREEN_HEIGHT + objHeight)) {
					return true;
				}
				break;
			case ANCHOR_TOP_LEFT:
				// For top-left, with scrollX 100, posX 90 and width 20, the relative x is -10,
				// which is greater than -20, so the item is visible.
				if (posX - TileMap.scrollX > -objWidth && posX - TileMap.scrollX < MainGameCanvas.SCREEN_WIDTH && posY - TileMap.scrollY > -objHeight && posY - TileMap.scrollY < MainGameCanvas.SCREEN_HEIGHT) {
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Inclusive test, so rectangles that only share an edge count as overlapping; for example x 0
	 * width 10 and x 10 width 5 overlap.
	 */
	public static boolean overlaps(int xA, int yA, int widthA, int heightA, int xB, int yB, int widthB, int heightB) {
		// Inputs give the bottom edge, so the height is subtracted to get the top edge before
		// comparing.
		yA -= heightA;
		yB -= heightB;
		return xA <= (xB + widthB) && xB <= (xA + widthA) && yA <= (yB + heightB) && yB <= (yA + heightA);
	}

	/**
	 * Uses each object's posY as its bottom edge, as overlaps expects.
	 */
	public static boolean collides(GameObject first, GameObject second) {
		if (overlaps(first.posX, first.posY, first.width, first.height, second.posX, second.posY, second.width, second.height)) {
			return true;
		}
		return false;
	}

	public static void drawText(Graphics g, String text, int posX, int posY, int anchorValue, int color) {
		g.setColor(color);
		g.drawString(text, posX, posY, anchorValue);
	}

	 // Records the slot in draw order and moves on in the ring buffer
	 private static void advanceEffect() {
	        order[count++] = index;
	        if (++index == POOL_SIZE) index = 0;
	    }
	/**
	 * zOrder is not read here, so drawing order is decided by the caller, for instance through
	 * order.
	 */
	public static void drawEffect(Graphics g, int slot) {
		int top;

		switch (effectType[slot]) {
			case KIND_0:
				top = y[slot];
				// Any anchor other than top-left makes y the bottom edge; with y 100 and height 30
				// the shape starts at 70.
				if (anchor[slot] != ANCHOR_TOP_LEFT) {
					top = y[slot] - height[slot];
				}
				g.setColor(rgb[slot]);
				if (solidFill[slot]) {
					g.fillRoundRect(x[slot], top, width[slot], height[slot], arc_width[slot], arc_height[slot]);
				} else {
					g.drawRoundRect(x[slot], top, width[slot], height[slot], arc_width[slot], arc_height[slot]);
				}
				break;
			case KIND_1:
				top = y[slot];
				if (anchor[slot] != ANCHOR_TOP_LEFT) {
					top = y[slot] - height[slot];
				}
				g.setColor(rgb[slot]);
				if (solidFill[slot]) {
					g.fillRect(x[slot], top, width[slot], height[slot]);
				} else {
					g.drawRect(x[slot], top, width[slot], height[slot]);
				}
				break;
			case KIND_2:
				top = y[slot];
				if (anchor[slot] != ANCHOR_TOP_LEFT) {
					top = y[slot] - height[slot];
				}
				g.setColor(rgb[slot]);
				if (solidFill[slot]) {
					g.fillArc(x[slot], top, width[slot], height[slot], arc_width[slot], arc_height[slot]);
				} else {
					g.drawArc(x[slot], top, width[slot], height[slot], arc_width[slot], arc_height[slot]);
				}
				break;
			case KIND_3:
				g.setColor(rgb[slot]);
				// The width and height fields carry the line's end point here, not a size.
				g.drawLine(x[slot], y[slot], width[slot], height[slot]);
				break;
			case KIND_4:
				drawText(g, textContent[slot], x[slot], y[slot], anchor[slot], rgb[slot]);
				break;
			case KIND_5:
				drawImageRegion(g, imageIndex[slot], x[slot], y[slot], srcX[slot], srcY[slot], regionWidth[slot], regionHeight[slot], anchor[slot], transform[slot]);
				break;
		}
	}

	/**
	 * The shift binds tighter than &, so this is (bits >> bit) & 1; bits 5 with bit 2 gives true.
	 */
	public static boolean testBit(short bits, byte bit) {
		return (bits >> bit & 1) == 1;
	}

	/**
	 * Resets every cached image whose id is missing from imageIds; an empty array clears them all.
	 */
	public static void releaseUnusedImages(int[] imageIds) {
		for (int i = 0; i < imageCache.length; i++) {
			boolean isUnused = true;
			for (int j = 0; j < imageIds.length; j++) {
				if (imageIds[j] == i) {
					isUnused = false;
					break;
				}
			}
			if (isUnused) {
				resetImageSlot(i);
			}
		}
	}

	/**
	 * Drops every map slot not listed in mapIds; an empty array clears all ten.
	 */
	public static void releaseUnusedMaps(int[] mapIds) {
		for (int i = 0; i < mapImages.length; i++) {
			boolean isUnused = true;
			for (int j = 0; j < mapIds.length; j++) {
				if (mapIds[j] == i) {
					isUnused = false;
					break;
				}
			}
			if (isUnused) {
				mapImages[i] = null;
			}
		}
	}
}
