/*
 * Checks TextureBatch text wrapping and multi-line drawing against a stub GL that records the
 * vertices sent.
 */
package app.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.gl.StubGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextureBatchTest {
    @Test
    public void wrapsToTheWidthAndBreaksLinesAtNewline() {
        StubGL stub = new StubGL();
        TextureBatch batch = new TextureBatch(new Display(64, stub.gl()));
        batch.setup(new GlState(stub.gl()), RuntimeEnvironment.getApplication());
        Rect rect = new Rect();
        rect.width = 200;
        rect.height = 400;
        String text = "the quick brown fox jumps over the lazy dog";

        String[] lines = batch.wrapText(0, text, 20, rect);
        assertTrue(lines.length > 1);
        for (String line : lines) {
            assertTrue(line, batch.getTextWidth(0, line, 20) <= rect.width);
        }
        // Joining with single spaces gives the input back, so wrapping only breaks at spaces and
        // drops them.
        assertEquals(text, String.join(" ", lines));

        batch.drawText(0, 1, "a\nb", 20, rect, 0, 0, 0f, null);
        batch.flush();
        float[] xy = stub.lastVertices();
        // Two glyphs, six vertices each, two coordinates per vertex: 24 floats, with the second
        // glyph starting at index 12.
        assertEquals(2 * 6 * 2, xy.length);
        assertEquals(xy[0], xy[12], 0f);
        // After the newline the second glyph starts at the same x, one line height further in y
        // within 1.
        assertEquals(batch.getLineHeight(0, 20), xy[13] - xy[1], 1f);
    }
}
