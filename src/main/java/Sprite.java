/*
 * Holds one placed object or tile: its screen position and image, flags unpacked from a binary
 * record, and an axis-aligned box in isometric space used for overlap tests. The stream
 * constructor parses a record and loads the per-type box from /m/bb. setPosition and translate
 * keep that box in step with moves. save and load write and read runtime state in one fixed field
 * order, so both must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite   {

    public int spriteType;
    public int x;
    public int y;
    public boolean vanishesWhenTaken;
    public int width;
    public int height;
    public int frame;
    public int linkId;
    public Image image;
    public Sprite parent;
    public boolean hasItems;
    public boolean movable;
    public boolean mirrored;
    public boolean selected;
    public boolean hasFrame;
    public boolean locked;
    public boolean solid;
    public boolean normalModeOnly;
    public boolean hardModeOnly;
    public boolean inFront;
    public int offsetX;
    public int offsetY;
    public int index;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    /**
     * Screen-space point of the box center taken from /m/bb; translate moves it and rebuilds the
     * box from it.
     */
    public int screenX;
    public int screenY;
    /**
     * Box extents in isometric space after scaling the raw /m/bb sizes.
     */
    public int sizeX;
    public int sizeY;
    /**
     * Position rotated into isometric space; loadBounds adds the rotated center to it to get minX
     * and minY.
     */
    public int isoX;
    public int isoY;
    public String text;
    public int[] itemIds;

    /**
     * Writes 28 bytes in the order load reads them; spriteType goes out as one signed byte and
     * positions and bounds as 16-bit shorts, so values must fit those ranges to come back
     * unchanged.
     */
    public final void save(DataOutputStream out)
            throws Exception {
        out.writeBoolean(text == null);
        out.writeByte(spriteType);
        out.writeBoolean(hasItems);
        out.writeBoolean(movable);
        out.writeBoolean(mirrored);
        out.writeBoolean(selected);
        out.writeBoolean(hasFrame);
        out.writeBoolean(locked);
        out.writeInt(frame);
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(screenX);
        out.writeShort(screenY);
        out.writeShort(minX);
        out.writeShort(minY);
        out.writeShort(maxX);
        out.writeShort(maxY);
    }

    public final void load(DataInputStream in)
            throws Exception {
        // Text is cleared only when the saved sprite had none; otherwise the text already held is
        // kept.
        if (in.readBoolean()) {
            text = null;
        }
        int i = in.readByte();
        hasItems = in.readBoolean();
        movable = in.readBoolean();
        mirrored = in.readBoolean();
        selected = in.readBoolean();
        hasFrame = in.readBoolean();
        locked = in.readBoolean();
        frame = in.readInt();
        x = in.readShort();
        y = in.readShort();
        screenX = in.readShort();
        screenY = in.readShort();
        minX = in.readShort();
        minY = in.readShort();
        maxX = in.readShort();
        maxY = in.readShort();
        // The image is reloaded only when the saved type differs, e.g. a sprite saved as type 9
        // but currently type 5 loads /sprites image 9.
        if (i != spriteType) {
            image = GameScreen.loadImage("/sprites", i, mirrored);
            spriteType = i;
        }
    }

    public Sprite(int itemId) {
        itemIds = new int[1];
        itemIds[0] = itemId;
    }

    public Sprite(int x, int y, int width, int height) {
        this.initBounds(x, y, width, height);
    }

    /**
     * Parses one record: a 16-bit attribute word whose low 10 bits are the type and whose high
     * bits say which optional fields follow, in the order read below.
     */
    public Sprite(DataInputStream dis, Image[] spriteImages, int index)
            throws Exception {
        this.index = index;
        short attributes = dis.readShort();
        spriteType = attributes & 1023;
        int extraFlags = 0;
        if ((attributes & 4096) != 0) {
            extraFlags = dis.readByte();
        }
        x = dis.readShort();
        y = dis.readShort();
        // The 32-pixel downward shift happens before rotation, so isoX, isoY and the bounds all
        // use the shifted y.
        y = y + 32;
        // 46341 is cos(45 degrees) in 16.16 fixed point: rotate into isometric space
        isoX = (x * 46341 - y * -46341) >> 16;
        // For x=100 and a shifted y of 0, isoX = 4634100>>16 = 70 and isoY = -4634100>>16 = -71,
        // since the arithmetic shift rounds toward negative infinity.
        isoY = (y * 46341 + x * -46341) >> 16;
        int cacheSlot = spriteType;
        // Bit 32768 is the short's sign bit and survives promotion to int. Mirrored images are
        // cached 60 slots above plain ones so both orientations of a type can be held.
        if ((attributes & 32768) != 0) {
            mirrored = true;
            cacheSlot += 60;
        }
        // Types 42 and 44 carry no image and get a fixed 15 by 15 size, which loadBounds uses for
        // the mirrored center.
        if (spriteType != 42 && spriteType != 44) {
            if (spriteImages[cacheSlot] == null) {
                spriteImages[cacheSlot] = GameScreen.loadImage("/sprites", spriteType, mirrored);
            }
            image = spriteImages[cacheSlot];
            width = image.getWidth();
            height = image.getHeight();
        } else {
            width = 15;
            height = 15;
        }
        if ((extraFlags & 4) != 0) {
            normalModeOnly = true;
        }
        if ((extraFlags & 8) != 0) {
            hardModeOnly = true;
        }
        if ((extraFlags & 2) != 0) {
            // Read only to keep the stream aligned with the fields after it; the value is dropped.
            dis.readByte();
        }
        if ((attributes & 16384) != 0) {
            // Stored string ids are offset by 10, e.g. a stored 25 fetches string 15.
            text = GameScreen.getString(dis.readShort() - 10);
        }
        if ((attributes & 8192) != 0) {
            hasItems = true;
            vanishesWhenTaken = dis.readBoolean();
            // read returns the count as an unsigned byte, 0 to 255.
            itemIds = new int[dis.read()];
            for (int i = 0; i < itemIds.length; i++) {
                byte itemId = dis.readByte();
                itemIds[i] = itemId;
                // Two strings per item are requested, at 174+2*id and 175+2*id (id 3 gives 180 and
                // 181); the results are not kept.
                GameScreen.getString(174 + itemId * 2);
                GameScreen.getString(175 + itemId * 2);
            }
        }
        if ((extraFlags & 1) != 0) {
            movable = true;
            offsetX = dis.readByte();
            offsetY = dis.readByte();
        }
        // Attribute bit 2048 gives the link to another record (-1 without it). Bit 1024, read after
        // it, overrides the frame: its high bit sets locked and the low 7 bits are the frame.
        frame = linkId = (attributes & 2048) != 0 ? dis.readShort() : -1;
        if ((attributes & 1024) != 0) {
            frame = dis.readByte();
            hasFrame = true;
            locked = (frame & 128) != 0;
            frame &= 127;
        }
        // 25600 is bits 16384, 8192 and 1024, so any sprite with text, items or a frame override
        // is solid, as are movable sprites and type 7.
        solid = (attributes & 25600) != 0 || movable || spriteType == 7;
        // Must run after width and mirrored are set, since loadBounds reads them.
        loadBounds();
        if (spriteType == 44) {
            // Type 44 gets a zero-size box at (123456, 123456) in place of its /m/bb box.
            maxX = maxY = minX = minY = 123456;
        }
    }

    public Sprite(int spriteType, Image[] tileImages, int x, int y)
            throws Exception {
        this.spriteType = spriteType;
        if (tileImages[spriteType] == null) {
            tileImages[spriteType] = GameScreen.loadImage("/tiles", spriteType, false);
        }
        image = tileImages[spriteType];
        this.x = x;
        this.y = y;
    }

    // Reads this sprite type's 4-byte bounding-box record from /m/bb and rebuilds the isometric bounds.
    private void loadBounds() {
        try {
            InputStream is = this.getClass().getResourceAsStream("/m/bb");
            // Records are 4 bytes each and indexed by type, so type 3 skips 12 bytes and reads
            // bytes 12 to 15.
            for (int i = 0; i < spriteType; i++) {
                is.read();
                is.read();
                is.read();
                is.read();
            }
            int centerX = is.read();
            int centerY = is.read();
            // Raw sizes are scaled by 78643/65536 in fixed point, e.g. a raw 20 gives 1572860>>16
            // = 23.
            sizeX = is.read() * 78643 >> 16;
            sizeY = is.read() * 78643 >> 16;
            is.close();
            // Mirroring measures the center from the image's other edge and swaps the two
            // isometric extents.
            if (mirrored) {
                centerX = width - centerX;
                int tmp = sizeX;
                sizeX = sizeY;
                sizeY = tmp;
            }
            // The center offset is rotated like the position and added to isoX and isoY, giving
            // the box's low corner.
            minX = isoX + ((centerX * 46341 - centerY * -46341) >> 16);
            minY = isoY + ((centerY * 46341 + centerX * -46341) >> 16);
            maxY = minY + sizeY;
            maxX = minX + sizeX;
            screenX = x + centerX;
            screenY = y + centerY;
        } catch (Exception ex) {
        }
    }

    /**
     * Anchor 0 places the image's top-left at x, y; sprites without an image draw nothing.
     */
    public final void draw(Graphics g) {
        if (image != null) {
            g.drawImage(image, x, y, 0);
        }
    }

    /**
     * Unlike the stream constructor this does not add 32 to y, and it rereads /m/bb through
     * loadBounds to rebuild the box.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        isoX = (this.x * 46341 - y * -46341) >> 16;
        isoY = (y * 46341 + this.x * -46341) >> 16;
        loadBounds();
    }

    /**
     * Shifts the box without reading /m/bb: the moved screen center is rotated directly, which
     * matches loadBounds up to fixed-point rounding because the rotation is linear.
     */
    public final void translate(int dx, int dy) {
        x += dx;
        y += dy;
        screenX += dx;
        screenY += dy;
        minX = (screenX * 46341 - screenY * -46341) >> 16;
        minY = (screenY * 46341 + screenX * -46341) >> 16;
        maxY = minY + sizeY;
        maxX = minX + sizeX;
    }

    /**
     * Treats x, y as the box corner with no image or /m/bb lookup, so isoX and isoY stay 0.
     */
    private void initBounds(int x, int y, int width, int height) {
        minX = (x * 46341 - y * -46341) >> 16;
        minY = (y * 46341 + x * -46341) >> 16;
        sizeX = width * 78643 >> 16;
        sizeY = height * 78643 >> 16;
        maxY = minY + sizeY;
        maxX = minX + sizeX;
        screenX = x;
        screenY = y;
    }

    /**
     * Inclusive on both isometric axes, so boxes that only touch at an edge count as overlapping.
     */
    public final boolean overlaps(Sprite sprite) {
        return maxX >= sprite.minX && minX <= sprite.maxX && maxY >= sprite.minY && minY <= sprite.maxY;
    }
}
