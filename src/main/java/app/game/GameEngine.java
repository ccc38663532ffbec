package app.game;

import app.input.TouchEvent;
import app.audio.AudioPlayer;
import app.ui.BoardPosition;
import app.util.RandomUtil;

/**
 * Logic for a Connect Four game.
 */
public class GameEngine
{
	/**
	 * Reference to AudioPlayer instance.
	 */
	private final AudioPlayer audio;

	/**
	 * Board representation.
	 */
	private final Piece[][] grid;

	/**
	 * Flag indicating whether the board is checked for a match when a piece
	 * has been dropped.
	 */
	private boolean checkMatches;

	public void setCheckMatches(boolean check){
		this.checkMatches = check;
	}

	/**
	 * Flag indicating whether the instance plays no sounds.
	 */
	private boolean silent;

	public void setSilent(boolean silent){
		this.silent = silent;
	}

	/**
	 * Finite state machine state.
	 */
	private int state;

	/**
	 * Timer counter.
	 */
	private int timer;

	/**
	 * Flash counter which when reaching given number stops blinking.
	 */
	private int flashCount;

	/**
	 * Piece that is currently being dropped.
	 */
	private final Piece dropPiece;

	/**
	 * Current player, 0 is the first player, 1 is the second one.
	 */
	private int currentPlayer;

	/**
	 * Represents grid coordinates of the touch pointer.
	 */
	private final BoardPosition cursor;

	/**
	 * Result of the match: 0 when the opponent won, 1 when the player won.
	 */
	private int winner;

	public int getWinner(){
		return this.winner;
	}

	/**
	 * Number of pieces on board.
	 */
	private int pieceCount;

	/**
	 * The computer player which chooses the column to drop a piece.
	 */
	private AiPlayer computer;

	/**
	 * Number of wins that ends the match.
	 */
	private int playerSlot;

	/**
	 * Player wins against computer.
	 */
	private int playerWins;

	public int getPlayerWins(){
		return this.playerWins;
	}

	/**
	 * Opponent wins against player.
	 */
	private int opponentWins;

	public int getOpponentWins(){
		return this.opponentWins;
	}

	public GameEngine(AudioPlayer audio){
		this.audio = audio;
		// create the grid with each piece on it
		this.grid = new Piece[6][];
		// The grid is indexed [row][column]: 6 rows with row 0 at the top, 7 columns, and cells 68
		// pixels square. colourIndex 0 means empty; 1 and 2 are the players' pieces (currentPlayer
		// + 1).
		for(int j=0; j < 6; ++j){
			this.grid[j] = new Piece[7];
			for(int k=0; k < 7; ++k){
				this.grid[j][k] = new Piece();
			}
		}
		this.cursor = new BoardPosition(-1, -1, false);
		this.dropPiece = new Piece();
		// -1 never equals a win count, so reset(true) cannot report a result before attachComputer
		// sets the target.
		this.playerSlot = -1;
		this.reset(false);
		// reset clears silent, so it is set again afterwards to keep a new engine quiet.
		this.silent = true;
	}

	public Piece[][] getGrid(){
		return this.grid;
	}

	public BoardPosition getCursor(){
		return this.cursor;
	}

	/**
	 * Starts clearing a full board, otherwise checks for four in a row.
	 * 
	 * @param i the column where a piece has just been dropped
	 * @param j the row where a piece has just been dropped
	 */
	private void checkForMatch(int i, int j){
		// 42 is 6 x 7. The piece that fills the board is scanned too; the clearing delay starts
		// only when it made no line.
		this.scanForFour(i, j, this.grid[j][i].colourIndex);
		if(this.pieceCount == 42 && this.state != 6)
			this.startClearing();
	}

