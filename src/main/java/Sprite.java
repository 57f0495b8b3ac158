/*
 * Builds drawable frames from a tagged .spr data file and one or more PNG page images, optionally
 * recoloured into several rows by writing palette bytes into each PNG's PLTE chunk. The static
 * loaders create a Sprite, loadFrames parses the data file into section offsets and per-frame part
 * starts, and loadPageImages then fills images[row][page]. The draw method assembles a frame by
 * copying each part's region from the page its stored size selects. Font files and plain images
 * take simpler paths through the same loaders. The static nameBuffer is reused by several loaders,
 * so its contents hold only until the next load.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite
{

    /**
     * Drops every reference so the images can be collected; afterwards draw returns at once
     * because data, font and images are all null.
     */
    public final void dispose()
    {
        if(images != null)
        {
            for(int i = 0; i < rowCount; i++)
            {
                for(int j = 0; j < pageCount; j++)
                    if(images[i][j] != null)
                    {
                        images[i][j] = null;
                    }

                images[i] = null;
            }

        }
        images = null;
        data = null;
        sectionOffsets = null;
        entrySizes = null;
        framePartStart = null;
        cachedWidths = null;
        font = null;
    }

    /**
     * Marks all rowCount rows for loading; with null palette data loadFrames still gives one row
     * and only row 0 is filled. Returns null on any load failure.
     */
    public static Sprite loadAllRows(String name, byte[] palette, int paletteOffset, int paletteStride, int rowCount, boolean useIndexedPalette)
    {
        Sprite sprite = new Sprite();
        boolean rowFlags[] = new boolean[rowCount];
        for(int i = 0; i < rowCount; i++)
            rowFlags[i] = true;

        if(!loadFrames(name, sprite, palette, paletteOffset, paletteStride, rowFlags, useIndexedPalette))
            sprite = null;
        return sprite;
    }

    /**
     * Looks for "<name>pal.bin" beside the sprite; rowFlags picks which palette rows get their own
     * recoloured images.
     */
    public static Sprite loadWithPalette(String name, boolean rowFlags[])
    {
        nameBuffer.setLength(0);
        nameBuffer.append(name);
        // Stripping ".spr" lets both "hero" and "hero.spr" map to the palette "heropal.bin".
        if(name.endsWith(".spr"))
            nameBuffer.setLength(name.length() - 4);
        byte palette[] = ResourceReader.readBytes((new StringBuffer()).append(nameBuffer).append("pal.bin").toString());
        Sprite sprite = new Sprite();
        if(palette != null)
        {
            // The short at offset 4 is the byte size of one palette row; dividing by 3 RGB bytes
            // gives the colour count, and palette entries start at offset 8.
            int paletteStride = ResourceReader.readShort(palette, 4, true) / 3;
            if(!loadFrames(name, sprite, palette, 8, paletteStride, rowFlags, true))
                sprite = null;
        } else
        if(rowFlags.length == 1)
            sprite = loadAllRows((new StringBuffer()).append(nameBuffer).append(".spr").toString(), null, 0, 0, 0, false);
        else
            sprite = null;
        return sprite;
    }

    /**
     * Returns one image recoloured with palette row paletteIndex, or null if patching or decoding
     * fails.
     */
    public static Image loadImage(String name, int paletteIndex)
    {
        byte imageData[] = ResourceReader.readBytes((new StringBuffer()).append(name).append(".png").toString());
        byte palette[] = ResourceReader.readBytes((new StringBuffer()).append(name).append("pal.bin").toString());
        return applyPalette(imageData, palette, paletteIndex);
    }

    private static Image applyPalette(byte imageData[], byte palette[], int paletteIndex)
    {
        Image image = null;
        try
        {
            int len = imageData.length;
            int paletteChunkPos = findPaletteChunk(imageData, len);
            // Here the stride is the raw byte size of one palette row, not a colour count.
            // Example: a stride of 48 and paletteIndex 2 copies 48 bytes starting at 8 + 96 = 104.
            int paletteStride = ResourceReader.readShort(palette, 4, true);
            int paletteOffset = 8 + paletteIndex * paletteStride;
            for(int i = 0; i < paletteStride; i++)
                imageData[paletteChunkPos + i] = palette[paletteOffset + i];

            // The PLTE bytes were changed, so the chunk's CRC must be recomputed before decoding.
            rewriteCrc(imageData, paletteChunkPos);
            image = Image.createImage(imageData, 0, len);
        }
        catch(Exception exception) { }
        return image;
    }

    /**
     * Returns -1 for an index out of range or when no pages are loaded; cached widths are used
     * when present.
     */
    public final int frameWidth(int frameIndex)
    {
        int width = -1;
        if(frameIndex >= 0 && frameIndex <= frameCount && pageCount > 0)
            if(data != null && font == null)
            {
                if(cachedWidths != null)
                {
                    width = cachedWidths[frameIndex];
                } else
                {
                    // The low 5 bits of a frame's byte in section 1 give its part count, at most
                    // 31.
                    int partCount = data[sectionOffsets[1] + frameIndex] & 0x1f;
                    int sizePos = sectionOffsets[5] + framePartStart[frameIndex] * entrySizes[5];
                    int offsetPos = sectionOffsets[6] + framePartStart[frameIndex] * entrySizes[6];
                    int maxX = 0;
                    int minX = 0;
                    int offsetX = 0;
                    for(int k = 0; k < partCount; k++)
                    {
                        // the lowest bit of a stored size selects the image page
                        int partWidth;
                        if(entrySizes[5] == 4)
                        {
                            // Sizes are little-endian and shifted right once to drop the page bit.
                            partWidth = (data[sizePos] & 0xff | (data[sizePos + 1] & 0xff) << 8) >> 1;
                            if(sectionOffsets[6] > 0)
                                offsetX = data[offsetPos] & 0xff | data[offsetPos + 1] << 8;
                        } else
                        {
                            partWidth = (data[sizePos] & 0xff) >> 1;
                            if(sectionOffsets[6] > 0)
                                offsetX = data[offsetPos];
                        }
                        // The width is the span of the part bounding box along x, since parts may
                        // sit at negative offsets.
                        if(k == 0 || offsetX < minX)
                            minX = offsetX;
                        if(k == 0 || offsetX + partWidth > maxX)
                            maxX = offsetX + partWidth;
                        sizePos += entrySizes[5];
                        offsetPos += entrySizes[6];
                    }

                    // Example: parts at x -3 with width 10 and at x 4 with width 8 give minX -3
                    // and maxX 12, so the width is 15.
                    width = maxX - minX;
                }
            } else
            {
                // Plain images and fonts report the width of their single first page.
                width = images[0][0].getWidth();
            }
        return width;
    }

    /**
     * Mirrors frameWidth on the second coordinate of each size and offset entry; unlike frameWidth
     * it never uses cachedWidths.
     */
    public final int frameHeight(int frameIndex)
    {
        int height = -1;
        if(frameIndex >= 0 && frameIndex <= frameCount && pageCount > 0)
            if(data != null && font == null)
            {
                int partCount = data[sectionOffsets[1] + frameIndex] & 0x1f;
                int sizePos = sectionOffsets[5] + framePartStart[frameIndex] * entrySizes[5];
                int offsetPos = sectionOffsets[6] + framePartStart[frameIndex] * entrySizes[6];
                int maxY = 0;
                int minY = 0;
                int offsetY = 0;
                for(int k = 0; k < partCount; k++)
                {
                    int partHeight;
                    if(entrySizes[4] == 4)
                    {
                        partHeight = (data[sizePos + 2] & 0xff | (data[sizePos + 3] & 0xff) << 8) >> 1;
                        if(sectionOffsets[6] > 0)
                            offsetY = data[offsetPos + 2] & 0xff | data[offsetPos + 3] << 8;
                    } else
                    {
                        partHeight = (data[sizePos + 1] & 0xff) >> 1;
                        if(sectionOffsets[6] > 0)
                            offsetY = data[offsetPos + 1];
                    }
                    if(k == 0 || offsetY < minY)
                        minY = offsetY;
                    if(k == 0 || offsetY + partHeight > maxY)
                        maxY = offsetY + partHeight;
                    sizePos += entrySizes[5];
                    offsetPos += entrySizes[6];
                }

                height = maxY - minY;
            } else
            {
                height = images[0][0].getHeight();
            }
        return height;
    }

    /**
     * Draws one frame of one colour row, with its top-left at posX, posY unless flags move it.
     */
    public final void draw(Graphics g, int posX, int posY, int frameIndex, int rowIndex, int flags, int paletteIndex)
    {
        if(data != null && font == null)
        {
            if(frameIndex < 0 || frameIndex >= frameCount || rowIndex < 0 || rowIndex >= rowCount)
                return;
            // Flag 1 centres horizontally and flag 8 right-aligns; flag 1 wins when both are set.
            // Flags 2 and 0x20 do the same vertically.
            if((flags & 1) != 0)
                posX -= frameWidth(frameIndex) >> 1;
            else
            if((flags & 8) != 0)
                posX -= frameWidth(frameIndex);
            if((flags & 2) != 0)
                posY -= frameHeight(frameIndex) >> 1;
            else
            if((flags & 0x20) != 0)
                posY -= frameHeight(frameIndex);
            int partCount = data[sectionOffsets[1] + frameIndex] & 0x1f;
            // Bit 7 of the frame byte marks a horizontally mirrored frame; transform 2 is the MIDP
            // mirror transform for drawRegion.
            boolean flipH = ((data[sectionOffsets[1] + frameIndex] >> 7) & 1) == 1;
            int transform = flipH ? 2 : 0;
            int anchorX = 0;
            int anchorY = 0;
            // Section 3 holds an optional per-frame anchor, read unsigned and subtracted from each
            // part's offset.
            if(sectionOffsets[3] > 0)
            {
                int anchorPos = sectionOffsets[3] + frameIndex * entrySizes[3];
                if(entrySizes[3] == 4)
                {
                    anchorX = data[anchorPos] & 0xff | (data[anchorPos + 1] & 0xff) << 8;
                    anchorY = data[anchorPos + 2] & 0xff | (data[anchorPos + 3] & 0xff) << 8;
                } else
                {
                    anchorX = data[anchorPos] & 0xff;
                    anchorY = data[anchorPos + 1] & 0xff;
                }
            }
            int partStart = framePartStart[frameIndex];
            int sourcePos = sectionOffsets[4] + partStart * entrySizes[4];
            int sizePos = sectionOffsets[5] + partStart * entrySizes[5];
            int offsetPos = sectionOffsets[6] + partStart * entrySizes[6];
            int partOffsetX = 0;
            int partOffsetY = 0;
            if(entrySizes[4] == 4)
            {
                for(int partIndex = 0; partIndex < partCount; partIndex++)
                {
                    int srcX = data[sourcePos] & 0xff | (data[sourcePos + 1] & 0xff) << 8;
                    int srcY = data[sourcePos + 2] & 0xff | (data[sourcePos + 3] & 0xff) << 8;
                    int partWidth = data[sizePos] & 0xff | (data[sizePos + 1] & 0xff) << 8;
                    int partHeight = data[sizePos + 2] & 0xff | (data[sizePos + 3] & 0xff) << 8;
                    if(sectionOffsets[6] > 0)
                    {
                        partOffsetX = data[offsetPos] & 0xff | data[offsetPos + 1] << 8;
                        partOffsetY = data[offsetPos + 2] & 0xff | data[offsetPos + 3] << 8;
                    }
                    // The low bits of the stored width and height together pick one of up to four
                    // pages. Example: stored width 21 and height 30 give page 2, width 10, height
                    // 15.
                    int pageIndex = (partWidth & 1) << 1 | partHeight & 1;
                    partWidth >>= 1;
                    partHeight >>= 1;
                    int drawX;
                    int drawY;
                    // For mirrored frames the x offset is measured from the right, so the part's
                    // own width is subtracted as well.
                    if(flipH)
                    {
                        drawX = (posX - partWidth - partOffsetX + anchorX);
                        drawY = (posY + partOffsetY);
                    } else
                    {
                        drawX = (posX + partOffsetX - anchorX);
                        drawY = (posY + partOffsetY - anchorY);
                    }
                    // Anchor 20 is TOP|LEFT, so drawX and drawY are the part's top-left corner.
                    g.drawRegion(images[rowIndex][pageIndex], srcX, srcY, partWidth, partHeight, transform, drawX, drawY, 20);
                    sourcePos += entrySizes[4];
                    sizePos += entrySizes[5];
                    offsetPos += entrySizes[6];
                }

            } else
            {
                // Same as above with 1-byte entries: source and size unsigned, offsets signed.
                for(int partIndex = 0; partIndex < partCount; partIndex++)
                {
                    int srcX = data[sourcePos] & 0xff;
                    int srcY = data[sourcePos + 1] & 0xff;
                    int partWidth = data[sizePos] & 0xff;
                    int partHeight = data[sizePos + 1] & 0xff;
                    if(sectionOffsets[6] > 0)
                    {
                        partOffsetX = data[offsetPos];
                        partOffsetY = data[offsetPos + 1];
                    }
                    int pageIndex = (partWidth & 1) << 1 | partHeight & 1;
                    partWidth >>= 1;
                    partHeight >>= 1;
                    int drawX;
                    int drawY;
                    if(flipH)
                    {
                        drawX = (posX - partWidth - partOffsetX + anchorX);
                        drawY = (posY + partOffsetY);
                    } else
                    {
                        drawX = (posX + partOffsetX - anchorX);
                        drawY = (posY + partOffsetY - anchorY);
                    }
                    g.drawRegion(images[rowIndex][pageIndex], srcX, srcY, partWidth, partHeight, transform, drawX, drawY, 20);
                    sourcePos += entrySizes[4];
                    sizePos += entrySizes[5];
                    offsetPos += entrySizes[6];
                }

            }
        } else
        if(images == null || images[0] == null)
            return;
        else
            g.drawImage(images[0][0], posX, posY, 20);
    }

    /**
     * Configures FontRenderer with this font, the given row's first page and flags 0, then returns
     * what build produces; null for out-of-range rows or non-font sprites.
     */
    public final Object createFont(int rowIndex)
    {
        if(rowIndex >= 0 && rowIndex < rowCount && font != null)
        {
            FontRenderer.setFont(font);
            FontRenderer.setImage(images[rowIndex][0]);
            FontRenderer.setFlags(0);
            return FontRenderer.build();
        }
        return null;
    }

    /**
     * Shared scratch buffer for building resource names.
     */
    private static StringBuffer nameBuffer = new StringBuffer(32);
    // two-character section tags of a .spr file; tags ending in 'b' fall back to an 's' variant with 4-byte entries
    private static final char SECTION_TAGS[][] = {
        {
            'H', 'D'
        }, {
            'F', 'R'
        }, {
            'F', 'M'
        }, {
            'F', 'b'
        }, {
            'S', 'b'
        }, {
            'D', 'b'
        }, {
            'O', 'b'
        }, {
            'f', 'H'
        }, {
            'f', 'A'
        }, {
            'f', 'U'
        }
    };
    /**
     * Indexed [row][page]; rows are palette variants and pages are the PNG files of one sprite.
     */
    private Image images[][];
    private byte data[];
    /**
     * Index of each frame's first entry in the part sections 4 to 6; remapped frames share another
     * frame's index.
     */
    private short framePartStart[];
    /**
     * Start of each tagged section's data, or -1 when absent, indexed like SECTION_TAGS.
     */
    private int sectionOffsets[];
    /**
     * Per-section entry width, 2 or 4, chosen by which tag variant was found.
     */
    private byte entrySizes[];
    private short cachedWidths[];
    private int pageCount;
    private int frameCount;
    private int rowCount;
    /**
     * Non-null only for font sprites, which switches frameWidth, frameHeight and draw to their
     * plain-image branches.
     */
    private Object font;

    private Sprite()
    {
        images = null;
        data = null;
        framePartStart = null;
        sectionOffsets = null;
        entrySizes = null;
        cachedWidths = null;
        pageCount = 0;
        frameCount = 0;
        rowCount = 0;
        font = null;
    }

    /**
     * Sections follow a 4-byte file header, each made of a 2-character tag, a little-endian 16-bit
     * length and the data; returns the data start or -1.
     */
    private static int findSection(byte data[], char type, char subType)
    {
        int pos = 4;
        while(pos < data.length) 
        {
            if(data[pos] == (byte) type && data[pos + 1] == (byte) subType)
                return pos + 4;
            // Skips the 4-byte tag and length plus the data to reach the next tag.
            pos += 4 + ((data[pos + 2] & 0xff) | ((data[pos + 3] & 0xff) << 8));
        }
        return -1;
    }

    private static int readShortAt(Sprite sprite, int pos)
    {
        return ResourceReader.readShort(sprite.data, pos, true);
    }

    /**
     * Parses the data file for the given name and then loads its page images; returns false when
     * either step fails.
     */
    private static boolean loadFrames(String fileName, Sprite sprite, byte paletteData[], int paletteOffset, int paletteStride, boolean rowFlags[], boolean useIndexedPalette)
    {
        boolean success = false;
        // For a name like "menufont.png" the data comes from "menufont.rff" and the PNG becomes
        // the single page.
        if(fileName.endsWith("font.png"))
        {
            nameBuffer.setLength(0);
            nameBuffer.append(fileName);
            nameBuffer.setLength(fileName.length() - 4);
            nameBuffer.append(".rff");
            sprite.data = ResourceReader.readBytes(nameBuffer.toString());
            sprite.font = FontRenderer.load(null, sprite.data);
            sprite.pageCount = 1;
            sprite.frameCount = 1;
            success = true;
        }
        else if(fileName.endsWith(".spr"))
        {
            boolean dataLoaded = false;
            sprite.data = ResourceReader.readBytes(fileName);
            if(sprite.data != null)
            {
                sprite.sectionOffsets = new int[10];
                sprite.entrySizes = new byte[10];
                for(int i = 0; i < SECTION_TAGS.length; i++)
                {
                    sprite.sectionOffsets[i] = findSection(sprite.data, SECTION_TAGS[i][0], SECTION_TAGS[i][1]);
                    // Sections default to 2-byte entries; only a found 's' fallback switches to 4
                    // bytes.
                    sprite.entrySizes[i] = 2;
                    if(SECTION_TAGS[i][1] == 'b' && sprite.sectionOffsets[i] == -1)
                    {
                        sprite.sectionOffsets[i] = findSection(sprite.data, SECTION_TAGS[i][0], 's');
                        sprite.entrySizes[i] = 4;
                    }
                }

                dataLoaded = true;
                // pageCount stays 0 if the header is missing, and then no page images are loaded.
                if(sprite.sectionOffsets[0] > 0)
                {
                    sprite.pageCount = sprite.data[sprite.sectionOffsets[0] + 4] & 0xff;
                }
            }
            if(dataLoaded)
            {
                // The header holds the frame count, the remap count and at byte 4 the page count.
                int frameCount = readShortAt(sprite, sprite.sectionOffsets[0]);
                int remapCount = readShortAt(sprite, sprite.sectionOffsets[0] + 2);
                sprite.frameCount = frameCount;
                sprite.framePartStart = new short[frameCount];
                int partIndex = 0;
                int partCountPos = sprite.sectionOffsets[1];
                int pendingFramePos = sprite.sectionOffsets[2];
                for(int index = 0; index < frameCount; index++)
                {
                    // Frames listed in the remap section take no parts of their own, so partIndex
                    // does not advance for them; this relies on that section being sorted by the
                    // remapped frame index.
                    if(remapCount > 0 && readShortAt(sprite, pendingFramePos) == index)
                    {
                        pendingFramePos += 4;
                    } else
                    {
                        sprite.framePartStart[index] = (short)partIndex;
                        // Example: part counts 3, 2 and 4 with frame 1 remapped give starts 0 and
                        // 3 for frames 0 and 2.
                        partIndex += sprite.data[partCountPos] & 0x1f;
                    }
                    partCountPos++;
                }

                // frames that reuse the parts of another frame
                int remapPos = sprite.sectionOffsets[2];
                // Runs after all own starts are known, so a copied frame that appears later still
                // has its start.
                for(int index = 0; index < remapCount; index++)
                {
                    int reusingFrame = readShortAt(sprite, remapPos);
                    int copiedFrame = readShortAt(sprite, remapPos + 2);
                    sprite.framePartStart[reusingFrame] = sprite.framePartStart[copiedFrame];
                    remapPos += 4;
                }

                // Widths are computed before cachedWidths is assigned, so frameWidth reads the
                // part data rather than an unfinished cache.
                if(sprite.sectionOffsets[7] > 0)
                {
                    short widths[] = new short[frameCount];
                    for(int index = 0; index < widths.length; index++)
                        widths[index] = (short)sprite.frameWidth(index);

                    sprite.cachedWidths = widths;
                }
                success = true;
            }
        } else
        {
            // Any other name is a single plain image with one page and one frame.
            sprite.pageCount = 1;
            sprite.frameCount = 1;
            success = true;
        }
        sprite.rowCount = 1;
        // Only palette loads get more than one row; otherwise rowCount is 1 even if more flags
        // were passed.
        if(paletteData != null)
            sprite.rowCount = rowFlags.length;
        if(success)
            success = loadPageImages(fileName, sprite, null, paletteData, paletteOffset, paletteStride, rowFlags, useIndexedPalette);
        return success;
    }

    /**
     * Loads a single-row sprite without palette, or returns null on failure.
     */
    public static Sprite load(String name)
    {
        Sprite sprite = new Sprite();
        boolean rowFlags[] = new boolean[1];
        rowFlags[0] = true;
        if(!loadFrames(name, sprite, null, 0, 0, rowFlags, false))
            sprite = null;
        return sprite;
    }

    // returns the offset of the PLTE chunk data in a PNG, or -1
    private static int findPaletteChunk(byte imageData[], int len)
    {
        // Starts after the 8-byte PNG signature and walks the chunk list.
        for(int pos = 8; pos < len;)
        {
            // PNG chunk lengths are big-endian and exclude the type and CRC fields.
            int chunkLength = ((imageData[pos] & 0xff) << 24) | ((imageData[pos + 1] & 0xff) << 16) | ((imageData[pos + 2] & 0xff) << 8) | (imageData[pos + 3] & 0xff);
            if(imageData[pos + 4] == 80 && imageData[pos + 5] == 76 && imageData[pos + 6] == 84 && imageData[pos + 7] == 69)
                return pos + 8;
            // Skips length and type (8 bytes), the data and the 4-byte CRC.
            pos += 8 + chunkLength + 4;
        }

        return -1;
    }

    /**
     * Recomputes the PNG CRC-32 of the chunk whose data starts at ofs and writes it after the
     * data; returns the CRC.
     */
    private static int rewriteCrc(byte imageData[], int ofs)
    {
        // The CRC covers the 4-byte type, so the start moves back to it and the length gains 4.
        ofs -= 4;
        int chunkLength = ((imageData[ofs - 4] & 0xff) << 24) | ((imageData[ofs - 3] & 0xff) << 16) | ((imageData[ofs - 2] & 0xff) << 8) | (imageData[ofs - 1] & 0xff);
        chunkLength += 4;
        // Standard CRC-32 with the reflected polynomial 0xedb88320, start value all ones and a
        // final complement.
        int crc = -1;
        for(int i = 0; i < chunkLength; i++)
        {
            int value = (crc ^ imageData[i + ofs]) & 0xff;
            for(int j = 0; j < 8; j++)
                if((value & 1) != 0)
                    value = 0xedb88320 ^ value >>> 1;
                else
                    value >>>= 1;

            crc = value ^ crc >>> 8;
        }

        crc = ~crc;
        // Stored big-endian in the 4 bytes after the chunk data.
        imageData[ofs + chunkLength] = (byte)(crc >> 24);
        imageData[ofs + chunkLength + 1] = (byte)(crc >> 16);
        imageData[ofs + chunkLength + 2] = (byte)(crc >> 8);
        imageData[ofs + chunkLength + 3] = (byte)crc;
        return crc;
    }

    /**
     * Fills images[row][page] from "<base>.png" or "<base>_N.png"; false if any exception occurs,
     * leaving earlier images in place.
     */
    private static boolean loadPageImages(String fileName, Sprite sprite, byte maskData[], byte paletteData[], int paletteOffset, int paletteStride, boolean rowFlags[], boolean useIndexedPalette)
    {
        boolean success = true;
        int pageDigitPos = 0;
        nameBuffer.setLength(0);
        nameBuffer.append(fileName);
        nameBuffer.setLength(fileName.length() - 4);
        // Multi-page sprites get a one-character page suffix, replaced per page with '0' plus the
        // page index.
        if(sprite.pageCount > 1)
        {
            nameBuffer.append("_0");
            pageDigitPos = nameBuffer.length() - 1;
        }
        nameBuffer.append(".png");
        sprite.images = new Image[sprite.rowCount][sprite.pageCount];
        try
        {
            for(int i = 0; i < sprite.pageCount; i++)
            {
                if(sprite.pageCount > 1)
                    nameBuffer.setCharAt(pageDigitPos, (char)(48 + i));
                if(paletteData == null)
                    sprite.images[0][i] = ResourceReader.loadImage(nameBuffer.toString());
                else
                {
                    // The resource length, not the array length, bounds both the PLTE search and
                    // the decode.
                    int len = ResourceReader.getResourceLength(nameBuffer.toString());
                    int paletteChunkPos = -1;
                    byte imageData[] = ResourceReader.readBytes(nameBuffer.toString());
                    if(imageData != null)
                    {
                        paletteChunkPos = findPaletteChunk(imageData, len);
                        // Each row starts from an unmodified copy because the palette is written
                        // into rowImageData.
                        byte imageCopy[] = new byte[imageData.length];
                        System.arraycopy(imageData, 0, imageCopy, 0, imageData.length);
                        int paletteStep;
                        // Indexed palettes step by the row byte size from the palette header;
                        // otherwise by three bytes per colour.
                        if(!useIndexedPalette)
                            paletteStep = paletteStride * 3;
                        else
                            paletteStep = (paletteData[4] & 0xff) | ((paletteData[5] & 0xff) << 8);
                        for(int row = 0, palettePos = paletteOffset; row < rowFlags.length; row++, palettePos += paletteStep)
                        {
                            // Unflagged rows stay null, but palettePos still advances so each row
                            // keeps its own palette offset.
                            if(!rowFlags[row])
                                continue;
                            byte rowImageData[] = new byte[imageCopy.length];
                            System.arraycopy(imageCopy, 0, rowImageData, 0, imageCopy.length);
                            // A missing PLTE chunk yields -1, and the page is then decoded
                            // unrecoloured.
                            if(paletteChunkPos > 0)
                            {
                                for(int j = 0; j < paletteStride * 3; j++)
                                    rowImageData[paletteChunkPos + j] = paletteData[palettePos + j];

                                rewriteCrc(rowImageData, paletteChunkPos);
                            }
                            sprite.images[row][i] = Image.createImage(rowImageData, 0, len);
                            sprite.images[row][i].getWidth();
                        }

                    }
                }
            }

        }
        catch(Exception _ex)
        {
            // A failure on any page or row marks the whole load as failed.
            success = false;
        }
        return success;
    }

}
