/*
 * Lays out and draws a string as a run of items inside a box, using one of three modes. In mode 1
 * the text slides sideways pixel by pixel. In mode 2 each page is revealed item by item, one
 * character per 30 ms. In any other mode the view moves by whole items on up and down keys. Text,
 * positions and the lengths cache are static, so all instances share them. lengths holds per-item
 * character counts that layout measures lazily, and textOffset is the sum of the counts before
 * firstItem. start must run before setText; after that, step advances on each frame, draw paints
 * and advance jumps ahead.
 */
import javax.microedition.lcdui.Graphics;

public final class TextScroller {

	private boolean paused = false;

	public long box;

	private int boxHeight;

	private int maxWidth;

	private int textY;

	private int textX;

	private int arrowX;

	private int mode;

	public boolean rightAligned = false;

	public boolean autoScroll = false;

	public boolean wordWrap = false;

	private static String text;

	public static int firstItem;

	public static int visibleCount;

	private static int textOffset;

	/**
	 * Character count of each item from the start of the text; -1 marks an entry that layout has
	 * not yet measured, and the 100 entries cap how far the text can be laid out.
	 */
	private static short[] lengths = new short[100];

	private static int lastTick; // previous timestamp

	/**
	 * Starts at -1, because layout begins its run at scrollPos + 1, so -1 means no horizontal
	 * shift.
	 */
	private static int scrollPos; // slide scroll pos

	private static int pauseTicks; // slide pause timer

	private static int revealed; // page: characters shown of the current item

	private static int currentIndex; // page current item

	private static int currentOffset; // page: character offset of the current item

	private static int currentX; // page: pixel offset of the current item

	private static boolean ready;

	public TextScroller(int mode) {
		this.mode = mode;
	}

	public final void setPaused(boolean paused) {
		this.paused = paused;
		lastTick = Main.getTime();
	}

	public final void draw(Graphics g) {
		drawAt(g, 0, 0);
	}

	private void drawAt(Graphics g, int x, int y) {
		Main.beginTextDraw(box, x, y);
		int anchor = rightAligned ? Graphics.TOP | Graphics.RIGHT : Graphics.TOP | Graphics.LEFT;
		// While a mode 2 page is still being revealed, the earlier items of the page are drawn
		// first, and only when Main.showPreviousItems allows it; the current item is then drawn at
		// currentX.
		if (mode == 2 && !isAtEnd()) { // PAGE mode check
			if (Main.showPreviousItems()) {
				Main.drawTextItems(g, 0, 0, text, textOffset, lengths, firstItem, currentIndex - firstItem, textX, textY, anchor);
			}
			// Shorten the current item to its revealed characters, then restore it, since isAtEnd
			// and stepPage read the full length.
			short saved = lengths[currentIndex];
			lengths[currentIndex] = (short) revealed;
			Main.drawTextItems(g, 0, currentX, text, currentOffset, lengths, currentIndex, 1, textX, textY, anchor);
			lengths[currentIndex] = saved;
		} else {
			// The run is shifted by scrollPos + pauseTicks + 1, so a pending slide pause pushes
			// the text right: with scrollPos -1 and pauseTicks 0 the shift is 0.
			Main.drawTextItems(g, 0, scrollPos + pauseTicks + 1, text, textOffset, lengths, firstItem, visibleCount, textX,
					textY, anchor);
		}

		Main.endTextDraw();
	}

