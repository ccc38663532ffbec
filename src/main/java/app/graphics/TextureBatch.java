/*
 * Builds a font atlas once in setup, then draws strings as one quad per glyph through the shared
 * Display. setup draws the 95 printable ASCII characters at size 32 into a power-of-two bitmap
 * laid out in 16 columns, uploads it, and keeps each glyph's advance. drawText, wrapText and the
 * measuring methods scale those advances by size / 32. Every other method reads fields that setup
 * fills in, so setup must run first, with a GL context current.
 */
package app.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.core.GameTexture;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/** Text drawn through a Display from a texture of the printable ASCII glyphs of the default typeface. */
public class TextureBatch {
    /**
     * Character code of the first glyph, the space. Glyph index i stands for code 32 + i, so the
     * 95 glyphs end at '~' (126).
     */
    private static final int FIRST = 32;
    private static final int COUNT = 95;
    private static final int COLUMNS = 16;
    /**
     * Text size at which the atlas is drawn; a requested size is reached by scaling with size /
     * BASE, so size 24 gives 0.75.
     */
    private static final float BASE = 32f;
    private static final float[] WHITE = {1f, 1f, 1f};
    private static final float[] YELLOW = {1f, 235 / 255f, 59 / 255f};

    private final Display display;
    /**
     * Horizontal advance of each glyph in atlas pixels at BASE size, indexed like the glyphs.
     */
    private final float[] advance = new float[COUNT];
    private GL11 gl;
    private Texture glyphs;
    private int cellWidth;
    private int cellHeight;
    /**
     * Height of one line in atlas pixels at BASE size; never less than ceil(1.2 * 32) = 39.
     */
    private int lineBase;

    public TextureBatch(Display display) {
        this.display = display;
    }

