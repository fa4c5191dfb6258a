/*
 * Keeps a grid of tile image slots in one row-major array and draws only the part that falls on
 * screen. Images live in a static array shared by every map; setTile fills its slots on demand,
 * and render expects each stored slot to already hold an image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Cell (col,row) is at row*cols+col and holds a tileImages slot, one less than the tile number
     * setTile and getTile use.
     */
    public int[] tiles;
    public int cols;
    public int rows;
    public int offsetX;
    public int offsetY;
    public static Image[] tileImages;
    public int tileWidth;
    public int tileHeight;
    /**
     * Screen size over tile size plus two, so partial tiles at both edges are covered; e.g.
     * 240/16+2 = 17.
     */
    public int visibleCols;
    public int visibleRows;

    public TileMap(int cols, int rows, Image[] tileImages, int tileWidth, int tileHeight)
            throws Exception {
        // Replaces the shared static array, so every map uses the images passed to the latest
        // constructor.
        TileMap.tileImages = tileImages;
        this.cols = cols;
        this.rows = rows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.tiles = new int[rows * cols];
        visibleCols = GameScreen.screenWidth / this.tileWidth + 2;
        visibleRows = GameScreen.screenHeight / this.tileHeight + 2;
    }

    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final int getTile(int col, int row) {
        return tiles[row * cols + col] + 1;
    }

    public final void setTile(int col, int row, int tileIndex)
            throws Exception {
        tiles[row * cols + col] = tileIndex - 1;
        if (tileImages[tileIndex - 1] == null) {
            // Slot k is filled from /tiles resource k-7, e.g. setTile(c, r, 10) stores 9 and loads
            // resource 2 into slot 9.
            tileImages[tileIndex - 1] = GameScreen.loadImage("/tiles", tileIndex - 1 - 7, false);
        }
    }

    /**
     * Writes fillValue raw, without setTile's minus-one offset or image loading, over columns
     * x..x+w-1 and rows y..y+h-1.
     */
    public final void fillTiles(int x, int y, int w, int h, int fillValue) {
        int i;
        int j;
        for (i = x; i < x + w; i++) {
            for (j = y; j < y + h; j++) {
                tiles[j * cols + i] = fillValue;
            }
        }
    }

    public final void render(Graphics g) {
        // The first visible column comes from the map and graphics offsets together; e.g.
        // offsetX=-50, no translation and tileWidth 16 give 50/16 = 3.
        int startCol = -(offsetX + g.getTranslateX()) / tileWidth;
        int startRow = -(offsetY + g.getTranslateY()) / tileHeight;
        // End indexes are clamped to the map size so drawing stops at the grid's last row and
        // column.
        int endCol = Math.min(cols, startCol + visibleCols);
        int endRow = Math.min(rows, startRow + visibleRows);
        for (int row = startRow; row < endRow; row++) {
            for (int col = startCol; col < endCol; col++) {
                int tileIndex = tiles[row * cols + col];
                g.drawImage(tileImages[tileIndex], col * tileWidth + offsetX, row * tileHeight + offsetY, 0);
            }
        }
    }
}
