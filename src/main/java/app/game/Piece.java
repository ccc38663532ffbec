package app.game;

public class Piece
{
	/**
	 * Piece x position.
	 */
	public int posX;

	/**
	 * Y position of piece.
	 */
	public float posY;

	/**
	 * Piece vertical velocity.
	 */
	public float velocityY;

	/**
	 * Colour index.
	 */
	public int colourIndex;

	/**
	 * Whether the piece takes part in a winning four.
	 */
	public boolean inWinningLine;

	/**
	 * Frames to wait before the piece starts falling.
	 */
	public int fallTimer;

	/**
	 * Set while the dropped piece has not yet played its landing sound.
	 */
	public boolean falling;

	/**
	 * Applies gravity to the piece once its wait has run out.
	 */
	public void updateFall(){
		// Nothing moves until fallTimer runs out. After that, velocity grows by 1.2 per frame and
		// is capped at 24, which it reaches after 20 frames.
		if(--this.fallTimer <= 0){
			this.velocityY += 1.2f; 
			if(this.velocityY >= 24.0f)
				this.velocityY = 24.0f;
			this.posY += this.velocityY;
		}
	}
}
