/*
 * Gathers the objects that the screens share. The constructor builds the game state, input state,
 * audio, music, logger, localizer, socket client and license check from the Android context and
 * settings, and stores them in final fields that never change afterwards. Textures, batch, dialog,
 * engine and server API are supplied later through setters, so their getters return null until a
 * caller sets them. The logger is created before the socket client because the client receives it.
 */
package app.core;

import android.content.Context;

import app.audio.AudioPlayer;
import app.audio.MusicPlayer;
import app.game.GameEngine;
import app.game.GameState;
import app.game.Settings;
import app.graphics.GlState;
import app.graphics.TextureBatch;
import app.graphics.TextureLoader;
import app.input.InputState;
import app.license.LicenseCheck;
import app.license.LicenseCheckFactory;
import app.ui.Dialog;
import app.util.Localizer;
import app.util.Logger;
import network.ServerApi;
import network.SocketClient;

/** The top-level holder of everything the screens share. */
public class GameContext {
    /**
     * Each final field is assigned exactly once, in the constructor, and keeps that reference for
     * the life of this object.
     */
    private final Context context;
    private final Settings settings;
    private final GameState gameState;
    private final InputState inputState;
    private final AudioPlayer audio;
    private final MusicPlayer music;
    private final Logger log;
    private final Localizer localizer;
    private final SocketClient socketClient;
    private final LicenseCheck validator;
    /**
     * These fields start as null and are only filled by their setters, which may replace them at
     * any time.
     */
    private TextureLoader textures;
    private TextureBatch batch;
    private Dialog dialog;
    private GameEngine engine;
    private GlState glState;
    private GameTexture textureManager;
    private ServerApi serverApi;

    public GameContext(Context context, Settings settings) {
        this.context = context;
        this.settings = settings;
        this.gameState = new GameState();
        this.inputState = new InputState();
        // Audio and music get the same Settings reference that this object stores and returns from
        // getSettings.
        this.audio = new AudioPlayer(context, settings);
        this.music = new MusicPlayer(context, settings);
        this.log = new Logger();
        this.localizer = new Localizer(context);
        // This line must stay after the logger assignment; moved earlier, the socket client would
        // receive null.
        this.socketClient = new SocketClient(log);
        // The factory, given the Android context, picks the concrete LicenseCheck.
        this.validator = LicenseCheckFactory.create(context);
    }

    public Context getContext() {
        return context;
    }

    public GameState getGameState() {
        return gameState;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Returns null if setTextures has not been called yet.
     */
    public TextureLoader getTextures() {
        return textures;
    }

    public void setTextures(TextureLoader textures) {
        this.textures = textures;
    }

    public TextureBatch getBatch() {
        return batch;
    }

    public void setBatch(TextureBatch batch) {
        this.batch = batch;
    }

    public InputState getInputState() {
        return inputState;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public GameEngine getEngine() {
        return engine;
    }

    public void setEngine(GameEngine engine) {
        this.engine = engine;
    }

    public void setGlState(GlState glState) {
        this.glState = glState;
    }

    public void setTextureManager(GameTexture textureManager) {
        this.textureManager = textureManager;
    }

    public AudioPlayer getAudio() {
        return audio;
    }

    public MusicPlayer getMusic() {
        return music;
    }

    /**
     * Unlike the socket client, which exists from construction, this stays null until setServerApi
     * runs.
     */
    public ServerApi getServerApi() {
        return serverApi;
    }

    public void setServerApi(ServerApi serverApi) {
        this.serverApi = serverApi;
    }

    public LicenseCheck getValidator() {
        return validator;
    }

    public SocketClient getSocketClient() {
        return socketClient;
    }

    public Logger getLog() {
        return log;
    }

    public Localizer getLocalizer() {
        return localizer;
    }
}
