/*
 * Turns asset images into Textures and caches them by path, so each asset is decoded and uploaded
 * once per loader. A cache hit returns the same Texture object. Each new texture is recorded in
 * the shared GlState as bound.
 */
package app.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.core.GameTexture;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Loads PNG assets into GL textures, once per path. */
public class TextureLoader {
    private final Context context;
    private final GameTexture textures;
    private final GlState state;
    private final Map<String, Texture> loaded = new HashMap<>();

    public TextureLoader(Context context, GameTexture textures, GlState state) {
        this.context = context;
        this.textures = textures;
        this.state = state;
    }

    /** The texture of the asset at assetPath; a missing or unreadable asset throws IllegalStateException. */
    public Texture load(String assetPath, boolean smooth) {
        // A cache hit ignores smooth, so the filtering chosen by the first load of a path stays.
        Texture texture = loaded.get(assetPath);
        if (texture != null) {
            return texture;
        }
        Bitmap bitmap;
        try (InputStream in = context.getAssets().open(assetPath)) {
            // decodeStream returns null, rather than throwing, for data it cannot decode, hence
            // the check below.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new IllegalStateException("Missing asset " + assetPath, e);
        }
        if (bitmap == null) {
            throw new IllegalStateException("Not an image: " + assetPath);
        }
        int id = textures.create(bitmap, smooth);
        // create() left the new texture bound: keep the tracker in step.
        state.bindTexture(id);
        texture = new Texture(id, bitmap.getWidth(), bitmap.getHeight());
        // Width and height are read before recycle frees the bitmap's pixels.
        bitmap.recycle();
        loaded.put(assetPath, texture);
        return texture;
    }
}
