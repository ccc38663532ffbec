package app.game;

/**
 * An RGB colour whose components are meant to lie in 0-255. The fields are public, so any caller
 * can change them.
 */
public class MaterialColour
{
	/**
	 * There are 17 entries, so valid indices are 0-16. The array is public and not final, so it
	 * can be replaced or edited at run time.
	 */
	public static MaterialColour[] palette = new MaterialColour[]{
		new MaterialColour(244, 67, 54),
		new MaterialColour(255, 87, 34),
		new MaterialColour(255, 152, 0),
		new MaterialColour(255, 193, 7),
		new MaterialColour(255, 235, 59),
		new MaterialColour(205, 220, 57),
		new MaterialColour(139, 195, 74),
		new MaterialColour(76, 175, 80),
 		new MaterialColour(233, 30, 99),
		new MaterialColour(0, 150, 136),
 		new MaterialColour(0, 188, 212),
		new MaterialColour(3, 169, 244),
		new MaterialColour(33, 150, 243),
		new MaterialColour(63, 81, 181),
		new MaterialColour(103, 58, 183),
		new MaterialColour(156, 39, 176),
		new MaterialColour(121, 85, 72)
	};

	/**
	 * RGB values of colour, the values are in <0, 255> interval.
	 */
	public int red, green, blue;

	/**
	 * Creates a colour out of the values provided.
	 * 
	 * @param red red component in <0, 255> interval
	 * @param green green component in <0, 255> interval
	 * @param blue blue component in <0, 255> interval 
	 */
	public MaterialColour(int red, int green, int blue){
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
}
