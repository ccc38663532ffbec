package app.game;

import app.audio.AudioPlayer;
import app.util.RandomUtil;

/**
 * Implements the computer player logic.
 */
public class AiPlayer
{
	/**
	 * Number of simulated games per column; the higher it is, the stronger the opponent.
	 */
	private int threshold;

	/**
	 * Difficulty level: 0 easy, 1 normal, otherwise strong.
	 */
	private int difficulty;

	/**
	 * Copy of game state (GameEngine instance) where simulation runs.
	 */
	private final GameEngine engine;

	/**
	 * Simulated games won for the column under test.
	 */
	int winCount;

	/**
	 * Simulated games lost for the column under test.
	 */
	int lossCount;

	/**
	 * End of the current batch of simulated games, so that the game does not stop for too long.
	 */
	private int scanLimit;

	/**
	 * Column under test; -1 before the check for a winning column.
	 */
	private int attempt;

	/**
	 * Turn of wait before picking column.
	 */
	private int thinkTimer;

	/**
	 * Start of the current batch of simulated games, advanced by 100 after each batch.
	 */
	private int scanOffset;

	/**
	 * Best ratio of wins/losses so far calculated.
	 */
	float bestScore;

	/**
	 * The column where the computer chooses to drop its next piece.
	 */
	private int chosenColumn;

	public AiPlayer(AudioPlayer audio){
		super();
		// Simulations run on this private engine, so the live board is never changed. It must
		// check matches, both for the win test and for simulated games to end.
		this.engine = new GameEngine(audio);
		this.engine.setCheckMatches(true);
		this.engine.setSilent(true);
	}

	/**
	 * Looks for a column where a dropped piece completes 4-in-a-row.
	 * 
	 * @param grid reference to the grid
	 * @return column index completing 4-in-a-row, -1 if none is found or taken
	 */
	private int findWinningColumn(Piece[][] grid){
		for(int i=0; i < 7; ++i){
			// The copy is refreshed for every column because each test drop changes it.
			this.engine.copyBoard(grid);
			if(this.engine.tryDropForMatch(i))
				switch(this.difficulty){
				//
				// an easy opponent takes the column only one time in four
				case 0:
					// Easy takes the winning column with a chance of 1/4 and normal with 11/12. A
					// miss returns -1 at once, without trying later columns.
					return RandomUtil.nextInt(4) != 0 ? -1 : i;
				//
				// a normal opponent misses the column one time in twelve
				case 1:
					return RandomUtil.nextInt(12) == 0 ? -1 : i;
				default:
					//
					// a strong opponent always takes the column
					return i;
				}
		}
		return -1;
	}

	/**
	 * Drops a piece into the chosen column on the copy of the grid, picking random
	 * columns until one can take the piece.
	 * 
	 * @param grid reference to the grid
	 */
	private void chooseRandomColumn(Piece[][] grid){
		this.engine.copyBoard(grid);
		// chosenColumn is -1 unless some column scored above 0, and -1 is always rejected, so a
		// random column is drawn. A scored column is kept if it has room. The drop happens on the
		// copy only.
		while(!this.engine.dropPieceInColumn(this.chosenColumn))
			this.chosenColumn = RandomUtil.nextInt(7);
	}

	/**
	 * Chooses the column the computer intends to drop the piece. Simulation runs.
	 * 
	 * @param grid current grid state
	 * @return column number, -1 if not the time to answer yet
	 */
	public int chooseColumn(Piece[][] grid){
		//
		// the thinking period comes after a while
		if(--this.thinkTimer <= 0){
			// The first answer may be -1. The engine then asks again, and simulation starts with
			// column 0.
			if(this.attempt == -1){
				//
				// try to give one of completing columns immediately without thinking
				this.chosenColumn = this.findWinningColumn(grid);
				++this.attempt;
				return this.chosenColumn;
			}
			//
			// process a batch of games at once to prevent the game from freezing
			// long time
			this.simulateRounds(grid);
			this.scanOffset += 100;
			// Each call plays one batch of 100 games.
			this.scanLimit = this.scanOffset + 100;
			// A column is scored once scanOffset reaches threshold. Each column starts from 0, so
			// thresholds of 5, 50 and 500 need 1, 1 and 5 batches per column.
			if(this.scanOffset >= this.threshold){
				//
				// keep the column with the best win/loss ratio so far
				float ratio = this.lossCount > 0 ? this.winCount/((float)this.lossCount) : this.winCount;
				if(ratio > this.bestScore){
					this.bestScore = ratio;
					this.chosenColumn = this.attempt;
				}
				//
				// switch to the next column
				++this.attempt;
				this.winCount = 0;
				this.lossCount = 0;
				this.scanOffset = 0;
				this.scanLimit = this.scanOffset + 100;
				if(this.attempt > 6){
					//
					// fall back to a random column if the chosen one cannot take the piece
					this.chooseRandomColumn(grid);
					return this.chosenColumn;
				}
			}
		}
		return -1;
	}

	/**
	 * Sets the computer difficulty level. The lower the value, the fewer games
	 * the computer simulates. 
	 * 
	 * @param value level of difficulty
	 */
	public void setDifficulty(int value){
		this.difficulty = value;
		switch(value){
		case 0:
			this.threshold = 5;
			break;
		case 1:
			this.threshold = 50;
			break;
		default:
			this.threshold = 500;
			break;
		}
	}

	/**
	 * Plays a batch of random games for the column under test and counts wins and losses.
	 * 
	 * @param grid current grid state
	 */
	private void simulateRounds(Piece[][] grid){
		for(int i=this.scanOffset; i < this.scanLimit; ++i){
			this.engine.copyBoard(grid);
			if(this.engine.simulateColumnWins(this.attempt))
				++this.winCount;
			else
				++this.lossCount;
		}
	}

	/**
	 * Prepares the computer for the next move.
	 */
	public void reset(){
		// The computer waits 30 to 60 frames before thinking starts. Once the timer has run out it
		// stays at or below zero, so a batch runs every frame.
		this.thinkTimer = RandomUtil.nextInRange(30, 60);
		this.chosenColumn = -1;
		this.attempt = -1;
		this.scanOffset = 0;
		this.scanLimit = this.scanOffset + 100;
		this.bestScore = 0;
		this.winCount = this.lossCount = 0;
	}
}
