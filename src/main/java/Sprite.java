/*
 * Loads animations and palette images from resources into static tables indexed by slot, and draws
 * them with Nokia DirectGraphics. loadAnimation reads frames (lists of image parts with positions)
 * and sequences (lists of steps naming a frame with an offset), then calls loadImages to decode
 * the slot's images, then computeBounds to box each frame using those image sizes. Images are kept
 * as ARGB 4444 pixel arrays; rotated or flipped images share a base image's pixels and carry a
 * DirectGraphics transform. drawFrame and drawSprite only read the tables, so a slot must be
 * loaded before it is drawn, and the outer slot arrays must exist beforehand.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite {

    /**
     * Loads slot from animationFile and imageFile, taking palette set paletteSet; with a null
     * animationFile only the images are loaded and the frame, sequence and bound tables are left
     * as they were. A read error is printed and the tables keep whatever was filled before it.
     */
    public static void loadAnimation(String animationFile, String imageFile, int slot, int paletteSet) {
        if (animationFile != null) {
            int i = slot;
            boolean longPartX = false;
            boolean longPartY = false;
            boolean longOffsetX = false;
            boolean longOffsetY = false;
            InputStream input = null;
            DataInputStream data = null;
            try {
                input = GameCanvas2.midlet.getClass().getResourceAsStream(animationFile);
                data = new DataInputStream(input);
                // Header: frame count, sequence count, then a format byte: 1 for signed byte
                // coordinates, 2 for shorts, 3 for a flag byte choosing per kind, 4 for 12-bit
                // pairs packed in three bytes.
                short partCount = data.readShort();
                short sequenceCount = data.readShort();
                byte format;
                if ((format = data.readByte()) == 3) {
                    byte flags = data.readByte();
                    // Flag bits 0 to 3 pick, in order, part X, part Y, offset X and offset Y to be
                    // read as shorts instead of signed bytes; e.g. flags 0x5 widens part X and
                    // offset X.
                    longPartX = (flags & 0x1) == 1;
                    longPartY = (flags >> 1 & 0x1) == 1;
                    longOffsetX = (flags >> 2 & 0x1) == 1;
                    longOffsetY = (flags >> 3 & 0x1) == 1;
                }
                // The slot's inner tables are replaced outright; the outer arrays indexed by slot
                // must already exist.
                partIndices[i] = new short[partCount][];
                partX[i] = new short[partCount][];
                partY[i] = new short[partCount][];
                spritePartIndices[i] = new short[sequenceCount][];
                spriteOffsetX[i] = new short[sequenceCount][];
                spriteOffsetY[i] = new short[sequenceCount][];
                // Frames: an unsigned part count byte (so at most 255 parts), then per part an
                // image index byte and a position in the format's encoding; any other format reads
                // only the index and leaves the position at 0.
                for (int j = 0; j < partCount; j++) {
                    short count = (short) data.readUnsignedByte();
                    partIndices[i][j] = new short[count];
                    partX[i][j] = new short[count];
                    partY[i][j] = new short[count];
                    for (int k = 0; k < count; k++) {
                        partIndices[i][j][k] = (short) data.readUnsignedByte();
                        short[] target;
                        int pos;
                        short value;
                        // Formats 1, 2 and 4 stash the Y target and value and store it after the
                        // chain; format 3 writes both directly and continues.
                        if (format == 1) {
                            partX[i][j][k] = (short) data.readByte();
                            target = partY[i][j];
                            pos = k;
                            value = (short) data.readByte();
                        } else if (format == 2) {
                            partX[i][j][k] = data.readShort();
                            target = partY[i][j];
                            pos = k;
                            value = data.readShort();
                        } else if (format == 3) {
                            partX[i][j][k] = longPartX ? data.readShort() : (short) data.readByte();
                            partY[i][j][k] = longPartY ? data.readShort() : (short) data.readByte();
                            continue;
                        } else {
                            if (format != 4)
                                continue;
                            // Two signed 12-bit coordinates packed into three bytes
                            byte high = data.readByte();
                            byte lowX = data.readByte();
                            byte lowY = data.readByte();
                            // X takes the first byte's high nibble as its top four bits and lowX
                            // as its low eight, e.g. bytes 0x1F, 0x02, 0x03 give X 0x102, that is
                            // 258.
                            partX[i][j][k] = (short) ((high >> 4 & 0xF) << 8 | lowX & 0xFF);
                            partX[i][j][k] = partX[i][j][k] > 2048 ? (short) (partX[i][j][k] - 4096) : partX[i][j][k];
                            // Y takes the low nibble instead: with the same bytes 0xF03 is 3843,
                            // above 2048, so it becomes 3843 - 4096 = -253.
                            partY[i][j][k] = (short) ((high & 0xF) << 8 | lowY & 0xFF);
                            target = partY[i][j];
                            pos = k;
                            value = partY[i][j][k] > 2048 ? (short) (partY[i][j][k] - 4096) : partY[i][j][k];
                        }
                        target[pos] = value;
                    }
                }
                // Sequences: per step a signed short frame id, used as an index into the frame
                // tables, and an X/Y offset decoded exactly like part positions.
                for (int j = 0; j < sequenceCount; j++) {
                    short count = (short) data.readUnsignedByte();
                    spritePartIndices[i][j] = new short[count];
                    spriteOffsetX[i][j] = new short[count];
                    spriteOffsetY[i][j] = new short[count];
                    for (int k = 0; k < count; k++) {
                        spritePartIndices[i][j][k] = data.readShort();
                        short[] target;
                        int pos;
                        short value;
                        if (format == 1) {
                            spriteOffsetX[i][j][k] = (short) data.readByte();
                            target = spriteOffsetY[i][j];
                            pos = k;
                            value = (short) data.readByte();
                        } else if (format == 2) {
                            spriteOffsetX[i][j][k] = data.readShort();
                            target = spriteOffsetY[i][j];
                            pos = k;
                            value = data.readShort();
                        } else if (format == 3) {
                            spriteOffsetX[i][j][k] = longOffsetX ? data.readShort() : (short) data.readByte();
                            spriteOffsetY[i][j][k] = longOffsetY ? data.readShort() : (short) data.readByte();
                            continue;
                        } else {
                            if (format != 4)
                                continue;
                            byte high = data.readByte();
                            byte lowX = data.readByte();
                            byte lowY = data.readByte();
                            spriteOffsetX[i][j][k] = (short) ((high >> 4 & 0xF) << 8 | lowX & 0xFF);
                            spriteOffsetX[i][j][k] = spriteOffsetX[i][j][k] > 2048 ? (short) (spriteOffsetX[i][j][k] - 4096) : spriteOffsetX[i][j][k];
                            spriteOffsetY[i][j][k] = (short) ((high & 0xF) << 8 | lowY & 0xFF);
                            target = spriteOffsetY[i][j];
                            pos = k;
                            value = spriteOffsetY[i][j][k] > 2048 ? (short) (spriteOffsetY[i][j][k] - 4096) : spriteOffsetY[i][j][k];
                        }
                        target[pos] = value;
                    }
                }
                data.close();
                data = null;
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("loadAnimationFile Exception: B\u0142\u0105d pliku o nazwie:  ").append(animationFile).toString());
                // Both streams are closed on failure; loading still goes on to the images below.
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ignored) {
                    }
                }
                if (data != null) {
                    try {
                        data.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            System.gc();
        }
        // computeBounds needs the widths and heights just loaded, so it must run after loadImages.
        loadImages(imageFile, paletteSet, null, slot);
        if (animationFile != null) {
            computeBounds(slot);
        }
        System.gc();
    }

    /**
     * Decodes a palette image file into slot: keeps one palette set's map, reads the palettes it
     * names, then image descriptors and pixel blocks, where one block can back several images
     * through transforms.
     */
    private static void loadImages(String fileName, int paletteSet, boolean[] mask, int slot) {
        // The slot is cleared first so no earlier image set survives a load that fails early.
        imagePixels[slot] = null;
        hasAlpha[slot] = null;
        widths[slot] = null;
        heights[slot] = null;
        rotations[slot] = null;
        sourceImage[slot] = null;
        DataInputStream data = null;
        int maxPalette = 0;
        short alphaMask = 1;
        try {
            data = new DataInputStream(GameCanvas2.midlet.getClass().getResourceAsStream(fileName));
            // Three header bytes are skipped; the fourth is the version, which decides alpha
            // handling and whether descriptors carry alpha flags.
            data.readByte();
            data.readByte();
            data.readByte();
            byte version;
            // Up to version 2 an image's alpha flag is tested against bit paletteSet, e.g. set 2
            // gives mask 4; later versions test bit 0, and before version 2 every indexed image is
            // drawn with alpha.
            if ((version = data.readByte()) <= 2) {
                alphaMask = (short) (1 << paletteSet);
            }
            int setCount;
            // A file with no more sets than paletteSet throws, which the catch below reports.
            if ((setCount = data.readUnsignedByte()) <= paletteSet) {
                throw new Exception("Plik nie zawiera podanego w parametrze zestawu palet");
            }
            int mapSize = data.readUnsignedByte();
            short[] paletteMap = new short[mapSize];
            // Each set is a map of mapSize palette numbers; only the chosen set is kept and
            // maxPalette tracks its largest entry, e.g. map {0, 3} sizes palettes to 4.
            for (int set = 0; set < setCount; set++) {
                if (set == paletteSet) {
                    for (int entry = 0; entry < mapSize; entry++) {
                        paletteMap[entry] = (short) data.readUnsignedByte();
                        if (paletteMap[entry] > maxPalette)
                            maxPalette = paletteMap[entry];
                    }
                    continue;
                }
                data.skipBytes(mapSize);
            }
            int[][] palettes = new int[maxPalette + 1][];
            int paletteCount = data.readUnsignedByte();
            // Palettes the map never names are skipped by their length bytes, so their palettes
            // entry stays null.
            for (int palette = 0; palette < paletteCount; palette++) {
                boolean used = false;
                for (int entry = 0; entry < mapSize; entry++)
                    if (paletteMap[entry] == palette) {
                        used = true;
                        // Counts are stored minus one, so 0 means one colour; each colour is three
                        // RGB bytes made opaque.
                        int colorCount = data.readUnsignedByte() + 1;
                        palettes[palette] = new int[colorCount];
                        for (int k = 0; k < colorCount; k++) {
                            palettes[palette][k] = 0xFF000000 | (0xFF & data.readByte()) << 16 & 0xFF0000 |
                                    (0xFF & data.readByte()) << 8 & 0xFF00 | (0xFF & data.readByte()) & 0xFF;
                        }
                        // Colours flagged with 0 become fully transparent
                        int alphaCount = data.readUnsignedByte() + 1;
                        // Alpha bytes cover the first alphaCount colours; 16777215 is 0x00FFFFFF
                        // and clears the alpha byte, while -1 keeps the colour.
                        for (int k = 0; k < alphaCount; k++)
                            palettes[palette][k] &= data.readByte() == 0 ? 16777215 : -1;
                        // Leaves the map scan once the palette is read, so a palette named by
                        // several entries is not read twice.
                        break;
                    }
                if (!used) {
                    // Skips three bytes per colour, then the alpha bytes.
                    data.skipBytes((data.readUnsignedByte() + 1) * 3);
                    data.skipBytes(data.readUnsignedByte() + 1);
                }
            }
            // Descriptors: transform, palette id (an index into the kept map) and data block;
            // version 2 onward adds an alpha flag.
            short imageCount = (short) data.readUnsignedByte();
            imagePixels[slot] = new short[imageCount][];
            hasAlpha[slot] = new boolean[imageCount];
            widths[slot] = new short[imageCount];
            heights[slot] = new short[imageCount];
            rotations[slot] = new int[imageCount];
            sourceImage[slot] = new short[imageCount];
            byte[] transforms = new byte[imageCount];
            short[] sources = new short[imageCount];
            short[] paletteIds = new short[imageCount];
            byte[] alphaFlags = null;
            if (version >= 2) {
                alphaFlags = new byte[imageCount];
            }
            for (int i = 0; i < imageCount; i++) {
                transforms[i] = data.readByte();
                paletteIds[i] = (short) data.readUnsignedByte();
                sources[i] = (short) data.readUnsignedByte();
                if (version >= 2)
                    alphaFlags[i] = data.readByte();
            }
            // Block headers: width, height and a type giving 1 byte per pixel for 0, 3 for 1 and 4
            // otherwise.
            short dataCount = (short) data.readUnsignedByte();
            short[] dataWidths = new short[dataCount];
            short[] dataHeights = new short[dataCount];
            byte[] dataTypes = new byte[dataCount];
            int baseImage = 0;
            for (int i = 0; i < dataCount; i++) {
                dataWidths[i] = (short) data.readUnsignedShort();
                dataHeights[i] = (short) data.readUnsignedShort();
                dataTypes[i] = data.readByte();
            }
            for (int j = 0; j < dataCount; j++) {
                int bytesPerPixel = dataTypes[j] == 0 ? 1 : dataTypes[j] == 1 ? 3 : 4;
                // Byte length of the block, used both to read it and to skip it; e.g. a 16 by 8
                // indexed block is 128 bytes.
                int dataSize = dataWidths[j] * dataHeights[j] * bytesPerPixel;
                int loaded = 0;
                byte[] indexed = null;
                int[] rgbPixels = null;
                int n;
                // The last untransformed image using this data is the one drawn from
                for (n = 0; n < imageCount; n++)
                    if (sources[n] == j && transforms[n] == 0) {
                        baseImage = n;
                    }
                for (n = 0; n < imageCount; n++)
                    if (sources[n] == j) {
                        boolean alpha;
                        // The block is read once, for the first image that uses it; loaded stops
                        // later images reading it again.
                        if (loaded == 0) {
                            switch (bytesPerPixel) {
                                case 1:
                                    indexed = new byte[dataSize];
                                    data.readFully(indexed);
                                    break;
                                case 3:
                                    rgbPixels = new int[dataWidths[j] * dataHeights[j]];
                                    byte[] rgbBytes;
                                    data.readFully(rgbBytes = new byte[dataSize]);
                                    int k = 0;
                                    // Three bytes per pixel become one opaque ARGB int, with k
                                    // walking the byte array.
                                    for (int p = 0; p < rgbPixels.length; p++) {
                                        rgbPixels[p] = -16777216;
                                        rgbPixels[p] |= (rgbBytes[k++] & 0xFF) << 16 & 0xFF0000;
                                        rgbPixels[p] |= (rgbBytes[k++] & 0xFF) << 8 & 0xFF00;
                                        rgbPixels[p] |= rgbBytes[k++] & 0xFF;
                                    }
                                    rgbBytes = null;
                                    break;
                                case 4:
                                    rgbPixels = new int[dataWidths[j] * dataHeights[j]];
                                    for (int p = 0; p < rgbPixels.length; p++)
                                        rgbPixels[p] = data.readInt();
                            }
                            loaded = 1;
                        }
                        // Image entries are filled here only for one-byte indexed blocks, through
                        // the palette picked by the image's palette id via the map.
                        switch (bytesPerPixel) {
                            case 1:
                                if (version >= 2) {
                                    // e.g. flag 0x05 with mask 4 sets alpha; with mask 2 it does
                                    // not.
                                    alpha = ((alphaFlags[n] & 0xFF) & alphaMask) != 0;
                                } else {
                                    alpha = true;
                                }
                                // Every image of the block points to baseImage, whose pixels are
                                // drawn with this image's own transform.
                                sourceImage[slot][n] = (short) baseImage;
                                int rotation;
                                // Transforms map to DirectGraphics codes: 1, 2, 3 rotate 270, 180,
                                // 90 degrees; 4 to 7 are horizontal flip 8192 plus rotation 0,
                                // 270, 180, 90; 0 and unlisted values pass through as they are.
                                switch (transforms[n]) {
                                    case 0:
                                    default:
                                        rotation = transforms[n];
                                        break;
                                    case 3:
                                        rotation = 90;
                                        break;
                                    case 2:
                                        rotation = 180;
                                        break;
                                    case 1:
                                        rotation = 270;
                                        break;
                                    case 7:
                                        rotation = 8282;
                                        break;
                                    case 6:
                                        rotation = 8372;
                                        break;
                                    case 5:
                                        rotation = 8462;
                                        break;
                                    case 4:
                                        rotation = 8192;
                                }
                                rotations[slot][n] = rotation;
                                // An untransformed image decodes its own pixels; a transformed one
                                // stores none and only fills baseImage's entry if still empty,
                                // using its own palette.
                                if (rotations[slot][n] == 0) {
                                    hasAlpha[slot][n] = alpha;
                                    imagePixels[slot][n] = decodePixels(dataWidths[j], dataHeights[j], indexed, palettes[paletteMap[paletteIds[n]]]);
                                } else if (imagePixels[slot][baseImage] == null) {
                                    imagePixels[slot][baseImage] = decodePixels(dataWidths[j], dataHeights[j], indexed, palettes[paletteMap[paletteIds[n]]]);
                                }
                                // Odd transforms swap width and height
                                if ((transforms[n] & 0x1) == 0) {
                                    widths[slot][n] = dataWidths[j];
                                    heights[slot][n] = dataHeights[j];
                                } else {
                                    widths[slot][n] = dataHeights[j];
                                    heights[slot][n] = dataWidths[j];
                                }
                                continue;
                        }
                    }
                // A block no image names is skipped by size so the stream stays aligned for the
                // next block.
                if (loaded == 0) {
                    data.skipBytes(dataSize);
                }
            }
            data.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("loadImages Exception: B\u0142\u0105d pliku o nazwie:  ").append(fileName).toString());
            if (data != null) {
                try {
                    data.close();
                } catch (Exception ignored) {
                }
            }
        }
        System.gc();
    }

    /**
     * Turns palette indices into ARGB 4444 shorts; an index past the palette's end gives 0, a
     * transparent black pixel. indices must hold at least width times height bytes.
     */
    public static short[] decodePixels(int width, int height, byte[] indices, int[] palette) {
        short[] pixels = new short[width * height];
        int paletteSize = palette.length;
        // Each channel keeps its top four bits, e.g. 0xFF336699 becomes 0xF369.
        for (int j = width * height - 1; j >= 0; j--) {
            int index;
            int color = (index = indices[j] & 0xFF) < paletteSize ? palette[index] : 0;
            // ARGB 8888 to ARGB 4444
            pixels[j] = (short) ((color >> 28 & 0xF) << 12 | (color >> 20 & 0xF) << 8 | (color >> 12 & 0xF) << 4 | color >> 4 & 0xF);
        }
        return pixels;
    }

    /**
     * Boxes each frame of slot: left and top are the least part x and y, right and bottom the
     * largest part x plus width and y plus height, using each part image's size. Returns at once
     * if the slot has no frames, and a frame with no parts keeps a zero box; e.g. parts at (0,0)
     * 16x8 and (-4,10) 8x8 give left -4, top 0, right 16, bottom 18.
     */
    private static void computeBounds(int slot) {
        if (partIndices[slot] == null)
            return;
        int count = partIndices[slot].length;
        int width = 0;
        int height = 0;
        boundsLeft[slot] = new short[count];
        boundsRight[slot] = new short[count];
        boundsBottom[slot] = new short[count];
        boundsTop[slot] = new short[count];
        for (int m = 0; m < count; m++) {
            int parts = partIndices[slot][m] == null ? 0 : partIndices[slot][m].length;
            if (parts > 0) {
                width = widths[slot][partIndices[slot][m][0]];
                height = heights[slot][partIndices[slot][m][0]];
                boundsLeft[slot][m] = partX[slot][m][0];
                boundsRight[slot][m] = (short) (partX[slot][m][0] + width);
                boundsBottom[slot][m] = (short) (partY[slot][m][0] + height);
                boundsTop[slot][m] = partY[slot][m][0];
            }
            for (int p = 1; p < parts; p++) {
                width = widths[slot][partIndices[slot][m][p]];
                height = heights[slot][partIndices[slot][m][p]];
                if (partX[slot][m][p] < boundsLeft[slot][m])
                    boundsLeft[slot][m] = partX[slot][m][p];
                if (partX[slot][m][p] + width > boundsRight[slot][m])
                    boundsRight[slot][m] = (short) (partX[slot][m][p] + width);
                if (partY[slot][m][p] + height > boundsBottom[slot][m])
                    boundsBottom[slot][m] = (short) (partY[slot][m][p] + height);
                if (partY[slot][m][p] < boundsTop[slot][m])
                    boundsTop[slot][m] = partY[slot][m][p];
            }
        }
    }

    /**
     * Draws one sequence step of slot at x,y, each part at x,y plus the step offset plus its
     * position. A sequence past the end falls back to 0, a step past the end wraps and a negative
     * step picks the last, e.g. with 4 steps 9 becomes 1 and -3 becomes 3. Clip modes other than 1
     * and 2 draw without area tests.
     */
    public static final void drawFrame(int slot, int sequence, int step, int x, int y, int clipMode, Graphics graphics) {
        int i = slot;
        if (sequence >= spritePartIndices[i].length) {
            sequence = 0;
        }
        if (step >= spritePartIndices[i][sequence].length) {
            step %= spritePartIndices[i][sequence].length;
        } else if (step < 0) {
            step = spritePartIndices[i][sequence].length - 1;
        }
        short frameId = spritePartIndices[i][sequence][step];
        short offsetX = spriteOffsetX[i][sequence][step];
        short offsetY = spriteOffsetY[i][sequence][step];
        int frameX = x + offsetX;
        int frameY = y + offsetY;
        // Modes 1 and 2 skip frames lying wholly outside the 208-pixel area
        if (clipMode == 1 || clipMode == 2) {
            // Each axis checks the frame's box against 0 to 208, e.g. frameX 200 with boundsLeft
            // 10 gives 2 above 0, so the frame is skipped.
            if (!((frameX + (boundsLeft[i][frameId] - 208) <= 0) && (frameX + boundsRight[i][frameId] >= 0) && (frameY + (boundsTop[i][frameId] - 208) <= 0) && (frameY + boundsBottom[i][frameId] >= 0))) {
                return;
            }
        }
        int count = partIndices[i][frameId].length;
        for (int n = 0; n < count; n++) {
            short image = partIndices[i][frameId][n];
            int px = x + partX[i][frameId][n] + offsetX;
            int py = y + partY[i][frameId][n] + offsetY;
            if (image < 0) {
                continue;
            }
            // Mode 2 also skips single parts outside that area
            if ((clipMode == 2) && ((px - 208 > 0) || (px + widths[i][image] < 0) || (py - 208 > 0) || (py + heights[i][image] < 0))) {
                continue;
            }
            // Pixels, size and alpha come from the base image but the transform from the part's
            // image; alpha chooses ARGB 4444, otherwise RGB 444 without transparency.
            short source = sourceImage[i][image];
            int rotation = rotations[i][image];
            short width = widths[i][source];
            short height = heights[i][source];
            boolean alpha = hasAlpha[i][source];
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            directGraphics.drawPixels(imagePixels[i][source], alpha, 0, width, px, py, width, height, rotation, alpha ? 4444 : 444);
        }
    }

    /**
     * Draws one image of slot at x,y, shifting by anchor with the image's own, possibly swapped,
     * size, while the shared base pixels are drawn at the base size with this image's transform.
     * Centre bits win over right and bottom; e.g. anchor 0x21 with a 16 by 8 image at (100,50)
     * draws from (92,42).
     */
    public static final void drawSprite(int slot, int image, int x, int y, int anchor, Graphics graphics) {
        int i = slot;
        short source = sourceImage[i][image];
        int rotation = rotations[i][image];
        boolean alpha = hasAlpha[i][source];
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Anchor bits: 1 horizontal centre, 8 right, 2 vertical centre, 0x20 bottom
        if (anchor != 0) {
            short width = widths[i][image];
            short height = heights[i][image];
            if ((anchor & 0x1) != 0)
                x -= (width >> 1);
            else if ((anchor & 0x8) != 0)
                x -= width;
            if ((anchor & 0x2) != 0)
                y -= (height >> 1);
            else if ((anchor & 0x20) != 0)
                y -= height;
        }
        short width = widths[i][source];
        short height = heights[i][source];
        directGraphics.drawPixels(imagePixels[i][source], alpha, 0, width, x, y, width, height, rotation, alpha ? 4444 : 444);
    }

    public Sprite() {
    }

    /**
     * [slot][image] DirectGraphics transform code used when drawing that image.
     */
    public static int[][] rotations;

    /**
     * [slot][image] ARGB 4444 pixels, set for images that serve as their own or another image's
     * base.
     */
    public static short[][][] imagePixels;

    /**
     * [slot][image] index of the image whose pixels, size and alpha are drawn.
     */
    public static short[][] sourceImage;

    /**
     * [slot][image] whether pixels draw as ARGB 4444 with transparency.
     */
    public static boolean[][] hasAlpha;

    /**
     * [slot][image] width after the transform, swapped with height for odd transforms; heights
     * likewise.
     */
    public static short[][] widths;

    public static short[][] heights;

    /**
     * [slot][frame][part] image index of each part.
     */
    public static short[][][] partIndices;

    /**
     * [slot][frame][part] horizontal part position relative to the frame origin.
     */
    public static short[][][] partX;

    /**
     * [slot][frame][part] vertical part position relative to the frame origin.
     */
    public static short[][][] partY;

    /**
     * [slot][frame] left edge of the frame box from computeBounds, as are the right, bottom and
     * top arrays below.
     */
    public static short[][] boundsLeft;

    public static short[][] boundsRight;

    public static short[][] boundsBottom;

    public static short[][] boundsTop;

    /**
     * [slot][sequence][step] frame id drawn at that step.
     */
    public static short[][][] spritePartIndices;

    /**
     * [slot][sequence][step] horizontal offset added to every part of the step's frame;
     * spriteOffsetY likewise.
     */
    public static short[][][] spriteOffsetX;

    public static short[][][] spriteOffsetY;

    /**
     * Wrapper from the last draw call, replaced each time a part or image is drawn.
     */
    public static DirectGraphics directGraphics;
}