	public final void advance() {
		// An unfinished page is completed at once: the lengths of skipped items are added to
		// currentOffset, and the last visible item is shown in full.
		if (!isAtEnd()) {
			for (int i = currentIndex; i < firstItem + visibleCount - 1; i++) {
				currentOffset += lengths[i];
			}

			currentIndex = firstItem + visibleCount - 1;
			revealed = lengths[currentIndex];
		} else {

			// A paused slide still waiting in its initial pause starts scrolling at once instead
			// of moving to the next view.
			if (paused && pauseTicks > 0) {
				// If already paused, advance immediately
				pauseTicks = 0;
			} else {
				firstItem += visibleCount;

				if (mode == 2) { // PAGE mode
					revealed = 0;
					for (int i = currentIndex; i < firstItem; i++) {
						currentOffset += lengths[i];
					}
					currentIndex = firstItem;
					currentX = 0;
				}

				if (mode == 1) { // SLIDE mode
					// Stepping back one item keeps the last item counted in the old view, which in
					// slide mode may only partly fit, as the first item of the new view.
					scrollPos = -1;
          firstItem--;
				}
			}
			layout();
		}

		lastTick = Main.getTime();
		Main.invalidate(true);
	}

	private boolean isAtEnd() {
		if (mode == 2) { // PAGE mode
			// A page ends when the current item is the last visible one and is fully revealed;
			// modes other than 2 always count as at the end.
			return currentIndex == firstItem + visibleCount - 1 && revealed >= lengths[currentIndex];
		}
		return true;
	}

	public static boolean isReady() {
		return ready;
	}

	public static boolean hasContent() {
		// True once the view has moved past the start, either by whole items or by more than the
		// resting scrollPos of -1.
		return firstItem > 0 || scrollPos < -1;
	}

	public final int getArrowX() {
		// The arrow is shown while more text remains or the page is unfinished, and never while
		// paused; -128 is returned otherwise.
		if (isReady() || !isAtEnd()) {
			if (!paused) {
				return arrowX;
			}
		}
		return -128;
	}

	public final void start(long box, int textY, int textX, int arrowX) {
		this.box = box;
		boxHeight = Main.getBoxHeight(box);
		maxWidth = Main.getBoxWidth(box);
		this.textY = textY;
		this.textX = textX;
		firstItem = 0;
		textOffset = 0;
		ready = true;
		this.arrowX = arrowX;
		resetLengths();
	}

	public final void setText(String text) {
		// Lengths are reset before layout, which measures only entries still at -1; otherwise
		// lengths from the old text would be reused.
		TextScroller.text = text;
		resetLengths();
		resetState();
		layout();
	}

	public static void clearText() {
		text = null;
	}

	public final void step() {
		switch (mode) {
		case 1:
			stepSlide();
			break;
		case 2:
			stepPage();
			break;
		default:
			moveCursor();
			break;
		}

	}

	private void layout() {
		int lineX = scrollPos + 1;
		visibleCount = 0;
		sumLengths();
		int charPos = textOffset;
		int charCode = -1;

		// The loop stops at the end of the text, at the box width, or when the lengths cache is
		// full.
		while (charPos < text.length() && lineX < maxWidth && firstItem + visibleCount < lengths.length) {

			charCode = Main.nextGlyph(charCode, text, charPos, textX, textY);

			if (lengths[firstItem + visibleCount] < 0) {

				// Only unmeasured entries are measured, so items seen before keep their cached
				// length until resetLengths runs.
				lengths[firstItem + visibleCount] = (short) Main.itemLength(charCode, boxHeight, text, charPos);
			}

			lineX += Main.glyphWidth(charCode);

			// Slide mode needs strict room; other modes accept an item that exactly fills the
			// width.
			boolean fits = mode == 1 ? lineX < maxWidth : lineX <= maxWidth;

			if (fits) {
				// In modes other than 1, an item that does not fit is not counted, and the loop
				// ends because lineX now exceeds maxWidth. Slide mode counts it anyway but does
				// not advance charPos past it.
				charPos += lengths[firstItem + visibleCount];
				if (mode != 1) {
					visibleCount++;
				}
			}

			if (mode == 1) {
				visibleCount++; // always go to next item
			}

			int itemStart = charPos - lengths[firstItem + visibleCount - 1];

			int index = Main.indexOf(text, 'p', itemStart, charPos);

			// With wordWrap, an item containing a 'p' character ends the run after that item.
			if (index >= itemStart && index < charPos && wordWrap) { // word wrap
				break;
			}

		}

		// Ready means text remains past the visible run within the cache's capacity, or, for
		// auto-scrolling slide mode, that textOffset has not reached the end; setReady notifies
		// Main only when the value changes.
		setReady(charPos < text.length() && firstItem + visibleCount < lengths.length
				|| mode == 1 && autoScroll && textOffset < text.length());
	}

