/*
 * Tests the viewer's services: how the texture loader shares and releases text and image textures,
 * text measuring, marker bitmaps, device classing and asset copying. recordGl swaps the loader's
 * static GL for a proxy, so no GL context is needed and the tests can see which texture names are
 * made and deleted. Textures are shared by key with a reference count, and deletion is seen only
 * when the last reference is released.
 */
package com.brarevio.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarevio.nativeinterface.BNTextureInfo;
import com.brarevio.nativeinterface.IBNTextureCreator;
import com.brarevio.nativeinterface.IBNTextureLoader;
import com.brarevio.utils.BNResourceUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The GL calls of a loader, with the texture names that glGenTextures handed out. */
    private static List<String> recordGl() {
        List<String> calls = new ArrayList<>();
        // Replaces the static GL used by loaders, so each test that makes textures calls this
        // first.
        BNTextureLoader.gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, args) -> {
            // Names are 7 plus the calls recorded so far: the first glGenTextures gives 7, the
            // next 8, unless a delete was recorded in between.
            if (m.getName().equals("glGenTextures")) ((int[]) args[1])[0] = 7 + calls.size();
            // Only texture creation and deletion are recorded; every other GL call returns null
            // and is otherwise ignored.
            if (m.getName().matches("glGenTextures|glDeleteTextures")) calls.add(m.getName() + " " + ((int[]) args[1])[0]);
            return null;
        });
        return calls;
    }

    @Test
    public void textTexturesAreSharedByKeyAndDeletedWithTheirLastUser() {
        List<String> gl = recordGl();
        BNTextureLoader loader = (BNTextureLoader) IBNTextureLoader.create(context.getResources(), null);
        BNTextureInfo door = loader.createWithText("sans", 20, 0xFFFF0000, "Door", 0);
        assertSame(door, loader.createWithText("sans", 20, 0xFFFF0000, "Door", 0));
        // A different colour is a different key, so a second texture is made.
        assertNotEquals(door, loader.createWithText("sans", 20, 0xFF0000FF, "Door", 0));
        assertEquals(2, door.refCount);
        // The first release only drops the count from 2 to 1, with no delete yet, as the next line
        // shows.
        assertTrue(loader.releaseByID(7));
        assertEquals(Arrays.asList("glGenTextures 7", "glGenTextures 8"), gl);
        assertTrue(loader.releaseByID(7));
        assertEquals("glDeleteTextures 7", gl.get(2));
        // Once deleted, the name is unknown and release returns false.
        assertFalse(loader.releaseByID(7));
        assertTrue(loader.releaseByID(8));
    }

    @Test
    public void textSizesArePowersOfTwoAndLongTextIsCut() {
        BNTextureInfo size = IBNTextureLoader.getTextSize("sans", 20, "Door", 0);
        // Bitmap sizes are powers of two (one set bit) and at least as large as the text.
        assertTrue(size.textWidth > 0 && size.width >= size.textWidth && Integer.bitCount(size.width) == 1);
        assertTrue(size.textHeight > 0 && size.height >= size.textHeight && Integer.bitCount(size.height) == 1);
        String text = "A long label for a door in the north wing";
        int full = IBNTextureLoader.getTextSize("sans", 20, text, 0).textWidth;
        // Limit 0 gives the whole text; half that width cuts it, with 20 px of slack allowed.
        assertTrue(IBNTextureLoader.getTextSize("sans", 20, text, full / 2).textWidth <= full / 2 + 20);
        // A 5 px limit leaves the text at its full width.
        assertEquals(full, IBNTextureLoader.getTextSize("sans", 20, text, 5).textWidth);
        // A short text with a limit just above "..." keeps only "..."; an empty text still gets a texture.
        int ellipsis = IBNTextureLoader.getTextSize("sans", 20, "...", 0).textWidth;
        assertEquals(ellipsis, IBNTextureLoader.getTextSize("sans", 20, "Door", ellipsis + 1).textWidth);
        recordGl();
        BNTextureLoader loader = (BNTextureLoader) IBNTextureLoader.create(context.getResources(), null);
        assertEquals(ellipsis, loader.createWithText("sans", 20, 0xFFFF0000, "Door", ellipsis + 1).textWidth);
        // An empty text still gets the smallest power of two, 1, as its width.
        assertEquals(1, loader.createWithText("sans", 20, 0xFFFF0000, "", 0).width);
    }

    @Test
    public void imageTexturesTakeTheImageSizeAndOtherFilesGiveNone() throws Exception {
        new BNViewerFragment();
        recordGl();
        BNTextureLoader loader = (BNTextureLoader) IBNTextureLoader.create(context.getResources(), null);
        String folder = BNResourceUtil.copyFilesFromAssets(context, "background", "viewer_bg.png", false);
        // The bundled background image is 64 by 64 px, and the texture takes that size.
        BNTextureInfo image = loader.createFromAsset(false, folder + "/viewer_bg.png", false, 0, 0);
        assertEquals(64, image.width);
        assertEquals(64, image.height);
        // The same path returns the same texture even with other arguments, adding a reference.
        assertSame(image, loader.createFromAsset(false, folder + "/viewer_bg.png", true, 4, 0));
        assertEquals(2, image.refCount);
        File text = new File(folder, "notes.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        // A file that does not decode as an image, or no file at all, gives null.
        assertNull(loader.createFromAsset(false, text.getPath(), false, 0, 0));
        assertNull(loader.createFromAsset(false, folder + "/missing.png", false, 0, 0));
        // Two releases match the two references.
        loader.releaseByID(image.textureID);
        loader.releaseByID(image.textureID);
    }

    @Test
    public void markersAreSquaresOfRgbaBytes() {
        byte[] dot = IBNTextureCreator.createCycle(8, 255, 0, 0, 255, true);
        // Four bytes, RGBA, for each pixel of an 8 by 8 square.
        assertEquals(8 * 8 * 4, dot.length);
        // Alpha is each pixel's last byte: opaque in the middle, clear in the corners.
        assertEquals(-1, dot[(4 * 8 + 4) * 4 + 3]);
        assertEquals(0, dot[3]);
        // A 10 px ring in the bitmap's edge, on the left and on the right.
        byte[] ring = IBNTextureCreator.createArc(100, 0.2f, 0, 0, 255, 255);
        assertEquals(100 * 100 * 4, ring.length);
        // On row 50, column 50 is the clear middle, and columns 2 and 97 lie in the ring at each
        // edge.
        assertEquals(0, ring[(50 * 100 + 50) * 4 + 3]);
        assertNotEquals(0, ring[(50 * 100 + 2) * 4 + 3]);
        assertNotEquals(0, ring[(50 * 100 + 97) * 4 + 3]);
    }

    @Test
    public void screensAbove6AndAHalfInchesAreTablets() {
        // At mdpi one dp is 1/160 inch: 600 by 840 dp is about 6.45 inches along the diagonal, and
        // 624 by 848 about 6.58.
        RuntimeEnvironment.setQualifiers("w600dp-h840dp-mdpi");
        assertEquals("phone", new BNDeviceConfig(RuntimeEnvironment.getApplication(), 0).getDeviceType());
        RuntimeEnvironment.setQualifiers("w624dp-h848dp-mdpi");
        assertEquals("tablet", new BNDeviceConfig(RuntimeEnvironment.getApplication(), 0).getDeviceType());
    }

    @Test
    public void assetsAreCopiedWholeOrOneFileKeepingExistingOnesWhenAsked() throws Exception {
        File copy = new File(context.getFilesDir(), "background/viewer_bg.png");
        // An empty file name copies the whole folder and returns its path.
        assertEquals(copy.getParent(), BNResourceUtil.copyFilesFromAssets(context, "background", "", false));
        long size = copy.length();
        assertTrue(size > 0);
        Files.write(copy.toPath(), new byte[]{1});
        // true keeps an existing file, so the one-byte copy stays.
        BNResourceUtil.copyFilesFromAssets(context, "background", "viewer_bg.png", true);
        assertEquals(1, copy.length());
        // Only the named file is copied, so viewer_bg.png is untouched.
        BNResourceUtil.copyFilesFromAssets(context, "background", "other.png", false);
        assertEquals(1, copy.length());
        // false overwrites, which restores the asset's size.
        BNResourceUtil.copyFilesFromAssets(context, "background", "viewer_bg.png", false);
        assertEquals(size, copy.length());
        copy.delete();
        copy.mkdir();
        // When the target path is a directory the file cannot be written, and the result is an
        // empty string.
        assertEquals("", BNResourceUtil.copyFilesFromAssets(context, "background", "viewer_bg.png", false));
    }
}
