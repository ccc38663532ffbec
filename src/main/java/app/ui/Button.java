/*
 * Holds a button's textures and position; ButtonUtil reads them to hit-test and sets pressed, and
 * drawing code picks the texture from that flag.
 */
package app.ui;

import app.graphics.Texture;
import app.graphics.TextureLoader;

/** A touch button: an icon with its pressed twin, or an on/off pair of textures. */
public class Button {
    public Texture icon;
    public Texture pressedIcon;
    public Texture onTexture;
    public Texture offTexture;
    public int x;
    public int y;
    public boolean pressed;

    /** Loads path as the icon and path with "_pressed" before ".png" as the pressed icon. */
    public Button(String path, TextureLoader loader) {
        icon = loader.load(path, true);
        // For "gfx/ok.png" the pressed icon is "gfx/ok_pressed.png"; a path without ".png" gives
        // -1 here and substring throws.
        int dot = path.lastIndexOf(".png");
        pressedIcon = loader.load(path.substring(0, dot) + "_pressed" + path.substring(dot), true);
    }

    public Button(String onPath, String offPath, TextureLoader loader) {
        onTexture = loader.load(onPath, true);
        offTexture = loader.load(offPath, true);
    }
}