	private static void sumLengths() {
		textOffset = 0;

		for (int i = 0; i < firstItem; i++) {
			textOffset += lengths[i];
		}
	}

	private void moveCursor() {
		// A negative value from Main.timeIfElapsed means nothing is done on this call.
		int now = Main.timeIfElapsed(lastTick, 800);

		if (now < 0) {
			return;
		}

		int scrollKey = Main.getScrollKey();

		int originalFirstItem = firstItem;

		int currentCharPos;

		if (scrollKey == 1) { // UP
			// Walks back item by item, adding the width of each item's first glyph, until the
			// width exceeds the box, the start is reached or a second 'p'-containing item is met;
			// this moves back about one wrapped line.
			if (wordWrap) {
				int lineWidth = 0;
				currentCharPos = textOffset;
				int currentChar = Main.nextGlyph(-1, text, currentCharPos, textX, textY);
				lineWidth += Main.glyphWidth(currentChar);
				boolean foundBreak = false;

				while (lineWidth <= maxWidth && firstItem > 0) {

					int itemStartPos = currentCharPos - lengths[firstItem - 1];
					int j = Main.indexOf(text, 'p', itemStartPos, currentCharPos);
					if (j >= itemStartPos && j < currentCharPos) {
						if (foundBreak) {
							break;
						}
						foundBreak = true;
					}

					firstItem--;
					currentCharPos = itemStartPos;
					currentChar = Main.nextGlyph(-1, text, currentCharPos, textX, textY);
					lineWidth += Main.glyphWidth(currentChar);
				}

			} else {
				firstItem--;
			}
		}

		else if (scrollKey == 4) {// DOWN
			if (wordWrap) {
				// With wordWrap, down jumps a whole view; otherwise it moves one item.
				firstItem += visibleCount;
			} else
				firstItem += 1;

		}

		if (firstItem < 0) {
			firstItem = 0;
		} else if (firstItem > originalFirstItem && !isReady()) {
			firstItem = originalFirstItem; // Reset the changes because there's no more text left
		}

		// lastTick is updated only after an actual move, so a held key repeats only once the timer
		// has elapsed again.
		if (firstItem != originalFirstItem) {
			layout();
			Main.invalidate(true);
			lastTick = now;
		}
	}