	/**
	 * Scans for 4-in-a-row.
	 *
	 * @param col column where a piece has just been dropped
	 * @param row row where a piece has just been dropped
	 * @param colourIndex colour index of the dropped piece
	 */
	private void scanForFour(int col, int row, int colourIndex){
		// Each pass counts runs of the dropped colour along one line through the dropped piece.
		// firstCol and firstRow hold where the current run began, and direction is the alignment
		// code that markWinningLine expects.
		int firstCol = -1;
		int firstRow = -1;
		//
		// check horizontal line
		int direction = -1;
		int total = 0;
		int i = 0;
		while(i < 7){
			int did = this.grid[row][i].colourIndex;
			if(did == colourIndex){
				if(total == 0){
					firstRow = row;
					firstCol = i;
					direction = 0;
				}
				++total;
			}
			else
				total = 0;
			if(total >= 4){
				this.markWinningLine(firstCol, firstRow, direction);
				return;
			}
			++i;
		}
		//
		// check vertical line
		total = 0;
		int j = 0;
		while(j < 6){
			int did = this.grid[j][col].colourIndex;
			if(did == colourIndex){
				if(total == 0){
					direction = 1;
					firstRow = j;
					firstCol = col;
				}
				++total;
			}
			else
				total = 0;
			if(total >= 4){
				this.markWinningLine(firstCol, firstRow, direction);
				return;
			}
			++j;
		}

		//
		// check right ascending line
		total = 0;
		// Step back to the top or left edge of the diagonal through (col, row). Example: col 3,
		// row 1 starts at column 2, row 0.
		i = col - Math.min(col, row);
		j = row - Math.min(col, row);
		while(i < 7 && j < 6){
			int did = this.grid[j][i].colourIndex;
			if(did == colourIndex){
				if(total == 0){
					direction = 2;
					firstCol = i;
					firstRow = j;
				}
				++total;
			}
			else
				total = 0;
			if(total >= 4){
				this.markWinningLine(firstCol, firstRow, direction);
				return;
			}
			++i;
			++j;
		}
		//
		// check left ascending line
		total = 0;
		// Step to the top or right edge of the other diagonal. Example: col 5, row 2 gives idx 1
		// and starts at column 6, row 1, then walks left and down.
		int idx = 6 - col;
		i = col + Math.min(idx, row);
		j = row - Math.min(idx, row);
		while(i >= 0 && j < 6){
			int did = this.grid[j][i].colourIndex;
			if(did == colourIndex){
				if(total == 0){
					direction = 3;
					firstCol = i;
					firstRow = j;
				}
				++total;
			}
			else
				total = 0;
			if(total >= 4){
				this.markWinningLine(firstCol, firstRow, direction);
				return;
			}
			--i;
			++j;
		}
	}

	/**
	 * Makes a falling piece fall.
	 */
	private void advanceDroppingPiece(){
		//
		// simulate gravity.
		this.dropPiece.updateFall();
		//
		// check if the dropping piece can go down beyond the bottom row of the grid
		// or it has reached a piece set in a cell below
		int col = this.dropPiece.posX/68;
		// This is the row of the cell under the piece's top edge. Example: posY 100 gives (100 +
		// 68) / 68 = 2, so row 2 is tested and the piece settles in row 1. The check row > 0 skips
		// the frames while the piece is still above the grid.
		int row = ((int)this.dropPiece.posY + 68)/68;
		if(row > 0 && (row >= 6 || this.grid[row][col].colourIndex != 0)){
			// The piece settles only when it touches at no more than one gravity step (1.2).
			// Faster contacts bounce back with a third of the speed.
			if(this.dropPiece.velocityY > 0 && this.dropPiece.velocityY <= 1.2f){
				this.grid[row-1][col].colourIndex = this.dropPiece.colourIndex;
				this.dropPiece.colourIndex = 0;
				this.state = 3;
				++this.pieceCount;
				//
				// check if 4-in-a-row occurs
				if(this.checkMatches)
					this.checkForMatch(col, row-1);
			}
			else{
				//
				// put the piece on the cell above and bounce it back up
				this.dropPiece.posY = (row - 1)*68;
				// Snapping to the cell above keeps the piece from sinking into the occupied cell.
				this.dropPiece.velocityY *= -0.333;
			}
			//
			// create a sound when a piece has dropped
			if(!this.silent && this.dropPiece.falling){
				this.audio.play("sound/257766__sample-author-one__coin-drop.mp3");
				this.dropPiece.falling = false;
			}
		}
	}

