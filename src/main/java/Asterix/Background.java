/*
 * Builds a tile layer from a run-length packed map resource and paints it over a solid fill and a
 * row of stripe images along the bottom of the view. Scroll offsets are stored in 16.16 fixed
 * point, scaled by scaleX and scaleY (65536 is 1.0), and shifted back to pixels in paint. The view
 * rectangle comes from Game.world, so its fields must be set before paint.
 */
package Asterix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;

final class Background {

    private int scaleX = 65536;
    private int scaleY = 65536;
    private Layer layer;
    private int scrollY;
    private int scrollX;
    private int fillColor;
    private final Image stripeImage;

    // Run-length decoding: escapeVal is followed by a count and, for counts above 2, the repeated byte
    final byte[] unpackRle(byte[] packed, int start, int uncompressedSize, byte escapeVal) {
        // Counts 0 to 2 emit the escape byte itself, so a literal escape value is coded as escape,
        // 1. Example with escape -1: 5, -1, 4, 7 decodes to 5, 7, 7, 7, 7. Decoding runs to the
        // end of packed, and output longer than uncompressedSize throws
        // ArrayIndexOutOfBoundsException.
        byte[] decoded = new byte[uncompressedSize];

        int inIdx = start;

        int outIdx = 0;

        while (inIdx < packed.length) {
            byte currentByte;
            if ((currentByte = packed[inIdx++]) != escapeVal) {
                decoded[outIdx++] = currentByte;
                continue;
            }

            short count;
            byte repeatedByte;
            if ((count = (short) (packed[inIdx++] & 0xFF)) > 2) {
                repeatedByte = packed[inIdx++];
            } else {
                repeatedByte = escapeVal;
            }

            for (int k = 0; k < count; k++) {
                decoded[outIdx++] = repeatedByte;
            }
        }
        return decoded;
    }

    Background(int levelMapId, Image stripeImage, int numCols, int fillColor, Image tileset, int tileWidth, int tileHeight) {

        try {
            int numTilesX, numTilesY;

            byte[] mapData = null;

            // Id -1 gives a 1x1 layer whose only cell is 0, the TiledLayer empty tile.
            if (levelMapId == -1) {
                numTilesX = 1;
                numTilesY = 1;
                mapData = new byte[1];
            } else {
                mapData = ResourceReader.loadBytes(levelMapId);

                // The header is two big-endian 16-bit values, width then height in tiles, and the
                // packed cells follow at offset 4 with 0xFF as the escape byte.
                int inIdx = 0;
                numTilesX = (mapData[inIdx++] & 0xFF) << 8;
                numTilesX += (mapData[inIdx++] & 0xFF);
                numTilesY = (mapData[inIdx++] & 0xFF) << 8;
                numTilesY += (mapData[inIdx++] & 0xFF);

                mapData = unpackRle(mapData, 4, numTilesX * numTilesY, (byte) -1);
            }

            TiledLayer tiledLayer = new TiledLayer(numTilesX, numTilesY, tileset, tileWidth, tileHeight);
            this.layer = tiledLayer;

            scrollY = 0;
            scrollX = 0;
            this.fillColor = fillColor;
            for (int col = 0; col < numTilesX; col++) {
                for (int row = 0; row < numTilesY; row++) {
                    // Cells are row-major and read unsigned, so byte 0xFF becomes tile 255 and 0
                    // leaves the cell empty.
                    tiledLayer.setCell(col, row, mapData[row * numTilesX + col] & 0xFF);
                }
            }

            this.stripeImage = stripeImage;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load: " + e);
        }
    }

    public final int getWidth() {
        return layer.getWidth();
    }

    public final int getHeight() {
        return layer.getHeight();
    }

    public final void setScroll(int x, int y) {
        scrollX = x * scaleX;
        scrollY = y * scaleY;
    }

    public final void paint(Graphics g) {
        g.setClip(Game.world.viewOriginX, Game.world.viewOriginY,
                Game.world.viewWidth, Game.world.viewHeight);

        g.setColor(fillColor);
        g.fillRect(Game.world.viewOriginX, Game.world.viewOriginY,
                Game.world.viewWidth, Game.world.viewHeight - stripeImage.getHeight());

        // One extra copy covers the remainder: a width of 176 with 32-px stripes gives 6 copies,
        // 192 px.
        int numStripes = Game.screenWidth / stripeImage.getWidth() + 1;

        for (int i = 0; i < numStripes; i++) {
            g.drawImage(stripeImage, i * stripeImage.getWidth(),
                    (Game.world.viewOriginY + Game.world.viewHeight) - stripeImage.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }

        // The layer is drawn after the stripes, so non-empty tiles cover them.
        layer.setPosition(-((scrollX >> 16) - Game.world.viewOriginX),
                -((scrollY >> 16) - Game.world.viewOriginY));
        layer.paint(g);
    }
}
