/*
 * Holds the state of one level cell. The open flags decide entry, type and id pick its behaviour,
 * and the public animation fields are read and written directly by the canvas. The private tick
 * counter is shared by isFixed and getVortexPhase, and both compare it with the delay. With the
 * delay left at 0, the first isFixed call already returns false.
 */
package runrun;

/**
 * One cell of the level: which sides let the hero in (1 open, 0 closed), its type, its map id and
 * the animation state GameCanvas keeps in it. Types: 0 plain, 1 speed, 2 fragile, 3 time, 10
 * vortex, 11 jump, 20 goal.
 */
public final class Tile {
	public int openTop;
	public int openBottom;
	public int openLeft;
	public int openRight;
	/**
	 * 1 once the hero has stood on the tile for half its delay, 0 otherwise.
	 */
	public int occupied = 0;
	public int x;
	public int y;
	public int action;
	public int frame = 0;
	public int frameTick = 0;
	public int crumbleTick = 0;
	public boolean turning = false;
	public boolean vanishing = false;
	public boolean effectOn = false;
	private int type;
	private int id;
	private int delay;
	/**
	 * Frames counted by isFixed (hero on the tile) or getVortexPhase (vortex shown).
	 */
	private int tick = 0;

	public Tile(int openTop, int openBottom, int openLeft, int openRight, int type, int action) {
		this.openTop = openTop;
		this.openBottom = openBottom;
		this.openLeft = openLeft;
		this.openRight = openRight;
		this.type = type;
		this.action = action;
	}

	public final int getType() {
		return type;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final int getId() {
		return id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final void setDelay(int frames) {
		delay = frames;
	}

	/**
	 * Asked once a frame while the hero stands on the tile. From half the delay on the tile is
	 * occupied (it shakes); once the count passes the delay it gives way and answers false.
	 */
	public final boolean isFixed() {
		// Take a delay of 10: call 5 sets occupied (5 >= 10 / 2), calls 1 to 10 return true and
		// call 11 returns false. Integer halving means a delay of 5 marks the tile occupied from
		// call 2 on.
		if (++tick >= delay / 2) {
			occupied = 1;
		}
		return tick <= delay;
	}

	/**
	 * Asked once a painted frame of a vortex: 2 on the frame the count reaches the delay (the
	 * vortex pulls in its neighbours), 1 on the frame after (it dissolves), 0 otherwise.
	 */
	public final int getVortexPhase() {
		// tick keeps rising after delay + 1, so phases 2 and 1 each happen once per tile and every
		// later call returns 0.
		++tick;
		if (tick == delay) {
			return 2;
		}
		if (tick == delay + 1) {
			return 1;
		}
		return 0;
	}
}