	/**
	 * Starts dropping a piece of the current player into the given column.
	 * 
	 * @param col column number the piece has just been dropped to
	 * @return information whether the piece fell where it fitted within grid
	 */
	public boolean dropPieceInColumn(int col){
		// A false return leaves state unchanged. Callers that retry random columns rely on at
		// least one column having room.
		if(col < 0 || col >= 7)
			return false;
		//
		// check if there is an empty cell
		int i = 5;
		// Scan from the bottom row upward for the lowest empty cell.
		while(i >= 0 && this.grid[i][col].colourIndex != 0)
			--i;
		if(i < 0)
			return false;
		//
		// choose column where the piece will be dropped and set its state
		this.dropPiece.velocityY = 0;
		this.dropPiece.colourIndex = this.currentPlayer + 1;
		this.dropPiece.posX = col*68;
		// The piece starts one cell above the grid.
		this.dropPiece.posY = -68;
		this.dropPiece.falling = true;
		this.state = 2;
		return true;
	}

	/**
	 * Main entry point to implement game logic.
	 */
	public void update(){
		switch(this.state){
		case 6:
			// Negating colourIndex toggles the winning cells every 15 frames. After 4 toggles they
			// show their own colours again.
			if(--this.timer <= 0){
				//
				// flash the winning four by negating its colour
				for(int i=0; i < 6; ++i)
					for(int j=0; j < 7; ++j)
						if(this.grid[i][j].inWinningLine)
							this.grid[i][j].colourIndex *= -1;
				this.timer = 15;
				this.flashCount++;
				//
				// stop flashing and count the win
				if(this.flashCount >= 4){
					// currentPlayer is still the player whose drop completed the line.
					if(this.currentPlayer == 0)
						++this.playerWins;
					else
						++this.opponentWins;
					this.state = 8;
				}
			}
			break;
		case 7:
			if(--this.timer <= 0){
				this.timer = 30;
				this.state = 8;
			}
			break;
		case 8:
			// Once the timer runs out it stays at or below zero, so the falling continues every
			// frame. Each piece's own fallTimer staggers the rows, and a piece counts as gone once
			// its y passes 800.
			if(--this.timer <= 0){
				boolean over = true;
				//
				// pick pieces in the grid and let them fall down off the screen
				for(int i=0; i < 6; ++i)
					for(int j=0; j < 7; ++j){
						this.grid[i][j].updateFall();
						if(this.grid[i][j].posY < 800.0f)
							over = false;
					}
				if(over)
					this.state = 9;
			}
			break;
		case 11:
			//
			// the computer player chooses the column
			int col = this.computer.chooseColumn(this.grid);
			// -1 means the computer is still thinking. The state stays 11, and it is asked again
			// on the next frame.
			if(col != -1)
				this.dropPieceInColumn(col);
			break;
		}
		// The dropped piece falls in every state, after the state step.
		if(this.dropPiece.colourIndex != 0){
			//
			// let piece that has been dropped fall
			this.advanceDroppingPiece();
		}
	}

	/**
	 * Advances the self-playing demo: both sides drop pieces into random columns
	 * and the board is cleared once it is full.
	 */
	public void onIdleTick(){
		if(this.dropPiece.colourIndex == 0){
			//
			// wait before the next move
			if(--this.timer <= 0){
				if(this.pieceCount == 42){
					boolean over = true;
					//
					// pick pieces in the grid and let them fall down off the screen
					for(int i=0; i < 6; ++i)
						for(int j=0; j < 7; ++j){
							this.grid[i][j].updateFall();
							if(this.grid[i][j].posY < 800.0f)
								over = false;
						}
					//
					// reset the grid when all pieces are off the screen
					if(over){
						this.reset(false);
						this.silent = true;
					}
				}
				else{
					//
					// switch player and let him pick where to drop
					this.currentPlayer = 1 - this.currentPlayer;
					this.cursor.x = RandomUtil.nextInt(7);
					// With fewer than 42 pieces some column has room, so this loop ends.
					while(!this.dropPieceInColumn(this.cursor.x))
						this.cursor.x = RandomUtil.nextInt(7);
					this.timer = 30;
				}
			}
		}
		else
			//
			// fall piece
			this.advanceDroppingPiece();
	}