    /** Draws the glyphs at BASE size into a bitmap, uploads it and keeps each glyph's advance. */
    public void setup(GlState state, Context context) {
        gl = state.gl;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(BASE);
        paint.setColor(Color.WHITE);
        float widest = 0;
        for (int i = 0; i < COUNT; i++) {
            float w = paint.measureText(String.valueOf((char) (FIRST + i)));
            // Robolectric measures one unit per character whatever the size: use half the size then.
            advance[i] = w < BASE * 0.1f ? BASE * 0.5f : w;
            widest = Math.max(widest, advance[i]);
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Android reports ascent as a negative number. If it is not negative, 0.9 of the size is
        // used instead, which is 28.8 at BASE 32.
        float ascent = metrics.ascent < 0 ? -metrics.ascent : BASE * 0.9f;
        // Ascent plus descent, but never below 1.2 * BASE.
        lineBase = (int) Math.ceil(Math.max(ascent + metrics.descent, BASE * 1.2f));
        // The 2 extra pixels give each cell a 1-pixel border on every side, which cellX and cellY
        // step over.
        cellWidth = (int) Math.ceil(widest) + 2;
        cellHeight = lineBase + 2;
        // Ceiling division: 95 glyphs in 16 columns need 6 rows.
        int rows = (COUNT + COLUMNS - 1) / COLUMNS;
        // Both sides are rounded up to a power of two. For example, a cell width of 20 gives 16 *
        // 20 = 320, widened to 512, and 6 rows of 41 give 246, widened to 256.
        Bitmap bitmap = Bitmap.createBitmap(powerOfTwo(COLUMNS * cellWidth), powerOfTwo(rows * cellHeight),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < COUNT; i++) {
            // drawText places text by its baseline, so ascent is added to put the top of each
            // glyph at its cell's inner corner.
            canvas.drawText(String.valueOf((char) (FIRST + i)), cellX(i), cellY(i) + ascent, paint);
        }
        int id = new GameTexture(context, gl).create(bitmap, true);
        // create left the atlas bound, so recording it here keeps GlState in step with GL.
        state.bindTexture(id);
        glyphs = new Texture(id, bitmap.getWidth(), bitmap.getHeight());
        // The pixels are on the GPU now, so the bitmap's memory is freed at once.
        bitmap.recycle();
    }

    /**
     * Smallest power of two that is not below n: 320 gives 512, 256 stays 256, and 0 or less gives
     * 1.
     */
    private static int powerOfTwo(int n) {
        int p = 1;
        while (p < n) {
            p *= 2;
        }
        return p;
    }

    private int cellX(int i) {
        return i % COLUMNS * cellWidth + 1;
    }

    private int cellY(int i) {
        return i / COLUMNS * cellHeight + 1;
    }

    private static int glyph(char c) {
        // Characters outside 32-126 use the '?' glyph, index 31; for example, a tab or 'é' shows
        // as a question mark.
        return c < FIRST || c >= FIRST + COUNT ? '?' - FIRST : c - FIRST;
    }

    /**
     * Sum of the glyph advances, scaled to the requested size, with no kerning; alignment and
     * wrapping both rely on it.
     */
    private float lineWidth(String line, float scale) {
        float w = 0;
        for (int i = 0; i < line.length(); i++) {
            w += advance[glyph(line.charAt(i))];
        }
        return w * scale;
    }

    /**
     * Queues text in rect; '\n' breaks lines. hAlign 0 left, 1 centre, 2 right; vAlign 0 top, 1 middle,
     * 2 bottom; colour 4 is the highlight, others white; spacing is added between lines; clip, when
     * given, is a GL scissor box in screen pixels (y from the bottom of the surface). Null text
     * draws nothing.
     */
    public void drawText(int font, int colour, String text, int size, Rect rect, int hAlign, int vAlign,
            float spacing, Rect clip) {
        if (text == null) {
            return; // the countdown has no text before an online turn starts
        }
        float scale = size / BASE;
        float lineHeight = lineBase * scale;
        // Limit -1 keeps trailing empty strings, so "a\n" counts as two lines for the height and
        // the vertical alignment.
        String[] lines = text.split("\n", -1);
        // For example, 3 lines at size 16 with lineBase 39 give lineHeight 19.5 and a total of 3 *
        // 19.5 + 2 * spacing.
        float total = lines.length * lineHeight + (lines.length - 1) * spacing;
        // When the text is taller than the rect, middle and bottom alignment put y above rect.y;
        // only a clip box limits what is drawn.
        float y = rect.y + (vAlign == 1 ? (rect.height - total) / 2 : vAlign == 2 ? rect.height - total : 0);
        float[] rgb = colour == 4 ? YELLOW : WHITE;
        if (clip != null) {
            // Flushing first draws the earlier quads without the scissor. The flush after the loop
            // draws this text before the scissor is turned off. Without both flushes the box would
            // apply to the wrong quads.
            display.flush();
            gl.glEnable(GL10.GL_SCISSOR_TEST);
            gl.glScissor(clip.x, clip.y, clip.width, clip.height);
        }
        for (String line : lines) {
            // free is negative for a line wider than the rect, so centred text then overflows
            // equally on both sides.
            float free = rect.width - lineWidth(line, scale);
            float x = rect.x + (hAlign == 1 ? free / 2 : hAlign == 2 ? free : 0);
            for (int c = 0; c < line.length(); c++) {
                int i = glyph(line.charAt(c));
                float w = advance[i] * scale;
                if (i != 0) { // index 0 is the space: nothing to draw
                    // The source region is the glyph's advance wide and lineBase tall, starting at
                    // the cell's inner corner, so it stays inside the cell. u and v are those
                    // pixel positions divided by the atlas size.
                    display.quad(glyphs, x, y, w, lineHeight, cellX(i) / (float) glyphs.width,
                            cellY(i) / (float) glyphs.height, (cellX(i) + advance[i]) / glyphs.width,
                            (cellY(i) + lineBase) / (float) glyphs.height, rgb[0], rgb[1], rgb[2], 1f);
                }
                // x moves on for spaces too, which take up width but draw nothing.
                x += w;
            }
            y += lineHeight + spacing;
        }
        if (clip != null) {
            display.flush();
            gl.glDisable(GL10.GL_SCISSOR_TEST);
        }
    }

    /** Splits text at spaces (and '\n') into lines no wider than rect.width; a longer word keeps a line of its own. */
    public String[] wrapText(int font, String text, int size, Rect rect) {
        float scale = size / BASE;
        List<String> lines = new ArrayList<>();
        // Each paragraph gives at least one line, an empty one for a blank paragraph.
        for (String paragraph : text.split("\n", -1)) {
            String line = "";
            // Runs of spaces give empty words, which are skipped, so the output joins words with
            // single spaces.
            for (String word : paragraph.split(" ")) {
                if (word.isEmpty()) {
                    continue;
                }
                String longer = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && lineWidth(longer, scale) > rect.width) {
                    lines.add(line);
                    line = word;
                } else {
                    line = longer;
                }
            }
            lines.add(line);
        }
        return lines.toArray(new String[0]);
    }

    public int getLineHeight(int font, int size) {
        // Rounded to whole pixels: lineBase 39 at size 16 gives 19.5, returned as 20, while
        // drawText keeps 19.5.
        return Math.round(lineBase * size / BASE);
    }

    /** The width of the widest line of text. */
    public int getTextWidth(int font, String text, int size) {
        float widest = 0;
        for (String line : text.split("\n", -1)) {
            widest = Math.max(widest, lineWidth(line, size / BASE));
        }
        // Rounded up, so the result is never narrower than the drawn text.
        return (int) Math.ceil(widest);
    }

    /** Draws the queued text. */
    public void flush() {
        display.flush();
    }
}
