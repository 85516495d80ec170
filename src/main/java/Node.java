/**
 * Nodes are created only through the two static factories, which register each new node with
 * Main.addNode. setTarget records the current position as the start of a move, along with the
 * target, start time and duration. interpolate then places the node along that move using elapsed
 * game time and one of four easing curves. tick ends a timed node once its duration has passed,
 * setting Main's flags; otherwise it hands the node to Main.updateNode. Left and right requests
 * take effect only before the node finishes.
 */
public final class Node {

	public static int counter;

	public boolean finished;

	public boolean leftRequested;

	public boolean rightRequested;

	public int kind;

	public int size;

	public int phase;

	public int currentX;

	public int currentY;

	public int startTime;

	public int duration;

	public boolean timed;

	public int fromX;

	public int fromY;

	public int toX;

	public int toY;

	public int tagA;

	public int tagB;

	public int extraA;

	public int extraB;

	public int extraC;

	public boolean active;

	public Node prev;

	public Node next;

	private Node(int kind, int size, int phase, int x, int y, int startTime, int duration) {
		this.kind = kind;
		this.size = size;
		this.phase = phase;
		this.currentX = x;
		this.currentY = y;
		this.startTime = startTime;
		this.duration = duration;
		this.timed = false;
	}

	private void finish() {
		finished = true;
		Main.nodesChanged = true;
	}

	public final void requestLeft() {
		if (!finished) {
			leftRequested = true;
			Main.nodesChanged = true;
		}
	}

	public final void requestRight() {
		if (!finished) {
			rightRequested = true;
			Main.nodesChanged = true;
		}
	}

	public final boolean hasValidKind() {
		return kind >= 0 && kind <= 4;
	}

	public final void setPhase(int phase) {
		// Shift binds looser than subtraction, so this is (phase - 1) * 4 + 3: phase 1 gives 3 and
		// phase 2 gives 7.
		this.phase = (phase - 1 << 2) + 3;
	}

	public final void tick() {
		int now = Main.getGameTime();
		int elapsed = now - startTime;
		// Only timed nodes expire, and the test is strict, so a node whose elapsed time equals its
		// duration is still updated once more.
		if (timed && elapsed > duration) {
			finish();
			Main.nodeExpired = true;
		} else {
			Main.updateNode(this);
		}
	}

	public static final Node createWithPhase(int x, int y, int phase) {
		// Kind 6 lies outside the 0..4 range that hasValidKind accepts.
		Node node = new Node(6, 100, 0, x, y, 0, 0);
		node.setPhase(phase);
		Main.addNode(node);
		return node;
	}

	public static final Node createWithExtras(int kind, int x, int y, int extraA, int extraB, int extraC) {
		// The kind is also stored as the phase, and the size is 98.
		Node node = new Node(kind, 98, kind, x, y, 0, 0);
		node.extraA = extraA;
		node.extraB = extraB;
		node.extraC = extraC;
		Main.addNode(node);
		return node;
	}

	public final void setTarget(int targetX, int targetY, int startTime, int duration, boolean timed) {
		toX = targetX;
		toY = targetY;
		// The move starts from the current position, so retargeting mid-move continues from where
		// the node is drawn rather than jumping.
		fromX = currentX;
		fromY = currentY;
    this.startTime = startTime;
    this.duration = duration;
		this.timed = timed;
	}

	public final void interpolate(boolean easeIn, boolean easeOut) {
		// A zero duration places the node on its target at once, without reading the game time.
		if (duration == 0) {
			currentX = toX;
			currentY = toY;
      return;
		}
    int now = Main.getGameTime();
    // Elapsed time is held within 0..duration, so a start time still in the future or a move
    // already finished stays within the curve's range.
    int elapsed = Main.clamp(now - startTime, 0, duration);
		if (easeIn) {
			if (easeOut) {
        currentX = Main.easeInOut(fromX, toX, elapsed, duration);
        currentY = Main.easeInOut(fromY, toY, elapsed, duration);
			} else {
        currentX = Main.easeIn(fromX, toX, elapsed, duration);
        currentY = Main.easeIn(fromY, toY, elapsed, duration);
			}
		} else {
			if (easeOut) {
        currentX = Main.easeOut(fromX, toX, elapsed, duration);
        currentY = Main.easeOut(fromY, toY, elapsed, duration);
			} else {
        currentX = Main.linear(fromX, toX, elapsed, duration);
        currentY = Main.linear(fromY, toY, elapsed, duration);
			}
		}

	}

}