	/**
	 * Switches the player when its turn comes.
	 */
	public void switchPlayer(){
		this.currentPlayer = 1 - this.currentPlayer;
		this.cursor.x = this.cursor.y = -1;
		if(this.currentPlayer == 0)
			this.state = 10;
		else{
			this.state = 11;
			this.computer.reset();
		}
	}

	/**
	 * Decides the first move.
	 * 
	 * @param playerFirst true if the first move should be made by actual player, 
	 * false if the computer should make the first move
	 */
	public void startMatch(boolean playerFirst){
		this.currentPlayer = playerFirst ? 0 : 1;
		this.cursor.x = this.cursor.y = -1;
		this.state = 1;
	}

	/**
	 * Makes the player pick where the piece will drop.
	 * 
	 * @param event data about the touch on the canvas
	 * @param pressed true if the finger holds on the canvas or false if the
	 * finger has been lifted up
	 */
	public void handleTouch(TouchEvent event, boolean pressed){
		if(!pressed){
			// The cursor can reach column 7 or row 6 because 480 and 410 are not multiples of 68;
			// both are rejected here. Example: x 476 gives 476 / 68 = 7.
			if(this.cursor.x < 0 || this.cursor.x >= 7 || this.cursor.y < 0 || this.cursor.y >= 6){
				//
				// position outside of grid
				this.cursor.x = this.cursor.y = -1;
			}
			else{
				//
				// position within grid 
				if(!this.dropPieceInColumn(this.cursor.x))
					this.cursor.x = this.cursor.y = -1;
			}
		}
		else if(event.x != -500 && event.y != -500){
			// The touch area is 480 by 410 pixels, starting at y 300. A coordinate of -500 never
			// gets here and leaves the cursor unchanged.
			if(event.x >= 0 && event.x < 480 && event.y >= 300 && event.y < 710){
				this.cursor.x = event.x/68;
				this.cursor.y = (event.y-300)/68;
			}
			else
				this.cursor.x = this.cursor.y = -1;
		}
	}

	public int getState(){
		return this.state;
	}

	/**
	 * Prepares the computer player with given difficulty.
	 * 
	 * @param difficulty 0 for easy opponent, 1 for a normal opponent or 2 for strong opponent
	 * @param player number of wins that ends the match
	 */
	public void attachComputer(int difficulty, int player){
		// One AiPlayer is created and kept. Later calls only change its difficulty and reset the
		// score.
		if(this.computer == null)
			this.computer = new AiPlayer(this.audio);
		this.computer.setDifficulty(difficulty);
		this.playerSlot = player;
		//
		// reset the match score
		this.playerWins = this.opponentWins = 0;
	}

	/**
	 * Checks if a piece of the first player dropped into the column makes 4-in-a-row.
	 * 
	 * @param col the column number where the piece would be dropped
	 * @return whether the drop achieves 4-in-a-row
	 */
	public boolean tryDropForMatch(int col){
		// Forcing player 0 gives the test piece colourIndex 1. The result can only be true with
		// checkMatches on, because state 6 comes from the match scan.
		this.currentPlayer = 0;
		if(this.dropPieceInColumn(col)){
			//
			// simulate falling up to the moment it hits grid
			while(this.state == 2)
				this.advanceDroppingPiece();
		}
		return this.state == 6;
	}

