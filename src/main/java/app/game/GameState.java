/*
 * Plain mutable holder of the state the screens share, set and read mostly through getters and
 * setters that check nothing. Three members do more: isBackPressed consumes its flag, isPromptDue
 * also looks at promptShown, and the fade methods reconfigure the one Background made in the
 * constructor. Callers that hold the result of getBackground therefore see each new fade without
 * fetching it again.
 */
package app.game;

import app.graphics.Background;

/**
 * Holds the state shared by the game screens.
 */
public class GameState
{
	/**
	 * Opponent type: 0 against the computer, 1 casual online, 2 ranked online.
	 */
	private int mode;

	/**
	 * Number of wins that ends the match (3, 5 or 10).
	 */
	private int rounds;

	/**
	 * Computer difficulty: 0 easy, 1 normal, 2 hard.
	 */
	private int difficulty;

	/**
	 * The screen shown: 1 title, 2 game, 3 options, 4 highscores, 5 help, 6 theme.
	 */
	private int screen;

	/**
	 * Name of the opponent displayed at the screen.
	 */
	private String opponentName;

	/**
	 * Set when the back key was pressed; cleared when read.
	 */
	private boolean backPressed;

	/**
	 * Set when a sign-out was noticed while the game was away.
	 */
	private boolean signedOutPending;

	/**
	 * Whether the game is paused.
	 */
	private boolean paused;

	/**
	 * Set when the prompt to rate the game is due.
	 */
	private boolean promptDue;

	/**
	 * Set once the prompt to rate the game was shown.
	 */
	private boolean promptShown;

	/**
	 * Background fade controller.
	 */
	private final Background background;

	/**
	 * The background is created once. startFadeIn and startFadeOut reconfigure that same
	 * instance.
	 */
	public GameState(){
		super();
		this.background = new Background();
	}

	/**
	 * This reads and clears the flag: only the first call after it was set reports the back
	 * press.
	 */
	public boolean isBackPressed(){
		boolean pressed = this.backPressed;
		this.backPressed = false;
		return pressed;
	}

	/**
	 * Black, with alpha going from 1 to 0 over 15 Background.update calls; for example, alpha is
	 * 14/15, about 0.933, after the first call.
	 */
	public void startFadeIn(){
		// Same configuration as startFadeOut apart from the last flag.
		this.background.configure(0.0f, 0.0f, 0.0f, 15.0f, true);
	}

	public void startFadeOut(){
		// Black, with alpha going from 0 to 1 over 15 frames. Calling either fade restarts the
		// count from frame 0, even in the middle of a fade.
		this.background.configure(0.0f, 0.0f, 0.0f, 15.0f, false);
	}

	/**
	 * The win target is stored in rounds, so getTarget and setRounds refer to the same value.
	 */
	public int getTarget(){
		return rounds;
	}

	public Background getBackground(){
		return background;
	}

	public int getMode(){
		return mode;
	}

	public String getOpponentName(){
		return opponentName;
	}

	public int getScreen(){
		return screen;
	}

	public int getDifficulty(){
		return difficulty;
	}

	public boolean isSignedOutPending(){
		return signedOutPending;
	}

	public boolean isPromptDue(){
		// Once promptShown is set the prompt is never due again, even while promptDue stays true.
		return promptDue && !promptShown;
	}

	public boolean isPaused(){
		return paused;
	}

	public boolean isPromptShown(){
		return promptShown;
	}

	public void setSignedOutPending(boolean flag){
		this.signedOutPending = flag;
	}

	public void setBackPressed(boolean flag){
		this.backPressed = flag;
	}

	public void setRounds(int rounds){
		this.rounds = rounds;
	}

	public void setMode(int mode){
		this.mode = mode;
	}

	public void setPromptDue(boolean flag){
		this.promptDue = flag;
	}

	public void setOpponentName(String opponentName){
		this.opponentName = opponentName;
	}

	public void setPaused(boolean flag){
		this.paused = flag;
	}

	public void setPromptShown(boolean flag){
		this.promptShown = flag;
	}

	/**
	 * No range check is made: any int is stored as the screen number.
	 */
	public void navigate(int screen){
		this.screen = screen;
	}

	public void setDifficulty(int difficulty){
		this.difficulty = difficulty;
	}
}
