/*
 * Runs one overlay at a time: a show call sets the kind, text and state, update is called each
 * frame to turn taps or back into a result, and draw paints it. Callers read result once active
 * turns false; nothing in this class closes a progress dialog. The wrapped text is cached on the
 * first draw after each show, and the throbber frame advances with each draw.
 */
package app.ui;

import app.game.MaterialColour;
import app.game.Settings;
import app.graphics.Display;
import app.graphics.Rect;
import app.graphics.ShapeRenderer;
import app.graphics.Texture;
import app.graphics.TextureBatch;
import app.graphics.TextureLoader;

/** The overlay window: a progress message, an error with OK, or a question with Yes and No. */
public class Dialog {
    /**
     * The kind selects both the input handling in update and what draw paints.
     */
    private static final int PROGRESS = 0;
    private static final int ERROR = 1;
    private static final int QUESTION = 2;
    private static final int PANEL_X = 30;
    private static final int PANEL_Y = 200;
    private static final int PANEL_W = 420;
    private static final int PANEL_H = 420;
    private static final int TEXT_SIZE = 30;

    public boolean active;
    public int result;

    private final TextureBatch batch;
    private final Settings settings;
    private final Texture buttonTexture;
    /**
     * Eight throbber images, cycled by draw while a progress dialog shows.
     */
    private final Texture[] throbbers = new Texture[8];
    private final Button okButton;
    private final Button yesButton;
    private final Button noButton;
    private final Rect rect = new Rect();
    private int kind;
    private String text;
    /**
     * Line-wrapped text, built lazily by draw and reset by show so that new text is wrapped again.
     */
    private String wrapped;
    /**
     * Counts draws of a progress dialog to pick the throbber frame.
     */
    private int ticks;

    public Dialog(TextureLoader loader, TextureBatch batch, Settings settings) {
        this.batch = batch;
        this.settings = settings;
        buttonTexture = loader.load("gfx/ui/button.png", true);
        for (int i = 0; i < throbbers.length; i++) {
            throbbers[i] = loader.load("gfx/ui/progress_throbber0" + i + ".png", true);
        }
        // Ok and Yes share y 420; they are never drawn together.
        okButton = place(new Button("gfx/game_screen/ok_button.png", loader), 420);
        yesButton = place(new Button("gfx/game_screen/yes_button.png", loader), 420);
        noButton = place(new Button("gfx/game_screen/no_button.png", loader), 510);
    }

    private static Button place(Button button, int y) {
        // Centres on x 240: a 160-wide icon starts at x 160.
        button.x = 240 - button.icon.width / 2;
        button.y = y;
        return button;
    }

    /** Shows text with an animated throbber and no button; back does not close it. */
    public void showProgress(String text) {
        show(PROGRESS, text);
    }

    /** Shows text with an OK button; closing gives result 0. */
    public void showError(String text) {
        show(ERROR, text);
    }

    /** Shows text with Yes (result 1) and No (result 0); back answers No. */
    public void showQuestion(String text) {
        show(QUESTION, text);
    }

    private void show(int kind, String text) {
        this.kind = kind;
        this.text = text;
        // Clearing these keeps stale wrapping, an old result or a button still marked pressed from
        // an earlier dialog from carrying over.
        wrapped = null;
        ticks = 0;
        result = 0;
        okButton.pressed = yesButton.pressed = noButton.pressed = false;
        active = true;
    }

    /** Handles the buttons and the back key for this frame. */
    public void update(BoardPosition position, boolean back) {
        if (!active) {
            return;
        }
        if (kind == ERROR) {
            // wasTapped is evaluated before back, so the button's pressed look still follows the
            // finger on a frame where back is also handled.
            if (ButtonUtil.wasTapped(okButton, position) || back) {
                close(0);
            }
        } else if (kind == QUESTION) {
            // Yes is tested first, so a Yes tap wins over back in the same frame, and No is not
            // hit-tested on that frame.
            if (ButtonUtil.wasTapped(yesButton, position)) {
                close(1);
            } else if (ButtonUtil.wasTapped(noButton, position) || back) {
                close(0);
            }
        }
    }

    private void close(int value) {
        result = value;
        active = false;
    }

    public int getResult() {
        return result;
    }

    /** Draws the panel, the text and the throbber or buttons. */
    public void draw(Display display) {
        ShapeRenderer.fillRect(PANEL_X, PANEL_Y, PANEL_W, PANEL_H, 0.15f, 0.15f, 0.15f, 0.95f, display);
        // The panel is flushed first, so it is sent before the text.
        display.flush();
        // The text box sits 20 inside the panel: x 50, y 220, 380 wide and 190 high.
        rect.x = PANEL_X + 20;
        rect.y = PANEL_Y + 20;
        rect.width = PANEL_W - 40;
        rect.height = 190;
        if (wrapped == null) {
            wrapped = String.join("\n", batch.wrapText(0, text, TEXT_SIZE, rect));
        }
        batch.drawText(0, 1, wrapped, TEXT_SIZE, rect, 1, 1, 0f, null);
        batch.flush();
        if (kind == PROGRESS) {
            // Each image stays for five draws, so the eight images cycle every 40 draws; ticks
            // restarts at 0 on each show.
            Texture frame = throbbers[(ticks++ / 5) % throbbers.length];
            display.setColour(255, 255, 255, 1f);
            display.draw(frame, 240 - frame.width / 2, 440);
        } else if (kind == ERROR) {
            drawButton(okButton, display);
        } else {
            drawButton(yesButton, display);
            drawButton(noButton, display);
        }
    }

    private void drawButton(Button button, Display display) {
        // The background takes the ui palette colour chosen in settings; the icon on top switches
        // to its pressed texture while pressed.
        MaterialColour ui = MaterialColour.palette[settings.getUiColour()];
        display.setColour(ui.red, ui.green, ui.blue, 1f);
        display.draw(buttonTexture, button.x, button.y);
        display.draw(button.pressed ? button.pressedIcon : button.icon, button.x, button.y);
    }
}
