package app.game;

import org.w3c.dom.Element;

import app.util.XmlReader;

/**
 * Settings saved between launches.
 */
public class Settings {

	/**
	 * The current theme name.
	 */
	private String theme;

	/**
	 * Whether the application is launched for the first time.
	 */
	private boolean firstRun;

	/**
	 * True if sound enabled.
	 */
	private boolean soundEnabled;

	/**
	 * Player name or Player if there is none.
	 */
	private String playerName;

	/**
	 * Player ID.
	 */
	private String playerId;

	/**
	 * Current phase; 1 when a player id is stored, otherwise 0 after loading.
	 */
	private int phase;

	private int phaseTicks;

	/**
	 * Number of matches played.
	 */
	private int matchesPlayed;

	/**
	 * Number of times the application has started up.
	 */
	private int startUps;

	/**
	 * Board colour index.
	 */
	private int boardColour;

	/**
	 * Interface colour index.
	 */
	private int uiColour;

	/**
	 * Player pieces colour.
	 */
	private int playerColour;

	/**
	 * Playing computer pieces colour.
	 */
	private int opponentColour;

	/**
	 * These defaults apply until loadFrom runs.
	 */
	public Settings(){
		super();
		this.firstRun = true;
		this.soundEnabled = true;
		this.playerName = "Player";
		this.phase = 0;
		this.boardColour = 12;
		this.playerColour = 0;
		this.opponentColour = 4;
		this.uiColour = 7;
		this.startUps = 1;
	}

	public void loadFrom(Element input){
		//
		// read each setting from the XML element
		this.soundEnabled = XmlReader.readBoolean("sound_enabled", input);
		this.firstRun = XmlReader.readBoolean("first_run", input);
		this.matchesPlayed = XmlReader.readInt("matches_played", input);
		this.playerId = XmlReader.readString("player_id", input);
		this.playerName = XmlReader.readString("player_name", input);
		this.startUps = XmlReader.readInt("start_ups", input);
		this.boardColour = XmlReader.readInt("board_colour", input);
		this.playerColour = XmlReader.readInt("player_colour", input);
		this.opponentColour = XmlReader.readInt("opponent_colour", input);
		this.uiColour = XmlReader.readInt("ui_colour", input);
		// An empty id is treated as absent: toXml leaves it out, and phase becomes 0.
		if(this.playerId != null && this.playerId.length() == 0)
			this.playerId = null;
		// A blank or whitespace-only name falls back to "Player".
		if(this.playerName == null || this.playerName.trim().length() == 0)
			this.playerName = "Player";
		// This counts the current launch on top of the stored number.
		++this.startUps;
		// phaseTicks keeps its previous value.
		this.phase = this.playerId == null ? 0 : 1;
	}

	/**
	 * Only phase and phaseTicks are set under this lock; the other fields are read and written
	 * without it. The tick count restarts at 0.
	 */
	public synchronized void setPhase(int value){
		this.phase = value;
		this.phaseTicks = 0;
	}

	/**
	 * Sets the phase and its tick count together in one synchronized step.
	 */
	public synchronized void setPhaseAndTicks(int value, int ticks){
		this.phase = value;
		this.phaseTicks = ticks;
	}

	/**
	 * theme and phaseTicks are not written, and phase is derived again from player_id on load.
	 * Element names must match the ones loadFrom reads.
	 */
	public String toXml(){
		StringBuilder output = new StringBuilder("<settings>");
		output.append("<sound_enabled>");
		output.append(this.soundEnabled);
		output.append("</sound_enabled>");
		output.append("<first_run>");
		output.append(this.firstRun);
		output.append("</first_run>");
		output.append("<matches_played>");
		output.append(this.matchesPlayed);
		output.append("</matches_played>");
		output.append("<start_ups>");
		output.append(this.startUps);
		output.append("</start_ups>");
		output.append("<board_colour>");
		output.append(this.boardColour);
		output.append("</board_colour>");
		output.append("<player_colour>");
		output.append(this.playerColour);
		output.append("</player_colour>");
		output.append("<opponent_colour>");
		output.append(this.opponentColour);
		output.append("</opponent_colour>");
		output.append("<ui_colour>");
		output.append(this.uiColour);
		output.append("</ui_colour>");
		if(this.playerId != null){
			output.append("<player_id>");
			output.append(escapeXml(this.playerId));
			output.append("</player_id>");
		}
		if(this.playerName != null){
			output.append("<player_name>");
			output.append(escapeXml(this.playerName));
			output.append("</player_name>");
		}
		output.append("</settings>");
		return output.toString();
	}

	/**
	 * Escapes the characters that would break the XML markup.
	 */
	private static String escapeXml(String text){
		// & is replaced first so that the & in the new &lt; and &gt; entities is not escaped
		// again. Example: "a<b&c" becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public int getBoardColour(){
		return boardColour;
	}

	public int getPhaseTicks(){
		return phaseTicks;
	}

	public int getOpponentColour(){
		return opponentColour;
	}

	public String getTheme(){
		return theme;
	}

	public int getPlayerColour(){
		return playerColour;
	}

	public String getPlayerId(){
		return playerId;
	}

	public String getPlayerName(){
		return playerName;
	}

	public synchronized int getPhase(){
		return phase;
	}

	public int getStartUps(){
		return startUps;
	}

	public int getUiColour(){
		return uiColour;
	}

	public boolean isFirstRun(){
		return firstRun;
	}

	public boolean isSoundEnabled(){
		return soundEnabled;
	}

	public void setBoardColour(int boardColour){
		this.boardColour = boardColour;
	}

	public void setFirstRun(boolean flag){
		this.firstRun = flag;
	}

	public void setOpponentColour(int opponentColour){
		this.opponentColour = opponentColour;
	}

	public void setTheme(String theme){
		this.theme = theme;
	}

	public void setPlayerColour(int playerColour){
		this.playerColour = playerColour;
	}

	public void setPlayerId(String playerId){
		this.playerId = playerId;
	}

	public void setPlayerName(String playerName){
		this.playerName = playerName;
	}

	public void setSoundEnabled(boolean soundEnabled){
		this.soundEnabled = soundEnabled;
	}

	public void setUiColour(int uiColour){
		this.uiColour = uiColour;
	}

}
