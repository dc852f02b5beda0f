/*
 * Loads a tile map from a resource file, keeps the camera scroll position over it, and queues
 * background, parallax and tile images for drawing. loadMap picks a file and starting scroll,
 * readMapFile parses the grid and per-tile attribute bits, and the image set is then loaded from
 * the parsed labels. Each frame, render paints the backdrop and then the visible tiles, while
 * followTarget or scrollTo moves the camera. The collision queries decode a cell's tile byte and
 * test one attribute bit. View size, tile size and scroll are static, so every instance shares
 * them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Tile bytes store the tile id in the low 6 bits, which index tileAttrs and labels, and a variant
 * in bits 6 and 7; -1 marks an empty cell.
 */
public class TileMap
{

    static final int ZERO_OFFSET = 0;
    static final int CENTER_X = 75;
    static final int CENTER_Y = 272;
    static int viewWidth;
    static int viewHeight;
    static byte tileWidth;
    static byte tileHeight;
    /**
     * Map size in tiles: [0] is the column count and [1] is the row count, each 0 to 255.
     */
    int mapSize[] = new int[2];
    short tileAttrs[];
    String labels[];
    static int scrollX;
    static int scrollY;
    short hitY;
    short cooldown;
    byte loadState;
    byte tileData[];
    byte mapIndex;
    GameCanvas world;
    public static byte scrollSpeed = 20;
    int switchState;
    static int bgOffset = 0;

    /**
     * Drops only the tile grid; tileAttrs and labels stay until the next readMapFile.
     */
    public void unload()
    {
        tileData = null;
    }

    public TileMap(int width, int height, GameCanvas canvas)
    {
        viewWidth = width;
        viewHeight = height;
        setScroll(0, 0);
        world = canvas;
    }

    public static void setScroll(int x, int y)
    {
        scrollX = x;
        scrollY = y;
    }

    /**
     * Indices outside 0 to 6 skip the switch and leave tileData null, which the null checks treat
     * as no map. readMapFile must run before the image loader because it fills labels.
     */
    public void loadMap(int index)
    {
        mapIndex = (byte)index;
        unload();
        loadState = 0;
        switch(mapIndex)
        {
        case 0:
            scrollX = 0;
            scrollY = 176;
            readMapFile("map0.dat");
            ImageEffects.loadMap0Images(labels, 1);
            break;

        case 1:
            scrollX = 0;
            scrollY = 176;
            readMapFile("map1.dat");
            ImageEffects.loadMap0Images(labels, 1);
            break;

        case 2:
            scrollX = 0;
            scrollY = 8;
            readMapFile("map2.dat");
            ImageEffects.loadMap0Images(labels, 1);
            break;

        case 3:
            scrollX = 0;
            scrollY = 176;
            readMapFile("map3.dat");
            ImageEffects.loadMap1Images(labels, 1);
            break;

        case 4:
            scrollX = 0;
            scrollY = 0;
            readMapFile("map4.dat");
            ImageEffects.loadMap2Images(labels, 1);
            break;

        case 5:
            scrollX = 0;
            scrollY = 176;
            readMapFile("map5.dat");
            ImageEffects.loadMap1Images(labels, 1);
            break;

        case 6:
            scrollX = 0;
            scrollY = 32;
            readMapFile("map6.dat");
            ImageEffects.loadMap1Images(labels, 1);
            break;
        }
    }

    /**
     * Fills the view rectangle at the scroll position with colour 0, then draws parallax image 0
     * for maps 0 to 2 or image 1 for maps 3 to 6.
     */
    public void paint(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(scrollX, scrollY, viewWidth, viewHeight);
        switch(mapIndex)
        {
        case 0:
        case 1:
        case 2:
            drawParallaxLayer(0, scrollY, 100, 0);
            break;

        case 4:
        case 5:
        case 3:
        case 6:
            drawParallaxLayer(1, scrollY, 100, 0);
            break;
        }
    }