	/**
	 * Initializes the grid.
	 * 
	 * @param playAgain true to go on with a match against the computer,
	 * false to start the idle demo
	 */
	public void reset(boolean playAgain){
		this.checkMatches = playAgain;
		int speed = 30;
		// Rows get fallTimer 30, 25 … 5 from top to bottom, so when the board is cleared the
		// bottom row drops first.
		for(int i=0; i < 6; ++i){
			for(int j=0; j < 7; ++j){
				this.grid[i][j].posX = j*68;
				this.grid[i][j].posY = i*68;
				this.grid[i][j].colourIndex = 0;
				this.grid[i][j].inWinningLine = false;
				this.grid[i][j].fallTimer = speed;
			}
			speed -= 5;
		}
		this.timer = 60;
		this.flashCount = 0;
		this.pieceCount = 0;
		this.dropPiece.colourIndex = 0;
		this.silent = false;
		if(playAgain){
			// The match ends exactly when either side's win count equals playerSlot.
			if(this.playerWins == this.playerSlot)
				//
				// player is a winner
				this.showResult(1);
			else if(this.opponentWins == this.playerSlot)
				//
				// opponent is a winner
				this.showResult(0);
			else{
				//
				// decide who should make the first move this turn
				this.currentPlayer = RandomUtil.nextInt(2);
				if(this.currentPlayer == 0)
					this.state = 10;
				else {
					this.state = 11;
					this.computer.reset();
				}
			}
		}
		else
			this.state = 1;
		this.cursor.x = this.cursor.y = -1;
	}

	/**
	 * Marks pieces that belong to 4-in-a-row winning line of pieces with same colour.
	 * 
	 * @param col is the column in which the 1st cell of the winning line occurs
	 * @param row is the row in which the 1st cell of the winning line occurs
	 * @param alignment 0 for horizontal, 1 for vertical, 2 for ascending, otherwise descending
	 */
	public void markWinningLine(int col, int row, int alignment){
		int addCol = 0;
		int addRow = 0;
		switch(alignment){
		case 0:
			addCol = 1;
			break;
		case 1:
			addRow = 1;
			break;
		case 2:
			addRow = 1;
			addCol = 1;
			break;
		default:
			addRow = 1;
			addCol = -1;
			break;
		}
		for(int i=0; i < 4; ++i){
			this.grid[row][col].inWinningLine = true;
			col += addCol;
			row += addRow;
		}
		this.flashCount = 0;
		this.timer = 15;
		this.state = 6;
	}

	/**
	 * Starts the delay before the pieces of a full board are cleared.
	 */
	public void startClearing(){
		this.timer = 30;
		this.state = 7;
	}

	/**
	 * Copies a grid into computer grid for simulation.
	 * 
	 * @param grid the grid to copy
	 */
	public void copyBoard(Piece[][] grid){
		// Only colours are copied and pieceCount is recounted. Positions, state and currentPlayer
		// keep their values.
		this.pieceCount = 0;
		for(int i=0; i < 6; ++i){
			for(int j=0; j < 7; ++j){
				this.grid[i][j].colourIndex = grid[i][j].colourIndex;
				if(this.grid[i][j].colourIndex != 0)
					++this.pieceCount;
			}
		}
	}

	/**
	 * Sets this.winner according to result of last match and plays a matching sound.
	 */
	public void showResult(int winner){
		this.winner = winner;
		if(winner == 0)
			this.audio.play("sound/353925__sample-author-two__boo.mp3");
		else
			this.audio.play("sound/274510__sample-author-three__3-men-cheering.mp3");
		this.state = 12;
	}

	/**
	 * Simulates the game where both players pick columns randomly after the first player
	 * uses given column, and determines if the second player wins.
	 * 
	 * @param col column to drop the first piece into
	 * @return true if the second player wins
	 */
	public boolean simulateColumnWins(int col){
		boolean won = false;
		// The first piece uses whatever currentPlayer holds. Each turn adds a piece, so the loop
		// ends with a line (state 6) or a full board (state 7). That needs checkMatches on;
		// otherwise neither state is reached.
		if(this.dropPieceInColumn(col)){
			while(this.state == 2)
				this.advanceDroppingPiece();
			while(true){
				if(this.state == 6 || this.state == 7){
					// The result is a win only when the line was made by player 1.
					won = this.state == 6 && this.currentPlayer == 1;
					break;
				}
				this.currentPlayer = 1 - this.currentPlayer;
				col = RandomUtil.nextInt(7);
				while(!this.dropPieceInColumn(col))
					col = RandomUtil.nextInt(7);
				while(this.state == 2)
					this.advanceDroppingPiece();
			}
		}
		return won;
	}

	public Piece getDropPiece(){
		return this.dropPiece;
	}
}
