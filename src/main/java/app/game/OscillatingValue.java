package app.game;

/**
 * Represents a given numeric value oscillating from value X down to
 * a given lower limit and then again up to value X.
 */
public class OscillatingValue
{
	/**
	 * Whether value has oscillation movement.
	 */
	public boolean active;

	/**
	 * Current value.
	 */
	public int value;

	public int span;

	/**
	 * Frame counter to produce movement. A counter value reaches 0 and then
	 * a new frame is presented.
	 */
	private int frames;

	/**
	 * Direction value decrement or increment in.
	 */
	private int direction;

	/**
	 * Lower bound limit below which value should not fall.
	 */
	private int minValue;

	/**
	 * Upper bound limit above which value should not rise.
	 */
	private int maxValue;

	/**
	 * Label preceding value when written to panel.
	 */
	public String label;

	/**
	 * Unit of measure written to panel after value.
	 */
	public String unit;

	public OscillatingValue(String label, String unit){
		super();
		this.label = label;
		this.unit = unit;
	}

	/**
	 * Advances the oscillation by one step.
	 */
	public void step(){
		//
		// do nothing if option turned off or yet have to wait
		if(this.active && --this.frames <= 0){
			// Once frames has run out it stays at or below zero, so the value moves by 1 on every
			// step until it reaches a limit.
			int nextValue = this.value + this.direction;
			this.value = nextValue;
			if(this.direction == -1 && nextValue <= this.minValue){
				//
				// lower limit reached: turn back up after a pause
				this.value = this.minValue;
				this.direction = 1;
				// Each limit resets frames to 60, which gives a pause before the value turns back.
				this.frames = 60;
				return;
			}
			if(this.direction == 1 && nextValue >= this.maxValue){
				//
				// upper limit reached: turn back down after a pause
				this.value = this.maxValue;
				this.direction = -1;
				this.frames = 60;
			}
		}
	}

	/**
	 * Prepares an oscillating value at given value.
	 * 
	 * @param base initial and upper value
	 * @param span span of oscillation
	 * @param minimum span below which the value does not oscillate
	 */
	public void start(int base, int span, int minimum){
		// The value oscillates only when span is at least minimum. It swings between base and base
		// - (span - minimum). Example: base 100, span 30 and minimum 10 give the range 80-100.
		this.active = span >= minimum;
		this.span = span;
		this.value = base;
		this.minValue = minimum - span + base;
		this.direction = -1;
		this.maxValue = base;
		// The first move comes after 60 steps.
		this.frames = 60;
	}
}