    /**
     * The grid is column-major (index = column * rows + row), so startIndex is the top-left
     * visible cell. Each column steps by the row count, and two extra cells per axis cover partly
     * visible tiles. Pixel positions come back from the index: with 20 rows and 16-pixel tiles,
     * index 45 is column 2, row 5, so x = 32 and y = 80. Each tile's image id is 200 plus its tile
     * id.
     */
    public void drawTiles()
    {
        if(tileData == null)
            return;
        int startIndex = (scrollX / tileWidth) * mapSize[1] + scrollY / tileHeight;
        int cols = viewWidth / tileWidth + 2;
        int rows = viewHeight / tileHeight + 2;
        for(int col = 0; col < cols; col++)
        {
            int rowStart = startIndex + col * mapSize[1];
            for(int idx = rowStart; idx < rowStart + rows; idx++)
                if(idx < tileData.length && idx >= 0 && tileData[idx] != -1)
                    ImageEffects.addClippedImageEffect(200 + getTileId(tileData[idx]), (idx / mapSize[1]) * tileWidth, (idx % mapSize[1]) * tileHeight, 0, 0, tileWidth, tileHeight, 20, (byte)getTileVariant(tileData[idx]), 20);

        }

    }

    /**
     * The backdrop is drawn first, then the tiles over it, then the per-map tick.
     */
    public void render(Graphics graphics)
    {
        paint(graphics);
        drawTiles();
        tick();
    }

    /**
     * No map index has extra per-frame work; every case returns.
     */
    public void tick()
    {
        switch(mapIndex)
        {
        default:
            return;
        }
    }

    /**
     * The anchor is CENTER_X from the left, or from the right when centered. For example, x = 300
     * uncentered gives scrollX 225. Both axes clamp to 0 and then to map pixels minus view size;
     * the upper clamp runs last, so it wins when the map is smaller than the view.
     */
    public void scrollTo(int x, int y, boolean centered)
    {
        scrollX = !centered ? x - CENTER_X : x - (viewWidth - CENTER_X);
        scrollX = Math.max(scrollX, 0);
        scrollX = Math.min(scrollX, mapSize[0] * tileWidth - viewWidth);
        scrollY = y - CENTER_Y;
        scrollY = Math.max(scrollY, 0);
        scrollY = Math.min(scrollY, mapSize[1] * tileHeight - viewHeight);
    }

    /**
     * The camera eases toward the target by at most scrollSpeed per call and snaps once it is
     * within that distance. For example, with scrollX 0 and x 200 uncentered, the gap of 125 is
     * over 20, so scrollX becomes 20, then 40 on the next call. Horizontal following runs only
     * while Player2.followCamera is set. A target of kind 39 skips all following and only clamps
     * scrollY.
     */
    public void followTarget(Player2 target, int x, int y, boolean centered)
    {
        if(target.kind == 39)
        {
            scrollY = Math.min(scrollY, mapSize[1] * tileHeight - viewHeight);
            return;
        }
        if(Player2.followCamera)
        {
            if(centered)
            {
                if(Math.abs(x - (scrollX + viewWidth - CENTER_X)) <= scrollSpeed)
                    scrollX = x - (viewWidth - CENTER_X);
                else
                {
                    if(x - scrollX < viewWidth - CENTER_X)
                        scrollX -= scrollSpeed;
                    if(x - scrollX > viewWidth - CENTER_X)
                        scrollX += scrollSpeed;
                }
            } else
            if(Math.abs(x - (scrollX + CENTER_X)) <= scrollSpeed)
                scrollX = x - CENTER_X;
            else
            {
                if(x - scrollX > CENTER_X)
                    scrollX += scrollSpeed;
                if(x - scrollX < CENTER_X)
                    scrollX -= scrollSpeed;
            }
            scrollX = Math.max(scrollX, 0);
            scrollX = Math.min(scrollX, mapSize[0] * tileWidth - viewWidth);
        }
        // Vertically the target is kept CENTER_Y pixels below the scroll position, using the same
        // step-or-snap rule.
        if(Math.abs((y - scrollY) - CENTER_Y) > scrollSpeed)
        {
            if((y - scrollY) - CENTER_Y >= scrollSpeed)
                scrollY += scrollSpeed;
            else
                scrollY -= scrollSpeed;
        } else
        {
            scrollY = y - CENTER_Y;
        }
        scrollY = Math.max(scrollY, 0);
        scrollY = Math.min(scrollY, mapSize[1] * tileHeight - viewHeight);
    }

    /**
     * Out-of-map and empty cells count as passable; otherwise the result is attribute bit 10.
     */
    public boolean isPassable(int x, int y)
    {
        if(tileAt(x, y) != -1 && !ImageEffects.testBit(tileAttrs[getTileId(tileAt(x, y))], (byte)10))
            return false;
        return true;
    }

