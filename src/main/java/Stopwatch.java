/*
 * Measures elapsed milliseconds across three states: 0 is reset, 1 is running and 2 is paused.
 * Time comes from the system clock or, when another stopwatch is given, from that stopwatch's
 * elapsed field, so a child follows its parent's paused-aware time. elapsed changes only through
 * update, which runs on resume and pause. A shared Random is also kept here.
 */
import java.util.Random;

public final class Stopwatch {

	public int elapsed;

	private long pausedTotal;

	private long pauseStart;

	private long startTime;

	private int state = 0;

	private Stopwatch timeSource;

	public static Random random = new Random();

	public Stopwatch(Stopwatch timeSource) {
		this.timeSource = timeSource;
	}

	public static final int nextRandom() {
		return random.nextInt();
	}

	public final void resume() {
		long currentTime = currentTime();
		switch (state) {
		case 0:
			startTime = currentTime;
			break;
		case 2:
			// Paused time is excluded from elapsed: a watch started at 1000 ms, paused at 3000 and
			// resumed at 5000 has a pausedTotal of 2000, so at 6000 it reads 3000.
			pausedTotal += currentTime - pauseStart;
      break;
		default:
			break;
		}

		state = 1;
		update();
	}

	public final void pause() {
		// Only a running stopwatch pauses: a second pause would move pauseStart, and one before
		// the start would leave startTime at 0.
		if (state == 1) {
			update();
			pauseStart = currentTime();
			state = 2;
		}
	}

	public final void reset() {
		elapsed = 0;
		pauseStart = 0;
		startTime = 0;
		pausedTotal = 0;
		state = 0;
	}

	public final void update() {
		if (state == 1) {
			elapsed = (int) (currentTime() - startTime - pausedTotal);
		}
	}

	private final long currentTime() {
		return timeSource == null ? System.currentTimeMillis() : timeSource.elapsed;
	}

}
