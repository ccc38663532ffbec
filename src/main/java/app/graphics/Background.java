/*
 * Tracks one fade of a solid colour. configure sets the colour and restarts the count, and each
 * update moves alpha one step of 1/frames until frame reaches frames. The public colour and alpha
 * fields are read by whatever draws the overlay. isFinished is true from construction until the
 * first configure.
 */
package app.graphics;

/** A full-screen colour that fades in (alpha 1 to 0) or out (alpha 0 to 1) over a number of frames. */
public class Background {
    public float red;
    public float green;
    public float blue;
    public float alpha;
    private float frames;
    private int frame;
    private boolean fadeIn;
    private boolean finished = true;

    public void configure(float r, float g, float b, float frames, boolean fadeIn) {
        red = r;
        green = g;
        blue = b;
        // At least one frame, so the division in update is never by zero and never gives a
        // negative step.
        this.frames = Math.max(1f, frames);
        this.fadeIn = fadeIn;
        frame = 0;
        finished = false;
        alpha = fadeIn ? 1f : 0f;
    }

    /** Advances the fade by one frame. */
    public void update() {
        if (finished) {
            return;
        }
        frame++;
        // Clamped to 1 because frames may be fractional. For example, frames 2.5 gives done 0.4,
        // then 0.8, then 1 at frame 3, not 1.2.
        float done = Math.min(1f, frame / frames);
        alpha = fadeIn ? 1f - done : done;
        finished = frame >= frames;
    }

    public boolean isFinished() {
        return finished;
    }
}
