/*
 * Loads one map level from a binary stream and draws it as an isometric scene, with the hero,
 * objects and an event HUD on top. load must run first. It reads the tile grid, objects, unit and
 * part tables, event lists, a '|'-separated text table and an effect list, in a fixed order.
 * drawHud is the per-frame entry point: it calls drawMap unless the running event part is
 * full-screen text, then renders that part from the text table and part arrays. Drawing shares
 * state with RpgCanvas: two off-screen buffers, the previous focus cell, the ambient flag, and the
 * event index and step.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameMap
{
    /**
     * Sheet for tiles and objects; the hero, the stat icons and the overlay come from
     * RpgCanvas.sprites instead.
     */
    public static SpriteSheet sprites;
    public byte width;
    public byte height;
    /**
     * Indexed [x][y]; each value is a 4-bit tile from load, so it ranges from 0 to 15.
     */
    public byte tiles[][];

    public byte objectCount;
    public byte objectX[];
    public byte objectY[];
    public byte objectFrame[];
    /**
     * Objects with a value above zero are drawn and take part in the hero overlap pass.
     */
    public byte objectVisible[];

    /**
     * Camera cell: drawMap puts this cell at the base offset and places every other cell relative
     * to it.
     */
    public byte cameraX;
    public byte cameraY;

    // Unit（单位）数组
    private byte unitCount;
    private byte partCount;
    public byte eventCount;
    private byte textCount;
    /**
     * eventUnits and eventParts hold the id lists read for each event; drawHud uses
     * eventParts[eventIndex][eventStep] as an index into partType, partData and partIndex.
     */
    public byte eventUnits[][];
    public byte eventParts[][];
    public byte groupType[];
    public byte unitType[];
    public byte partType[];
    public byte unitFlag[];
    public byte unitParam[];
    public byte unitArg[];
    public byte unitExtra[];

    // Part（部件）数组
    public byte partData[];
    public byte partIndex[];
    public byte partParam[];
    public byte partExtra[];

    public String text;
    /**
     * textStart and textEnd bound each text entry with an inclusive end, hence the +1 in every
     * substring call in drawHud.
     */
    public short textStart[];
    public short textEnd[];
    public byte effectCount;
    public byte effectMode;
    public byte effectIds[];
    public byte effectArgs[];
    public static String debugDrawText = "0";
    public static String debugStateText = "0";
    public static String debugObjectText = "0";
    public static String debugSaveText = "0";
    public static String debugPeopleText = "0";
    public static String debugScreenText = "0";
    /**
     * Level number given to load, published as RpgCanvas.drawnScene after each map draw.
     */
    private byte stage;
    /**
     * Toggles between 0 and 1 on each map draw while input is not accepted, selecting one of the
     * two walk frames.
     */
    private byte walkFrame = 0;

    /**
     * Reads every section in stream order, so the blocks below must match the file layout exactly.
     * Counts are signed bytes, so each list holds at most 127 entries, and a short stream ends the
     * load with an IOException.
     */
    public void load(InputStream inputStream, byte stage) throws IOException
    {
        this.stage = stage;
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        // tile map, two 4-bit tiles per byte
        width = dataInputStream.readByte();
        height = dataInputStream.readByte();
        tiles = new byte[width][height];

        // Rounded up to whole bytes: a 5 by 3 map has 15 tiles and needs 8 bytes, with the last
        // low nibble unused.
        byte packed[] = new byte[(width * height + 1) >> 1];
        dataInputStream.readFully(packed);
        int packedPos = 0;
        boolean highNibble = true;

        // Tiles are stored row by row, high nibble first: byte 0 gives tiles[0][0] from its high
        // half and tiles[1][0] from its low half, and packedPos advances after each low nibble.
        for (byte y = 0; y < height; y++)
        {
            for (byte x = 0; x < width; x++)
            {
                tiles[x][y] = (highNibble ? (byte) ((packed[packedPos] >>> 4) & 0xf) : (byte) ((packed[packedPos]) & 0xf));
                highNibble = !highNibble;
                if (highNibble)
                {
                    packedPos++;
                }
            }
        }
        // objects
        objectCount = dataInputStream.readByte();
        objectX = new byte[objectCount];
        objectY = new byte[objectCount];
        objectFrame = new byte[objectCount];
        objectVisible = new byte[objectCount];

        // Four bytes per object, in the order x, y, frame, visible.
        for (int obj = 0; obj < objectCount; obj++)
        {
            objectX[obj] = dataInputStream.readByte();
            objectY[obj] = dataInputStream.readByte();
            objectFrame[obj] = dataInputStream.readByte();
            objectVisible[obj] = dataInputStream.readByte();
        }
        // units
        unitCount = dataInputStream.readByte();
        // Only the first paramCount units carry a param byte, and likewise for args and extras.
        byte paramCount = dataInputStream.readByte();
        byte argCount = dataInputStream.readByte();
        byte extraCount = dataInputStream.readByte();
        unitType = new byte[unitCount];
        unitFlag = new byte[unitCount];
        unitParam = new byte[paramCount];
        unitArg = new byte[argCount];
        unitExtra = new byte[extraCount];

        // Each unit is one interleaved record: its type, then a flag unless the type is 1, then
        // param, arg and extra if its index is below the matching count. With paramCount 2, only
        // units 0 and 1 read a param byte.
        for (byte unit = 0; unit < unitCount; unit++)
        {
            unitType[unit] = dataInputStream.readByte();
            // Type 1 units have no flag byte and keep flag 0.
            if (unitType[unit] != 1)
            {
                unitFlag[unit] = dataInputStream.readByte();
            }
            if (unit < paramCount)
            {
                unitParam[unit] = dataInputStream.readByte();
            }
            if (unit < argCount)
            {
                unitArg[unit] = dataInputStream.readByte();
            }
            if (unit < extraCount)
            {
                unitExtra[unit] = dataInputStream.readByte();
            }
        }

        // parts
        partCount = dataInputStream.readByte();
        byte indexCount = dataInputStream.readByte();
        byte partParamCount = dataInputStream.readByte();
        byte partExtraCount = dataInputStream.readByte();
        partType = new byte[partCount];
        partData = new byte[partCount];
        partIndex = new byte[indexCount];
        partParam = new byte[partParamCount];
        partExtra = new byte[partExtraCount];

        // Same interleaved layout as the units: a type, a data byte unless the type is 1 or 16,
        // then index, param and extra bytes for the first indexCount, partParamCount and
        // partExtraCount parts.
        for (byte part = 0; part < partCount; part++)
        {
            partType[part] = dataInputStream.readByte();
            // types 1 and 16 carry no data byte
            if (partType[part] != 1)
            {
                if (partType[part] != 16)
                {
                    partData[part] = dataInputStream.readByte();
                }
            }
            if (part < indexCount)
            {
                partIndex[part] = dataInputStream.readByte();
            }
            if (part < partParamCount)
            {
                partParam[part] = dataInputStream.readByte();
            }
            if (part < partExtraCount)
            {
                partExtra[part] = dataInputStream.readByte();
            }
        }

        // events
        eventCount = dataInputStream.readByte();
        eventUnits = new byte[eventCount][];
        eventParts = new byte[eventCount][];
        groupType = new byte[eventCount];
        // Each event is a group type followed by two length-prefixed id lists, units first, then
        // parts.
        for (byte event = 0; event < eventCount; event++)
        {
            groupType[event] = dataInputStream.readByte();
            byte listLength = dataInputStream.readByte();
            eventUnits[event] = new byte[listLength];

            byte index;
            for (index = 0; index < listLength; index++)
            {
                eventUnits[event][index] = dataInputStream.readByte();
            }
            listLength = dataInputStream.readByte();
            eventParts[event] = new byte[listLength];
            for (index = 0; index < listLength; index++)
            {
                eventParts[event][index] = dataInputStream.readByte();
            }
        }
        // text table, UTF-16 entries separated by '|'
        textCount = dataInputStream.readByte();
        // Byte length as a big-endian 16-bit value built from two unsigned reads; every two bytes
        // make one character.
        int textLength = (dataInputStream.readUnsignedByte() << 8) + dataInputStream.readUnsignedByte();
        // One slot more than textCount, since the text after the last '|' also forms an entry.
        textStart = new short[this.textCount + 1];
        textEnd = new short[this.textCount + 1];
        byte textBytes[] = new byte[textLength];
        dataInputStream.readFully(textBytes);
        StringBuffer stringbuffer = new StringBuffer();
        for (int bytePos = 0; bytePos < textLength; bytePos += 2)
        {
            // Big-endian UTF-16: the high byte shifted left plus the masked low byte; the char
            // cast drops any sign bits carried from the high byte.
            stringbuffer.append((char) ((textBytes[bytePos] << 8) + (textBytes[bytePos + 1] & 0xff)));
        }

        text = new String(stringbuffer);
        byte entry = 0;
        short lastBar = -1;
        // Each '|' closes the current entry, whose inclusive end is one before the bar. For
        // "ab|c", entry 0 spans 0 to 1, and entry 1 spans 3 to 3, set after the loop.
        for (short charIndex = 0; charIndex < (textLength >> 1); charIndex++)
        {
            if (stringbuffer.charAt(charIndex) == '|')
            {
                textStart[entry] = (short) (lastBar + 1);
                textEnd[entry] = (short) (charIndex - 1);

                entry++;
                lastBar = charIndex;
            }
        }

        textStart[entry] = (short) (lastBar + 1);
        textEnd[entry] = (short) ((textLength >> 1) - 1);
        // effects: high nibble is the mode, low nibble the count
        effectCount = dataInputStream.readByte();
        // A byte of 0x23 gives mode 2 and three effects, each read as an id and an argument. When
        // the byte is 0 or negative nothing more is read, and effectIds and effectArgs are not
        // reassigned.
        if (effectCount > 0)
        {
            effectMode = (byte) (effectCount >> 4);
            effectCount &= 15;
            effectIds = new byte[effectCount];
            effectArgs = new byte[effectCount];
            for (byte effect = 0; effect < effectCount; effect++)
            {
                effectIds[effect] = dataInputStream.readByte();
                effectArgs[effect] = dataInputStream.readByte();
            }
        }
    }

    /**
     * Cells off the map are blocked. On the map, tile values 7 to 15 block movement, although
     * drawMap still draws values 8 to 14 using their low three bits.
     */
    public boolean isPassable(int x, int y)
    {
        if (x < 0 || y < 0 || x >= width || y >= height)
        {
            return false;
        }
        else
        {
            // tiles below 7 are walkable
            return tiles[x][y] < 7;
        }
    }

    // 地圖渲染
    private void drawMap(Graphics graphics, int focusDirection, int focusGridX, int focusGridY)
    {
        // Tiles and objects are drawn into bufferB and copied to bufferA. The hero and overlay are
        // then added and bufferB is shown. focusGridX and focusGridY are the focus cell, and
        // focusDirection its direction.
        byte offsetXBase;
        // Screen position of the camera cell. Every tile and object is placed at this base plus
        // (dx - dy) * 16 across and (dx + dy) * 8 down, where dx and dy are its offset from the
        // camera cell.
        byte offsetYBase;

        // Fixed view when the focus has not left its previous cell
        if (RpgCanvas.prevX == focusGridX && RpgCanvas.prevY == focusGridY)
        {
            offsetXBase = 49;
            offsetYBase = 48;
        }
        else
        {
            // Otherwise shift the view by the focus direction.
            offsetXBase = (byte) (49 + (focusDirection == 1 || focusDirection == 7 ? -8 : 0) + (focusDirection == 3 || focusDirection == 5 ? 8 : 0));
            offsetYBase = (byte) (48 + (focusDirection == 1 || focusDirection == 3 ? -4 : 0) + (focusDirection == 7 || focusDirection == 5 ? 4 : 0));
        }

        long startTime = System.currentTimeMillis();
        // All drawing goes to bufferB first, and the screen only receives it through drawImage.
        Graphics graphics2 = RpgCanvas.bufferB.getGraphics();
        graphics2.setColor(0);
        graphics2.fillRect(0, 0, 128, 128); //黑色背景
        //动画法
        RpgCanvas.ambientLevel = (byte) (1 - RpgCanvas.ambientLevel);
        for (byte x = 0; x < width; x++)
        {
            for (byte y = 0; y < height; y++)
            {
                // Only the low three bits choose the frame, and values 7 and 15 are left empty:
                // tile 9 is drawn as frame 1.
                if ((tiles[x][y] & 7) != 7)
                {
                    // 等角投影
                    sprites.drawFrameOffset(graphics2, tiles[x][y] & 7,
                                            offsetXBase + ((x - cameraX) << 4) - ((y - cameraY) << 4),
                                            offsetYBase + ((x - cameraX) << 3) + ((y - cameraY) << 3));
                }
            }
        }

        // Objects are drawn after all tiles, so they sit on top of them.
        for (byte objId = 0; objId < objectCount; objId++)//繪製物品
        {
            if (objectVisible[objId] > 0)
            {
                sprites.drawFrameOffset(graphics2, objectFrame[objId],
                offsetXBase + ((objectX[objId] - cameraX) << 4) - ((objectY[objId] - cameraY) << 4),
                offsetYBase + ((objectX[objId] - cameraX) << 3) + ((objectY[objId] - cameraY) << 3));
            }
        }
        // Records the level and camera cell that this scene image was drawn for.
        RpgCanvas.drawnScene = stage;
        RpgCanvas.drawnCameraX = cameraX;
        RpgCanvas.drawnCameraY = cameraY;
        // The first screen update shows the plain scene before the hero is added.
        graphics.drawImage(RpgCanvas.bufferB, 0, 0, Graphics.LEFT | Graphics.TOP);
        debugObjectText = "drawObject: " + (System.currentTimeMillis() - startTime);

        long saveStart = System.currentTimeMillis();
        // bufferA keeps a copy of the scene without the hero or the overlay.
        RpgCanvas.bufferA.getGraphics().drawImage(RpgCanvas.bufferB, 0, 0, Graphics.LEFT | Graphics.TOP);
        debugSaveText = "Save SB: " + (System.currentTimeMillis() - saveStart);

        long peopleStart = System.currentTimeMillis();
        // The hero and the overlap pass run only when the focus cell lies on the map and the
        // direction is 0 to 7; otherwise bufferB gets only the overlay.
        if (focusGridX >= 0 && focusGridY >= 0 && focusGridX < width && focusGridY < height && focusDirection < 8)   //人像逻辑
        {
            // While input is accepted the hero stands still, and frames 0 to 7 match the direction
            // directly.
            if(RpgCanvas.inputAccepted)
            {
                // standing frame for the direction
                RpgCanvas.sprites.drawFrameTolerant(graphics2, focusDirection,
                                           49 + ((focusGridX - cameraX) << 4) - ((focusGridY - cameraY) << 4),
                                           48 + ((focusGridX - cameraX) << 3) + ((focusGridY - cameraY) << 3));
            }
            else
            {
                // draw walk animation
                ++walkFrame;
                if(walkFrame > 1)
                    walkFrame = 0;
                // Directions pair up: focusDirection 0 or 1 gives 32/33, 2 or 3 gives 34/35, up to 6
                // or 7 giving 38/39. walkFrame picks between the two.
                int frame = (focusDirection + 1) % 2 + 1 + focusDirection;
                // Trace for direction 2: 1 + 1 + 2 = 4, halved to 2, doubled to 4, plus 30 gives
                // 34, or 35 when walkFrame is 1.
                frame >>= 1;
                frame *= 2;
                frame += 30 + walkFrame;
                RpgCanvas.sprites.drawFrameTolerant(graphics2, frame,
                                           49 + ((focusGridX - cameraX) << 4) - ((focusGridY - cameraY) << 4),
                                           48 + ((focusGridX - cameraX) << 3) + ((focusGridY - cameraY) << 3));
            }

            // redraw objects that overlap the hero from the front
            graphics2.setClip(53, 31, 22, 30);
            // The clip is the hero's 22 by 30 box when the focus equals the camera cell.
            // Candidates are objects at or beyond the focus cell or the previous cell on both
            // axes, but not on either cell. isVisible then tests the object's frame box against
            // the hero box, inclusive at its right and bottom edges.
            for (byte objId = 0; objId < objectCount; objId++)
            {
                if (objectVisible[objId] > 0)
                {
                    boolean overlapsHero = false;
                    if ((focusGridX <= objectX[objId] && focusGridY <= objectY[objId]) || (RpgCanvas.prevX <= objectX[objId] && RpgCanvas.prevY <= objectY[objId]))
                    {
                        if (focusGridX != objectX[objId] || focusGridY != objectY[objId])
                        {
                            if (RpgCanvas.prevX != objectX[objId] || RpgCanvas.prevY != objectY[objId])
                            {
                                overlapsHero = sprites.isVisible(objectFrame[objId],
                                                          offsetXBase + ((objectX[objId] - cameraX) << 4) - ((objectY[objId] - cameraY) << 4),
                                                          offsetYBase + ((objectX[objId] - cameraX) << 3) + ((objectY[objId] - cameraY) << 3),
                                                          53 + ((focusGridX - cameraX) << 4) - ((focusGridY - cameraY) << 4),
                                                          31 + ((focusGridX - cameraX) << 3) + ((focusGridY - cameraY) << 3),
                                                          53 + 21 + ((focusGridX - cameraX) << 4) - ((focusGridY - cameraY) << 4),
                                                          31 + 29 + ((focusGridX - cameraX) << 3) + ((focusGridY - cameraY) << 3));
                            }
                        }
                    }
                    // Overlapping objects are redrawn over the hero, so they appear in front of
                    // it.
                    if (overlapsHero)
                    {
                        sprites.drawFrameOffset(graphics2, objectFrame[objId],
                                                offsetXBase + ((objectX[objId] - cameraX) << 4) - ((objectY[objId] - cameraY) << 4),
                                                offsetYBase + ((objectX[objId] - cameraX) << 3) + ((objectY[objId] - cameraY) << 3));
                    }
                }
            }
            // The clip goes back to the full 128 by 128 view before the overlay is drawn.
            graphics2.setClip(0, 0, 128, 128);
        }
        // Overlay frames: 8 at the top left, then 29, 30 and 31 down the left edge, beside the
        // stat numbers that drawHud writes at rows 24, 34 and 44.
        RpgCanvas.sprites.drawFrameTolerant(graphics2, 8, 0, 0);
        RpgCanvas.sprites.drawFrameTolerant(graphics2, 29, 1, 24);
        RpgCanvas.sprites.drawFrameTolerant(graphics2, 30, 1, 34);
        RpgCanvas.sprites.drawFrameTolerant(graphics2, 31, 1, 44);
        debugPeopleText = "draw People: " + (System.currentTimeMillis() - peopleStart);

        long screenStart = System.currentTimeMillis();
        // The screen already shows the tiles-and-objects image, and this draws the finished frame
        // over it.
        graphics.drawImage(RpgCanvas.bufferB, 0, 0, Graphics.LEFT | Graphics.TOP);
        debugScreenText = "draw Screen: " + (System.currentTimeMillis() - screenStart);
    }

    /**
     * Runs once per frame. The map and stats are skipped only when an event is running and its
     * current part has type 8, whose black full-screen text covers them.
     */
    public void drawHud(Graphics graphics, int focusDirection, int focusGridX, int focusGridY)
    {
        int panelTop;

        // The eventIndex == -1 test comes first, so the event arrays are never indexed with -1.
        if(RpgCanvas.instance.eventIndex == -1 ||
           partType[eventParts[RpgCanvas.instance.eventIndex][RpgCanvas.eventStep]] != 8)
        {
            drawMap(graphics, focusDirection, focusGridX, focusGridY);  //圖像渲染函數
            graphics.setColor(220, 40, 40); //设置颜色
            // The bar width is a quarter of playerStats[2]: 200 gives 50 pixels.
            graphics.fillRect(25, 10, RpgCanvas.playerStats[2] >> 2, 5);    //角色血条图
            // Each number is drawn dark 1 pixel down-right, then white on top as a shadow.
            graphics.setColor(16, 16, 16);
            graphics.drawString(String.valueOf(RpgCanvas.playerStats[7]), 23, 25, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(String.valueOf(RpgCanvas.playerStats[8]), 23, 35, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(String.valueOf(RpgCanvas.playerStats[9]), 23, 45, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0xff, 0xff, 0xff);
            graphics.drawString(String.valueOf(RpgCanvas.playerStats[7]), 22, 24, Graphics.TOP | Graphics.HCENTER); //绘制玩家属性
            graphics.drawString(String.valueOf(RpgCanvas.playerStats[8]), 22, 34, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(String.valueOf(RpgCanvas.playerStats[9]), 22, 44, Graphics.TOP | Graphics.HCENTER);
        }

        if(RpgCanvas.instance.eventIndex == -1)  //检测是否没有正在执行的游戏事件
        {
            return;
        }

        byte partId = eventParts[RpgCanvas.instance.eventIndex][RpgCanvas.eventStep]; //part id
        switch (partType[partId]) //op select
        {
        case 8: // full-screen text on black
        {
            byte textId = partData[partId];
            String screenText = text.substring(textStart[textId], textEnd[textId] + 1);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(0xff, 0xff, 0xff);
            // Splits the text into rows of charsPerLine characters: with charsPerLine 8, a
            // 20-character text gives rows 0 to 7, 8 to 15 and 16 to 19. The first row starts at
            // (128 - 2h - h/4) / 2, which is 50 for a font height h of 12, and each later row is h
            // lower.
            for (byte row = 0; screenText.length() > RpgCanvas.charsPerLine * row; row++)
            {
                if (screenText.length() > RpgCanvas.charsPerLine * (row + 1))
                {
                    graphics.drawString(screenText.substring(RpgCanvas.charsPerLine * row, RpgCanvas.charsPerLine * (row + 1)), 64, ((128 - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2)) >> 1) + RpgCanvas.font.getHeight() * row, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    graphics.drawString(screenText.substring(RpgCanvas.charsPerLine * row, screenText.length()), 64, ((128 - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2)) >> 1) + RpgCanvas.font.getHeight() * row, Graphics.TOP | Graphics.HCENTER);
                }
            }
            break;
        }
        case 7: // message box
        {
            byte textId = partData[partId];
            String message = text.substring(textStart[textId], textEnd[textId] + 1);
            // Paging and layout of the message are left to RpgCanvas.drawMessage.
            RpgCanvas.drawMessage(graphics, message);
            break;
        }
        case 6: // dialogue line with speaker name
        {
            // The text area is the panel below y 88. partData 1 or 2 picks a speaker prefix, and
            // any other value adds none.
            panelTop = 88;
            byte textId = partIndex[partId];
            String line = text.substring(textStart[textId], textEnd[textId] + 1);
            if(partData[partId] == 1)
            {
                line = new StringBuffer(line).insert(0, "阿尔：").toString();
            }
            if(partData[partId] == 2)
            {
                line = new StringBuffer(line).insert(0, "卡温：").toString();
            }
            RpgCanvas.drawPanel(graphics, 0, 1 + panelTop, 126, 126, true);
            // Each page holds two lines: with charsPerLine 7, textPage 1 covers characters 14 to
            // 27, cut short at the end of the text.
            int pageStart = RpgCanvas.textPage * RpgCanvas.charsPerLine * 2;
            String page = line.substring(pageStart, ((pageStart + (RpgCanvas.charsPerLine << 1)) < line.length()) ? (pageStart + (RpgCanvas.charsPerLine << 1)) : line.length());
            graphics.setColor(0xff, 0xff, 0xff);
            // one or two lines depending on the page length
            if(page.length() <= RpgCanvas.charsPerLine)
            {
                // x centers a full line of wide characters, so short lines start at the same left
                // edge. The second line sits h + h/4 lower.
                graphics.drawString(page, (128 - (RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('中')) >> 1), ((128 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2)) >> 1) + panelTop, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                graphics.drawString(page.substring(0, RpgCanvas.charsPerLine), (128 - (RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('中')) >> 1), ((128 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2)) >> 1) + panelTop, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(page.substring(RpgCanvas.charsPerLine, page.length()), (128 - (RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('中')) >> 1), ((128 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2)) >> 1) + panelTop + RpgCanvas.font.getHeight() + (RpgCanvas.font.getHeight() >> 2), Graphics.TOP | Graphics.LEFT);
            }
            // Redraws the prefix up to and including the first full-width colon. If the page has
            // no colon, indexOf gives -1 and an empty string is drawn.
            if(RpgCanvas.textPage == 0)
            {
                // speaker name in another color on the first page
                graphics.setColor(0, 0, 0x80);
                graphics.drawString(page.substring(0, page.indexOf("：") + 1), (128 - (RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('中')) >> 1), ((128 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2)) >> 1) + panelTop, Graphics.TOP | Graphics.LEFT);
            }
            break;
        }
        default:
            break;
        }

    }
}
