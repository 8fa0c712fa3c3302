/*
 * Builds a small sheet and animation in memory, writes them to the test classpath root and loads
 * them into sprite slots before any test runs. The checks then read the loader's static tables for
 * one slot: rotations, sizes, alpha flags and pixels of each image, and the parts, bounds and
 * steps of each frame. They also paint frames into a mutable image and read pixels back. Two
 * further loads go to other slots, so the data in SLOT that the checks compare against stays the
 * same whatever order JUnit runs the tests in.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite's loader: transformed images, alpha flags, byte positions and the bounds of each frame. */
public class SpriteTest {
    /**
     * Slot 3 holds the main load; slot 4 takes the format 4 file and slot 1 the piped sheet.
     */
    static final int SLOT = 3;
    static byte[] sheet;
    static File dir;

    @BeforeClass
    public static void loadASheet() throws Exception {
        // Starting the MIDlet brings up the emulator whose lcdui images the drawing checks use.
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
        // The classpath root, so the "/name" paths given to loadAnimation find the files written
        // here.
        dir = new File(SpriteTest.class.getResource("/").toURI());
        write("test.bgs", sheet = bgs.toByteArray());
        write("test.ani", ani.toByteArray());
        // format 4: 12-bit coordinates, high nibbles in one byte: part (200, -300), step offset (130, 129)
        write("test4.ani", new byte[] { 0, 1, 0, 1, 4, 1, 0, 0x0E, (byte) 0xC8, (byte) 0xD4, 1, 0, 0, 0, (byte) 0x82, (byte) 0x81 });
        Sprite.loadAnimation("/test.ani", "/test.bgs", SLOT, 0);
    }

    static void write(String name, byte[] bytes) throws Exception {
        try (FileOutputStream file = new FileOutputStream(new File(dir, name))) {
            file.write(bytes);
        }
    }

    @Test
    public void transformsBecomeRotationsAndOddOnesSwapWidthAndHeight() {
        // A transform is a rotation in degrees, plus DirectGraphics.FLIP_HORIZONTAL (8192) when
        // flipped: 8372 is 8192 plus 180. Only the 90 entry turns the 4 x 2 image into 2 x 4; the
        // flipped ones keep 4 x 2.
        assertArrayEquals(new int[] { 0, 90, 8192, 8372, 0 }, Sprite.rotations[SLOT]);
        assertArrayEquals(new short[] { 4, 2, 4, 4, 1 }, Sprite.widths[SLOT]);
        assertArrayEquals(new short[] { 2, 4, 2, 2, 1 }, Sprite.heights[SLOT]);
        assertArrayEquals("each draws from its data's plain image", new short[] { 0, 0, 0, 0, 4 }, Sprite.sourceImage[SLOT]);
        assertTrue(Sprite.hasAlpha[SLOT][0]);
        assertFalse("alpha flag 0", Sprite.hasAlpha[SLOT][4]);
        // In 4444 ARGB the top nibble is alpha and the next is red, so 0xFF00 is opaque red.
        assertEquals("red, opaque", (short) 0xFF00, Sprite.imagePixels[SLOT][0][0]);
        assertEquals("transparent", 0, Sprite.imagePixels[SLOT][0][1]);
    }

    @Test
    public void framesKeepTheirPartsAndBoundsAndSequencesTheirSteps() {
        assertArrayEquals(new short[] { -3, 2 }, Sprite.partX[SLOT][0]);
        assertArrayEquals(new short[] { -1, 5 }, Sprite.partY[SLOT][0]);
        assertEquals(-3, Sprite.boundsLeft[SLOT][0]);
        // The second part starts at x 2 and is 2 wide after its rotation, so the right edge is 2 +
        // 2 = 4.
        assertEquals("the rotated part is 2 wide", 4, Sprite.boundsRight[SLOT][0]);
        assertEquals(-1, Sprite.boundsTop[SLOT][0]);
        // It starts at y 5 and is 4 high, so the bottom is 5 + 4 = 9.
        assertEquals("and 4 high", 9, Sprite.boundsBottom[SLOT][0]);
        assertArrayEquals(new short[] { 1, 0 }, Sprite.spritePartIndices[SLOT][0]);
        assertArrayEquals(new short[] { 1, 0 }, Sprite.spriteOffsetX[SLOT][0]);
        assertArrayEquals(new short[] { -1, 0 }, Sprite.spriteOffsetY[SLOT][0]);

        Image image = Image.createImage(20, 20);
        // Drawn at (10, 10), the first part at (-3, -1) lands its top-left pixel at (7, 9).
        Sprite.drawFrame(SLOT, 0, 1, 10, 10, 0, image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 7, 9, 1, 1);
        assertEquals("the first part's red corner", 0xFF0000, rgb[0] & 0xFFFFFF);
        image.getRGB(rgb, 0, 1, 8, 9, 1, 1);
        // A new mutable image is white, so a transparent pixel leaves white showing.
        assertEquals("its transparent pixel", 0xFFFFFF, rgb[0] & 0xFFFFFF);

        Sprite.drawSprite(SLOT, 0, 0, 0, 0, image.getGraphics());
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals("drawSprite draws from the slot it is given", 0xFF0000, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void formatFourCoordinatesTakeTheirLowBytesUnsigned() {
        // A fresh slot, so the loads in SLOT used by the other tests are not replaced.
        Sprite.loadAnimation("/test4.ani", "/test.bgs", 4, 0);
        assertArrayEquals(new short[] { 200 }, Sprite.partX[4][0]);
        assertArrayEquals(new short[] { -300 }, Sprite.partY[4][0]);
        // The step offsets stay 130 and 129; read as signed bytes they would come out negative, at
        // -126 and -127, while the y of the part still comes out negative as a whole 12-bit value.
        assertArrayEquals(new short[] { 130 }, Sprite.spriteOffsetX[4][0]);
        assertArrayEquals(new short[] { 129 }, Sprite.spriteOffsetY[4][0]);
    }

    @Test
    public void aSheetThatArrivesInPiecesLoadsWhole() throws Exception {
        // a pipe hands the loader each byte as it is written, so one read may get fewer bytes than it asks for
        File pipe = new File(dir, "pieces.bgs");
        Files.deleteIfExists(pipe.toPath());
        // mkfifo must exist and succeed, which needs a system that has the command.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                for (byte b : sheet) {
                    out.write(b);
                    Thread.sleep(5);
                }
            } catch (Exception e) {
            }
        });
        // A daemon thread cannot keep the JVM alive if the loader stops reading early.
        writer.setDaemon(true);
        writer.start();
        // No animation file is given, so only the sheet is loaded, into slot 1.
        Sprite.loadAnimation(null, "/pieces.bgs", 1, 0);
        Files.delete(pipe.toPath());
        // The piped sheet must give the same sizes and pixels as the same bytes read from a plain
        // file into SLOT.
        assertArrayEquals(Sprite.widths[SLOT], Sprite.widths[1]);
        assertArrayEquals(Sprite.imagePixels[SLOT][0], Sprite.imagePixels[1][0]);
        assertArrayEquals(Sprite.imagePixels[SLOT][4], Sprite.imagePixels[1][4]);
    }
}