    /**
     * Bit 3 of the tile's attributes; false with no map or on an empty or out-of-map cell. isWater
     * (bit 2) and isGround (bit 0) follow the same pattern.
     */
    public boolean isHazard(int x, int y)
    {
        if(tileData == null)
            return false;
        if(tileAt(x, y) == -1)
            return false;
        if(ImageEffects.testBit(tileAttrs[getTileId(tileAt(x, y))], (byte)3))
            return true;
        return false;
    }

    public boolean isWater(int x, int y)
    {
        if(tileData == null)
            return false;
        if(tileAt(x, y) == -1)
            return false;
        if(ImageEffects.testBit(tileAttrs[getTileId(tileAt(x, y))], (byte)2))
            return true;
        return false;
    }

    public boolean isGround(int x, int y)
    {
        if(tileData == null)
            return false;
        if(tileAt(x, y) == -1)
            return false;
        if(ImageEffects.testBit(tileAttrs[getTileId(tileAt(x, y))], (byte)0))
            return true;
        return false;
    }

    /**
     * For a tile with attribute bit 1, variant 1 or 0 is copied into switchState. Variants 2 and 3
     * leave switchState unchanged but still return true.
     */
    public boolean checkSwitch(int x, int y)
    {
        if(tileAt(x, y) != -1 && ImageEffects.testBit(tileAttrs[getTileId(tileAt(x, y))], (byte)1))
        {
            if(getTileVariant(tileAt(x, y)) == 1)
                switchState = 1;
            else
            if(getTileVariant(tileAt(x, y)) == 0)
                switchState = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Bit 11 decides; no map, empty cells and out-of-map cells all count as walkable.
     */
    public final boolean isWalkable(int x, int y)
    {
        if(tileData == null)
            return true;
        if(tileAt(x, y) != -1 && !ImageEffects.testBit(tileAttrs[getTileId(tileAt(x, y))], (byte)11))
            return false;
        return true;
    }

    /**
     * Tests the player's box, narrowed by its hit insets, against each entity row, which holds a
     * rectangle in [0..3] and a type in [9]. On the first overlap with type 9, the code records
     * hitY 20 pixels above the entity and sets [7] to 1 and [4] to 0, and the call returns false.
     * If the player's kind is 9, the player and the camera are also nudged 5 pixels right.
     */
    public final boolean checkHits(int x, int y)
    {
        if(world.entities == null)
            return true;
        for(int k = 0; k < world.entities.length; k++)
            if(ImageEffects.overlaps(x, y, world.player.width - world.player.hitInsetLeft - world.player.hitInsetRight, world.player.height, world.entities[k][0], world.entities[k][1], world.entities[k][2], world.entities[k][3]) && world.entities[k][9] == 9)
            {
                hitY = (short)(world.entities[k][1] - 20);
                if(world.player.kind == 9)
                {
                    world.player.posX += 5;
                    scrollX += 5;
                }
                world.entities[k][7] = 1;
                world.entities[k][4] = 0;
                return false;
            }

        return true;
    }

    /**
     * Bit 12 decides; no map, empty cells and out-of-map cells all return true.
     */
    public boolean isDeadly(int x, int y)
    {
        if(tileData == null)
            return true;
        if(tileAt(x, y) != -1 && !ImageEffects.testBit(tileAttrs[getTileId(tileAt(x, y))], (byte)12))
            return false;
        return true;
    }

    /**
     * Pixel coordinates are divided into tile coordinates. Any cell outside the grid returns -1,
     * the same value as an empty cell.
     */
    public byte tileAt(int x, int y)
    {
        int tx = x / tileWidth;
        int ty = y / tileHeight;
        if(tx < 0 || tx >= mapSize[0] || ty < 0 || ty >= mapSize[1])
            return -1;
        int index = tx * mapSize[1] + ty;
        return tileData[index];
    }

    public static int getTileVariant(int tile)
    {
        return tile >> 6 & 3;
    }

    public static int getTileFlag(int tile)
    {
        // Shifting left 1 and then right 7 brings bit 6 to the bottom, so 0x40 gives 1.
        return (tile << 1 >> 7) & 1;
    }

    public static int getTileId(int tile)
    {
        return tile & 0x3f;
    }

    /**
     * Reads a byte as 0 to 255, so -1 becomes 255; map dimensions rely on this.
     */
    static int toUnsigned(byte value)
    {
        int result = value;
        if(value < 0)
            result += 256;
        return result;
    }

    /**
     * bgOffset is static and shared, dropping by speed each call and wrapping by one width. For
     * example, with width 100 and speed 3, -99 becomes -102 and then -2. Two copies side by side,
     * shifted by scrollX, cover the gap.
     */
    public static void drawBackground(int imageId, int y, int speed, int layer)
    {
        int width = ImageEffects.getImage(imageId).getWidth();
        int height = ImageEffects.getImage(imageId).getHeight();
        bgOffset -= speed;
        if(bgOffset <= -width)
            bgOffset += width;
        for(int i = 0; i < 2; i++)
            ImageEffects.addClippedImageEffect(imageId, bgOffset + i * width + scrollX, y, 0, 0, width, height, 20, (byte)0, layer);

    }

    /**
     * The offset is scrollX scaled by speed percent and then stepped forward in whole widths until
     * fewer than one width remains behind scrollX. For example, speed 50, scrollX 300 and width
     * 100 give 150, then 250. At speed 100 the offset equals scrollX, so the layer stays fixed in
     * the view.
     */
    public static void drawParallaxLayer(int imageId, int y, int speed, int layer)
    {
        int width = ImageEffects.getImage(imageId).getWidth();
        int height = ImageEffects.getImage(imageId).getHeight();
        int count = viewWidth / width + 2;
        int offset;
        for(offset = (scrollX * speed * 10) / 1000; scrollX - offset >= width; offset += width);
        for(int k = 0; k < count; k++)
            ImageEffects.addClippedImageEffect(imageId, offset + k * width, y, 0, 0, width, height, 20, (byte)0, layer);

    }

    /**
     * Positions are scaled by scale. The loop stops at the first entry past the view's right edge,
     * so entries must be sorted by x for later ones to appear.
     */
    public void drawSprites(int imageId, short data[][], boolean flag, int layer, int scale)
    {
        short frameW = (short)ImageEffects.getImage(imageId).getWidth();
        short frameH = (short)ImageEffects.getImage(imageId).getHeight();
        for(int n = 0; n < data.length; n++)
        {
            int x = data[n][0] * scale;
            int y = data[n][1] * scale;
            if(x > scrollX + viewWidth)
                return;
            if(x + frameW >= scrollX)
                ImageEffects.addClippedImageEffect(imageId, x, y, 0, 0, frameW, frameH, 20, (byte)0, layer);
        }

    }

    /**
     * Rows are [x, y] or [x, y, count]; the first row's length decides the form for all rows. A
     * count tiles the image horizontally that many times. The loop also stops at the first row
     * beyond the right edge.
     */
    public void drawObjects(int imageId, short data[][], boolean flag, int layer)
    {
        int base = 0;
        short frameW = (short)ImageEffects.getImage(imageId).getWidth();
        short frameH = (short)ImageEffects.getImage(imageId).getHeight();
        for(int n = 0; n < data.length; n++)
        {
            byte copies;
            if(data[0].length == 2)
                copies = 1;
            else
                copies = (byte)data[n][2];
            if(data[n][0] > scrollX + viewWidth)
                return;
            if(data[n][0] + frameW * copies >= scrollX)
                for(int c = 0; c < copies; c++)
                    ImageEffects.addClippedImageEffect(imageId, data[n][0] + c * frameW, data[n][1], 0, 0, frameW, frameH, 36, (byte)0, layer);

        }

    }

    /**
     * The file layout is: column count, row count, tile width, tile height (one byte each);
     * columns times rows tile bytes; a short tile count; then, per tile, a length byte, that many
     * name bytes and a short attribute word. The arrays are cleared first, so a failure before
     * their allocation leaves them null. On IOException the trace is printed and any partly read
     * state stays; the stream is closed in every case.
     */
    public void readMapFile(String path)
    {
        tileData = null;
        tileAttrs = null;
        DataInputStream stream = new DataInputStream(GameCanvas.openResource(getClass(), path));
        try
        {
            mapSize[0] = toUnsigned(stream.readByte());
            mapSize[1] = toUnsigned(stream.readByte());
            tileWidth = stream.readByte();
            tileHeight = stream.readByte();
            tileData = new byte[mapSize[0] * mapSize[1]];
            stream.readFully(tileData);
            short tileCount = stream.readShort();
            labels = new String[tileCount];
            tileAttrs = new short[tileCount];
            for(int i = 0; i < tileCount; i++)
            {
                byte nameBytes[] = new byte[stream.readByte()];
                stream.readFully(nameBytes);
                labels[i] = new String(nameBytes);
                tileAttrs[i] = stream.readShort();
            }

        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch(IOException ex)
            {
            }
        }
    }
}
