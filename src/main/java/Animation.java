/*
 * Loads an animation from a sprite file (.spr) and a sequence table (.anim) that share one base
 * path, then turns a sequence index, a tick count and a direction into a sprite frame to draw.
 * Each sequence is stored as nine rows: row 0 holds the mask, control type, interval and frame
 * count, and rows 1 to 8 hold frame tables for eight directions, null where absent. findFrame does
 * that lookup for painting and for the size getters.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation {
    public Animation() {
    }

    public static Animation load(String name) {
        return loadInternal(name, new boolean[] { true });
    }
    
    public static Animation loadFrame(String name, int frame, int maxFrame) {
        boolean[] validFrames;
        (validFrames = new boolean[maxFrame])[frame] = true;
        
        return loadInternal(name, validFrames);
    }
    
    public static Animation loadFrames(String name, int frames) {
        boolean[] validFrames = new boolean[frames];
        for (int i = 0; i < frames; i++) {
            validFrames[i] = true;
        }
        
        return loadInternal(name, validFrames);
    }
    
    private static Animation loadInternal(String baseName, boolean[] valid) {
        Sprite spr;
        int[][][] data;
        
        // Normalises the name so "walk.anim" and "/walk" both become "/walk", to which ".spr" and
        // ".anim" are then appended.
        if (!baseName.startsWith("/")) {
            baseName = new StringBuffer("/").append(baseName).toString();
        }
        
        if (baseName.endsWith(".anim")) {
            baseName = baseName.substring(0, baseName.length() - ".anim".length());
        }
        
        spr = Sprite.loadWithPalette(new StringBuffer(baseName).append(".spr").toString(), valid);
        data = readAnimData(new StringBuffer(baseName).append(".anim").toString());
        
        Animation anim = null;
        // If either file fails to load, the result is null.
        if (spr != null && data != null) {
            anim = new Animation(spr, data);
        }
        
        return anim;
    }
    
    private Animation(Sprite spr, int[][][] data) {
        sprite = spr;
        sequences = data;
    }
    
    public final void paint(Graphics g, int x, int y, int index, int tick) {
        // Uses direction 6 and no draw flags.
        paintFrame(g, x, y, index, tick, 6, 0);
    }
    
    public final void paintWith(Graphics g, int x, int y, int index, int tick, int dir, int flags) {
        paintFrame(g, x, y, index, tick, dir, flags);
    }
    private void paintFrame(Graphics g, 
            int x, int y, int index, int tick, int dir, int flags) {
        int spriteFrame;
        
        if ((spriteFrame = findFrame(index, tick, dir)) != -1) {
            sprite.draw(g, x, y, spriteFrame, flags, Graphics.TOP | Graphics.LEFT, 0);
        }
    }
    
    public final int getSequenceSize(int index){
        // Interval times frame count gives the ticks one pass lasts, for example 3 times 5 frames
        // is 15.
        return sequences[index][0][3] * sequences[index][0][2];
    }
    
    public final int getFrameHeight(int index, int dir) {
        int spriteFrame;
        
        // Tick 0 picks the first frame of the nearest available direction. -1 means no table
        // exists.
        if ((spriteFrame = findFrame(index, 0, dir)) != -1) {
            return sprite.frameHeight(spriteFrame);
        }
        
        return -1;
    }
    public final int getFrameWidth(int index) {
        int spriteFrame;
        
        if ((spriteFrame = findFrame(index, 0, 6)) != -1) {
            return sprite.frameWidth(spriteFrame);
        }
        
        return -1;
    }
    private int findFrame(int index, int tick, int dir) {
        int frame;
        int[] frames = null;
        int cwSlot, ccwSlot;
        if (index >= 0 && index < sequences.length) {
           
            
             // Searches outward from dir, preferring the clockwise side on a tie, and wraps with
             // &7. For dir 6 and rot 1 the slots are 8 and 6. By rot 4 both sides have covered all
             // eight directions, so the loop then gives up.
             for (int rot = 0; ; rot++) {
                 cwSlot = ((dir + rot) & 7) + 1;
                 ccwSlot = ((dir - rot) & 7) + 1;
                 
                 if (sequences[index][cwSlot] != null) {
                     frames = sequences[index][cwSlot];
                     break;
                 } else if (sequences[index][ccwSlot] != null) {
                     frames = sequences[index][ccwSlot];
                     break;
                 } else if (rot >= 4) {
                     return -1;
                 }
             }
             
             // The frame advances once per interval ticks, so interval 4 and tick 10 give frame 2.
             frame = tick / sequences[index][0][2];
             // Type 0 holds on the last frame and type 1 wraps. With 3 frames and frame 4, type 0
             // gives index 2 and type 1 gives index 1.
             switch (sequences[index][0][1]) {
             // stop at the last frame
             case 0: return frames[MathUtil.min(frame, sequences[index][0][3] - 1)];
             // loop
             case 1: return frames[frame % sequences[index][0][3]];
             }
             
             new StringBuffer().append("Unknown control type: ").append(sequences[index][0][1]).toString();
             // Any other control type yields sprite frame 0.
             return 0;
        } else if (index >= 0){
            new StringBuffer().append("Warning: invalid animation sequence requested: ").append(index)
                    .append(", seq count: ").append(sequences.length).toString();
        }
        
        return -1;
    }

    
    private static int[][][] readAnimData(String filename) {
        byte[] bytes;
        int[][][] output;
        int pos = 0;
        short numSequences;
        
        if ((bytes = ResourceReader.readBytes(filename)) == null) {
            return null;
        }
        
        // Skips the header fields. When byte 3 is 2 or more the header is one byte longer, so the
        // sequence count is read at offset 5 instead of 4.
        pos++;
        pos += 2;
        pos++;
        if ((bytes[3] & 0xFF) >= 2) {
            pos++;
        }
        
        numSequences = ResourceReader.readShort(bytes, pos, true);
        pos += 2;
        output = new int[numSequences][][];
        
        // Skips a 2-byte field, 2 bytes per sequence of index data, and 2 more bytes before the
        // first record.
        pos += 2;
        pos += numSequences << 1;   //skip index data
        pos += 2;
        
        for (int seq = 0; seq < numSequences; seq++) {
            int mask, tableCount, bits;
            int controlType, interval;
            short numFrames;
            
            // Each record holds a direction mask, a skipped byte, the control type, two skipped
            // bytes, the interval and a 16-bit frame count.
            mask = bits = bytes[pos++] & 0xFF;
            
            // number of direction tables is the count of set bits in the mask
            tableCount = 0;
            while (bits != 0) {
                // Clearing the lowest set bit each pass counts the bits, so mask 0b1010 gives 2
                // tables.
                bits &= (bits - 1);
                tableCount++;
            }
            
            pos++;
            controlType = bytes[pos++] & 0xFF;
            pos += 2;
            interval = bytes[pos++] & 0xFF;
            numFrames = ResourceReader.readShort(bytes, pos, true);
            pos += 2;
            
            output[seq] = new int[9][];
            output[seq][0] = new int[4];
            output[seq][0][0] = mask;
            output[seq][0][1] = controlType;
            output[seq][0][2] = interval;
            output[seq][0][3] = numFrames;
            
            for (int i = 1; i <= tableCount; i++) {
                // Each table starts with a direction byte d, which is stored in row d+1 to match
                // the slots findFrame reads.
                int row = bytes[pos++] + 1;
                
                output[seq][row] = new int[numFrames];
                for (int j = 0; j < numFrames; j++) {
                    // Frame numbers are unsigned bytes, so they range from 0 to 255.
                    output[seq][row][j] = bytes[pos++] & 0xFF;
                }
            }
        }
        
        return output;
    }
    
    private int[][][] sequences;
    
    private Sprite sprite;
}
