import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite's loader: transformed images, alpha flags, byte positions and the bounds of each frame. */
public class SpriteTest {
    static final int SLOT = 3;

    @BeforeClass
    public static void loadASheet() throws Exception {
        Phone.startToMainMenu();
        ByteArrayOutputStream bgs = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bgs);
        out.write(new byte[] { 'B', 'G', 'S', 2, 1, 1, 0, 1 });      // version 2, one palette set, one palette
        out.write(new byte[] { 1, 0, 0, 0, (byte) 255, 0, 0, 1, 0, 1 }); // black (transparent) and red
        out.write(new byte[] { 5, 0, 0, 0, 1, 3, 0, 0, 0, 4, 0, 0, 0, 6, 0, 0, 0, 0, 0, 1, 0 });
        out.write(new byte[] { 2, 0, 4, 0, 2, 0, 0, 1, 0, 1, 0 });    // pixel data 4 x 2 and 1 x 1
        out.write(new byte[] { 1, 0, 0, 0, 0, 0, 0, 1, 1 });
        ByteArrayOutputStream ani = new ByteArrayOutputStream();
        out = new DataOutputStream(ani);
        out.writeShort(2);
        out.writeShort(1);
        out.write(new byte[] { 1, 2, 0, -3, -1, 1, 2, 5, 1, 4, 0, 0 }); // format 1: two frames
        out.write(new byte[] { 2, 0, 1, 1, -1, 0, 0, 0, 0 });           // one sequence of two steps
        File dir = new File(SpriteTest.class.getResource("/").toURI());
        try (FileOutputStream file = new FileOutputStream(new File(dir, "test.bgs"))) {
            file.write(bgs.toByteArray());
        }
        try (FileOutputStream file = new FileOutputStream(new File(dir, "test.ani"))) {
            file.write(ani.toByteArray());
        }
        Sprite.loadAnimation("/test.ani", "/test.bgs", SLOT, 0);
    }

    @Test
    public void transformsBecomeRotationsAndOddOnesSwapWidthAndHeight() {
        assertArrayEquals(new int[] { 0, 90, 8192, 8372, 0 }, Sprite.rotations[SLOT]);
        assertArrayEquals(new short[] { 4, 2, 4, 4, 1 }, Sprite.widths[SLOT]);
        assertArrayEquals(new short[] { 2, 4, 2, 2, 1 }, Sprite.heights[SLOT]);
        assertArrayEquals("each draws from its data's plain image", new short[] { 0, 0, 0, 0, 4 }, Sprite.paletteIndex[SLOT]);
        assertTrue(Sprite.hasAlpha[SLOT][0]);
        assertFalse("alpha flag 0", Sprite.hasAlpha[SLOT][4]);
        assertEquals("red, opaque", (short) 0xFF00, Sprite.frameParts[SLOT][0][0]);
        assertEquals("transparent", 0, Sprite.frameParts[SLOT][0][1]);
    }

    @Test
    public void framesKeepTheirPartsAndBoundsAndSequencesTheirSteps() {
        assertArrayEquals(new short[] { -3, 2 }, Sprite.partX[SLOT][0]);
        assertArrayEquals(new short[] { -1, 5 }, Sprite.partY[SLOT][0]);
        assertEquals(-3, Sprite.boundsLeft[SLOT][0]);
        assertEquals("the rotated part is 2 wide", 4, Sprite.boundsRight[SLOT][0]);
        assertEquals(-1, Sprite.boundsTop[SLOT][0]);
        assertEquals("and 4 high", 9, Sprite.boundsBottom[SLOT][0]);
        assertArrayEquals(new short[] { 1, 0 }, Sprite.spritePartIndices[SLOT][0]);
        assertArrayEquals(new short[] { 1, 0 }, Sprite.spriteOffsetX[SLOT][0]);
        assertArrayEquals(new short[] { -1, 0 }, Sprite.spriteOffsetY[SLOT][0]);

        Image image = Image.createImage(20, 20);
        Sprite.drawFrame(SLOT, 0, 1, 10, 10, 0, image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 7, 9, 1, 1);
        assertEquals("the first part's red corner", 0xFF0000, rgb[0] & 0xFFFFFF);
        image.getRGB(rgb, 0, 1, 8, 9, 1, 1);
        assertEquals("its transparent pixel", 0xFFFFFF, rgb[0] & 0xFFFFFF);
    }
}