	private void stepSlide() {
		if (paused) {
			int now = Main.getTime();
			boolean isReadyNow = isReady();

			if (!isReadyNow) {
				return;
			}

			int dt = now - lastTick;
			// At least one tick passes per call: with tickMillis 50, 120 ms gives 2 ticks and 30
			// ms gives 1.
			int ticks = dt / Main.tickMillis;
			int elapsedTicks = Main.max(ticks, 1);

			lastTick = now;

			// The initial pause is counted down first, and scrolling begins only once pauseTicks
			// is no longer positive.
			if (pauseTicks > 0) { // pause timer is active - decrement pause
				pauseTicks -= elapsedTicks;
			}

			else {
				scrollPos -= elapsedTicks; // 1 pixel 1 tick

				int charCode = Main.nextGlyph(-1, text, textOffset, textX, textY);
				int itemWidth = Main.glyphWidth(charCode);
				// Once the first item has scrolled fully off the left edge, it is dropped and its
				// width is added back: with a width of 10 and scrollPos -12, firstItem increases
				// by one and scrollPos becomes -2.
				if (itemWidth + scrollPos < 0) {
					firstItem++;
					scrollPos += itemWidth;
				}
			}

		} else {
			int scrollKey = Main.getScrollKey();
			int originalScrollPos = scrollPos;
			int originalPauseTicks = pauseTicks;
			int charCode = Main.nextGlyph(-1, text, textOffset, textX, textY);
			int itemWidth = Main.glyphWidth(charCode);
			// With manual control, each key press moves the text by 2 pixels or, during the
			// initial pause, changes the pause by 2.
			int instantScrollSpeed = 2;

			if (pauseTicks > 0) {
				if (scrollKey == 1) { // UP
					pauseTicks += instantScrollSpeed; // increase pause time
				} else if (scrollKey == 4) { // DOWN
					pauseTicks -= instantScrollSpeed; // decrease pause time
				}
			} else {
				if (scrollKey == 1) { // UP
					scrollPos += instantScrollSpeed;
				} else if (scrollKey == 4) { // DOWN
					scrollPos -= instantScrollSpeed;
				}
			}

			if (scrollPos != originalScrollPos) {
				if (scrollPos < originalScrollPos) {

					if (isReady()) {
						if (itemWidth + scrollPos < 0) {
							firstItem++;
							scrollPos += itemWidth;
						}

					} else { // no more text to scroll in
						// Scrolling left is refused when no text is left to bring in.
						scrollPos = originalScrollPos;
					}
				} else {
					// Scrolling right past 0 brings back the previous item; sumLengths runs first
					// so textOffset points at that item.
					if (scrollPos >= 0) {

						if (firstItem > 0) {
							firstItem--;
							sumLengths();
							charCode = Main.nextGlyph(-1, text, textOffset, textX, textY);
							itemWidth = Main.glyphWidth(charCode);
							scrollPos -= itemWidth;
						} else {
							// At the first item, scrolling right stops with scrollPos at its
							// resting value of -1.
							scrollPos = -1;
						}
					}

				}
			}

			// Nothing changed, so layout and repaint are skipped.
			if (scrollPos == originalScrollPos && pauseTicks == originalPauseTicks) {
				return;
			}
		}

		layout();
		Main.invalidate(true);
	}

	private void stepPage() {
		if (!isAtEnd()) {
			// A fully revealed item hands over to the next one: currentX advances by its first
			// glyph's width and currentOffset by its length.
			boolean isCompleted = revealed >= lengths[currentIndex];
			if (isCompleted) {
				revealed = 0;
				int charCode = Main.nextGlyph(-1, text, currentOffset, textX, textY);
				currentX += Main.glyphWidth(charCode);
				currentOffset += lengths[currentIndex];
				currentIndex++;
			} else {
				int now = Main.getTime();
				int elapsed = (now - lastTick) / 30;
				revealed = Main.min(revealed + elapsed, lengths[currentIndex]);

				if (elapsed > 0) {
					// lastTick moves only when a character was revealed, so short frames add up,
					// but the part beyond whole 30 ms steps is dropped: 70 ms reveals 2 characters
					// and discards 10 ms.
					lastTick = now;
				}
			}

			boolean atEnd = isAtEnd();
			if (atEnd) {
				// Main is notified once the page becomes complete, and a full invalidate is
				// requested only then.
				Main.onTextStateChanged();
			}

			Main.invalidate(atEnd);
		}

	}

	private static void setReady(boolean value) {
		if (value != ready) {
			ready = value;
			Main.onTextStateChanged();
		}
	}

	private static void resetLengths() {
		for (int i = 0; i < lengths.length; i++) {
			lengths[i] = -1;
		}
	}

	private void resetState() {
		firstItem = 0;
		textOffset = 0;
		ready = true;
		scrollPos = -1;

		if (autoScroll) {
			// Auto-scroll starts paused with pauseTicks equal to maxWidth, so the drawing shift of
			// -1 + maxWidth + 1 places the text at the right edge; the countdown then slides it
			// in.
			pauseTicks = maxWidth;
			setPaused(true);
		} else {
			pauseTicks = 0;
		}

		revealed = 0;
		currentIndex = 0;
		currentOffset = 0;
		currentX = 0;
		lastTick = Main.getTime();
	}

}
