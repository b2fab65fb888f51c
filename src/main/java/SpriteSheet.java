/*
 * Holds a packed sprite sheet and turns single frames into images on demand. The data starts with
 * a frame count, then a 12-byte entry per frame, then a two-byte palette size and the shared
 * palette. buildImage places one frame's bytes and the palette between fixed header and trailer
 * bytes and decodes the result with Image.createImage. When cacheFlag is 0, images can be kept
 * through loadImage and releaseImage; otherwise drawFrame builds a fresh image on every draw.
 * isVisible uses each frame's size and draw offset to skip frames outside the view and to test
 * overlaps.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    private byte[] data;                     // raw sprite sheet data
    private int viewWidth;                   // clip width for visibility tests
    private int viewHeight;                  // clip height for visibility tests
    private static final byte[] PNG_HEADER = new byte[] {(byte)0x89,0x50,0x4e,0x47,0x0d,0x0a,0x1a,0x0a,0x00,0x00,0x00,0x0d,0x49,0x48,0x44,0x52,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x08,0x03,0x00,0x00,0x00};
    private static final byte[] PNG_TRAILER = new byte[] {0x00,0x00,0x00,0x00,0x49,0x45,0x4e,0x44,(byte)0xae,0x42,0x60,(byte)0x82};
    private int paletteSize;                 // palette data size
    private Image[] cache;                   // cached images
    private int cacheFlag;                   // 0 enables the image cache
    /**
     * Set to the most recently constructed sheet.
     */
    public static SpriteSheet instance;

    /**
     * Reads the whole stream. When the frame count is above zero, the palette size is read
     * big-endian from the two bytes after the table, and the cache array is created only when
     * cacheFlag is 0.
     */
    public SpriteSheet(int cacheFlag, InputStream is, int viewWidth, int viewHeight) throws IOException
    {
        this.cacheFlag = cacheFlag;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        data = readAll(is);

        if (data[0] > 0)
        {
            paletteSize = ((data[12 * data[0] + 1] << 8) | (data[12 * data[0] + 2] & 0xff));
            if (cacheFlag == 0)
            {
                cache = new Image[data[0]];
            }
        }
        instance = this;
    }

    public int getFrameCount()
    {
        return data[0];
    }

    public void releaseImage(int frameIdx)
    {
        if (cacheFlag == 0)
        {
            cache[frameIdx] = null;
        }
    }

    public void loadImage(int frameIdx)
    {
        if (cacheFlag == 0)
        {
            cache[frameIdx] = buildImage(frameIdx);
        }
    }

    /**
     * Entry layout used here: byte 0 is the width and byte 1 the height, bytes 2 to 3 the data
     * offset, bytes 4 to 5 the data length, bytes 6 and 7 the x and y draw offsets, and bytes 8 to
     * 11 are copied straight after the header. For frame 2 the entry starts at 25.
     */
    public Image buildImage(int i)
    {
        int entry = 12 * i + 1;
        int paletteOffset = 12 * data[0] + 3;
        int dataOffset = data[entry + 2] << 8 | data[entry + 3] & 0xff;
        int dataLength = data[entry + 4] << 8 | data[entry + 5] & 0xff;

        byte[] rawImage = new byte[PNG_HEADER.length + 4 + paletteSize + dataLength + PNG_TRAILER.length];
        System.arraycopy(PNG_HEADER, 0, rawImage, 0, PNG_HEADER.length);

        int offset = PNG_HEADER.length;
        System.arraycopy(data, entry + 8, rawImage, offset, 4);

        offset += 4;
        System.arraycopy(data, paletteOffset, rawImage, offset, paletteSize);
        offset += paletteSize;

        System.arraycopy(data, dataOffset, rawImage, offset, dataLength);
        offset += dataLength;

        System.arraycopy(PNG_TRAILER, 0, rawImage, offset, PNG_TRAILER.length);

        // frame width and height into the IHDR chunk
        rawImage[19] = data[entry];
        rawImage[23] = data[entry + 1];

        return Image.createImage(rawImage, 0, rawImage.length);
    }

    /**
     * Frames at or past the count are never visible. The frame box starts at the destination plus
     * the signed offsets and spans the unsigned width and height. It counts as visible when it
     * starts at or before clipR and clipB and ends past clipL and clipT; a 16-pixel frame at x 120
     * with offset 0 is visible in a 0 to 128 view.
     */
    public boolean isVisible(int frameIdx, int dstX, int dstY, int clipL, int clipT, int clipR, int clipB)
    {
        if (frameIdx >= data[0])
        {
            return false;
        }
        int idx = 12 * frameIdx;

        int gapX = data[idx + 7];
        int gapY = data[idx + 8];

        return dstX + gapX <= clipR && dstY + gapY <= clipB && dstX + gapX + (data[idx + 1] & 0xff) > clipL && dstY + gapY + (data[idx + 2] & 0xff) > clipT;
    }

    public void drawFrame(Graphics g, int frameIdx, int destX, int destY, int anchor, boolean clipAndOffset)
    {
        // With clipAndOffset set, frames outside the view are skipped before any image is built,
        // and the per-frame draw offsets are added.
        if (clipAndOffset && !isVisible(frameIdx, destX, destY, 0, 0, viewWidth, viewHeight))
        {
            return;
        }

        Image srcImg;
        // The cache is read only when caching is on and the frame has been loaded.
        if (cacheFlag != 0 || cache[frameIdx] == null)
        {
            srcImg = buildImage(frameIdx);
        }
        else
        {
            srcImg = cache[frameIdx];
        }
        if (clipAndOffset)
        {
            int offsetIndex = 12 * frameIdx + 7;
            g.drawImage(srcImg, destX + data[offsetIndex], destY + data[offsetIndex + 1], anchor);
        }
        else
        {
            g.drawImage(srcImg, destX, destY, anchor);
        }
    }

    /**
     * Frames 30 and up move on by RpgCanvas.ambientLevel. Any exception while drawing is dropped,
     * so the frame is simply not drawn.
     */
    public void drawFrameOffset(Graphics g, int frameIdx, int destX, int destY)
    {
        if (frameIdx >= 30)
        {
            frameIdx += RpgCanvas.ambientLevel;
        }
        try
        {
            drawFrame(g, frameIdx, destX, destY, Graphics.TOP | Graphics.LEFT, true);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Same as drawFrameOffset, without the ambient shift.
     */
    public void drawFrameTolerant(Graphics g, int frameIdx, int destX, int destY)
    {
        try
        {
            drawFrame(g, frameIdx, destX, destY, Graphics.TOP | Graphics.LEFT, true);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Starts with available() + 1 bytes and grows by 4096 as soon as the buffer fills. Every read
     * therefore asks for at least one byte, and only end of stream (-1) ends the loop. The result
     * is trimmed to the bytes actually read.
     */
    private static byte[] readAll(InputStream is) throws IOException
    {
        byte[] data = new byte[is.available() + 1];
        int n = 0;
        int bytesRead;

        while ((bytesRead = is.read(data, n, data.length - n)) != -1)
        {
            n += bytesRead;
            if (n == data.length)
            {
                byte[] newData = new byte[data.length + 4096];
                System.arraycopy(data, 0, newData, 0, n);
                data = newData;
            }
        }

        byte[] trimmed = new byte[n];
        System.arraycopy(data, 0, trimmed, 0, n);

        return trimmed;
    }
}
