package app.game;

import app.graphics.Background;

/**
 * Holds the state shared by the game screens.
 */
public class GameContext
{
	/**
	 * Score.
	 */
	private int score;

	/**
	 * Current round.
	 */
	private int round;

	/**
	 * Number of lines.
	 */
	private int lines;

	/**
	 * Speed.
	 */
	private int speed;

	/**
	 * Message displayed at the screen.
	 */
	private String message;

	/**
	 * Set while a sound is waiting to be played; cleared when read.
	 */
	private boolean soundPending;

	/**
	 * Set to play sounds.
	 */
	private boolean soundEnabled;

	/**
	 * Whether the game is paused.
	 */
	private boolean paused;

	/**
	 * Set to vibrate.
	 */
	private boolean vibrateEnabled;

	/**
	 * Set to display hints.
	 */
	private boolean showHints;

	/**
	 * Animation controller.
	 */
	private final Background animator;

	/**
	 * The animator is created once. startAnimation and stopAnimation reconfigure that same
	 * instance.
	 */
	public GameContext(){
		super();
		this.animator = new Background();
	}

	/**
	 * This reads and clears the flag: only the first call after it was set reports the pending
	 * sound.
	 */
	public boolean consumeSoundPending(){
		boolean tmp = this.soundPending;
		this.soundPending = false;
		return tmp;
	}

	public void startAnimation(){
		// Same configuration as stopAnimation apart from the last flag.
		this.animator.configure(0.0f, 0.0f, 0.0f, 15.0f, true);
	}

	public void stopAnimation(){
		this.animator.configure(0.0f, 0.0f, 0.0f, 15.0f, false);
	}

	public int getRound(){
		return round;
	}

	public Background getAnimator(){
		return animator;
	}

	public int getScore(){
		return score;
	}

	public String getMessage(){
		return message;
	}

	public int getSpeed(){
		return speed;
	}

	public int getLines(){
		return lines;
	}

	public boolean isSoundEnabled(){
		return soundEnabled;
	}

	public boolean isVibrateEnabled(){
		return vibrateEnabled;
	}

	public boolean isPaused(){
		return paused;
	}

	public boolean isShowHints(){
		return showHints;
	}

	public void setSoundEnabled(boolean flag){
		this.soundEnabled = flag;
	}

	public void setSoundPending(boolean flag){
		this.soundPending = flag;
	}

	public void setRound(int round){
		this.round = round;
	}

	public void setScore(int score){
		this.score = score;
	}

	public void setVibrateEnabled(boolean flag){
		this.vibrateEnabled = flag;
	}

	public void setMessage(String message){
		this.message = message;
	}

	public void setPaused(boolean flag){
		this.paused = flag;
	}

	public void setShowHints(boolean flag){
		this.showHints = flag;
	}

	public void setSpeed(int speed){
		this.speed = speed;
	}

	public void setLines(int lines){
		this.lines = lines;
	}
}
