import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VideoPoker
{

	/** CONSTANTS **/

	public static final int SCREEN_WIDTH = App.getScreenWidth();
	public static final int SCREEN_HEIGHT = App.getScreenHeight();
	public static final int LEVEL_COUNT = MainCanvas.backgroundCount;

	// Touch areas: left, top, width, height, button id
	public static final int BUTTONS[] = { 24, 55, 24, 54, 0, 50, 55, 24, 54, 1, 76, 55, 24, 54, 2, 102, 55, 24, 54, 3, 128, 55, 24, 54, 4,
			24, 34, 128, 17, 5, 24, 113, 128, 26, 6, 24, 143, 128, 17, 7 };
	/**
	 * Same as BUTTONS except that the deal area (24, 113, 128 wide) is split into two 63-wide
	 * halves: id 9 on the left, id 8 on the right. The ids match the cases handled in renderGame.
	 */
	public static final int BUTTONS_ALT[] = { 24, 55, 24, 54, 0, 50, 55, 24, 54, 1, 76, 55, 24, 54, 2, 102, 55, 24, 54, 3, 128, 55, 24, 54, 4,
			24, 34, 128, 17, 5, 24, 113, 63, 26, 9, 89, 113, 63, 26, 8, 24, 143, 128, 17, 7 };

	public static final String HAND_NAMES[] = new String[]
	{
		"ROYAL FLUSH", "STRAIGHT FLUSH", "FOUR OF A KIND", "FULLHOUSE", "FLUSH", "STRAIGHT", "THREE OF A KIND", "TWO PAIR", "JACKS OR BETTER"
	};

	public static final int PAYTABLE_HEIGHT = HAND_NAMES.length * Config.lineHeight;
	/**
	 * >> binds looser than -, so this is (SCREEN_WIDTH - 140) / 2, centering the 140-wide
	 * paytable. For example, a width of 176 gives 18.
	 */
	public static final int payTableX = SCREEN_WIDTH - 140 >> 1;
	public static final int payTableY = SCREEN_HEIGHT - PAYTABLE_HEIGHT - Config.lineHeight >> 1;

	/**
	 * Indexed by the evaluateHand result. Entry 0 is the no-win slot, so the paytable reads
	 * PAYOUTS[i + 1] for HAND_NAMES[i].
	 */
	public static final int PAYOUTS[] =
	{ 0, 250, 100, 50, 25, 10, 5, 4, 3, 1 };
	// Duration of the win counting animation per hand rank
	public static final long STATE_DELAYS[] =
	{ 0L, 5000L, 4000L, 3000L, 2000L, 1500L, 1000L, 1000L, 500L, 500L };
	/**
	 * Bit n of each mask stands for rank n as built in evaluateHand (rank 0 is the two, rank 12
	 * the ace). 0x100f is ace-two-three-four-five, 0x1f00 is ten to ace, and the others are five
	 * consecutive ranks.
	 */
	public static final short STRAIGHT_MASKS[] =
	{ 0x100f, 0x1f, 0x3e, 0x7c, 0xf8, 0x1f0, 0x3e0, 0x7c0, 0xf80, 0x1f00 };

	// Price of the next level, in hundreds
	public static final byte LEVEL_PRICES[] = App.loadResource("/k30.hex", false);

	public static Image backBufferImage;
	public static Graphics backBufferGraphics;
	public static int barWidth = 0;

	private static final int SCREEN_TITLE = 0, SCREEN_LEAVE_TITLE = 1, SCREEN_SHOW_GAME = 2, SCREEN_SHOW_HELP = 3, SCREEN_LEVEL_PASSED = 4,
			SCREEN_LEVEL_TRANSITIONING = 5, SCREEN_RELOAD_AD_GAME = 6, SCREEN_SHOW_LEVEL = 7, SCREEN_GAME_OVER = 8, SCREEN_RELOAD_AD_GAME_OVER = 9;

	// Poker game graphics
	public ImageStrip baseLayer, activeLayer, cardSprites, heldMarker, digitSprites, boxLabels, dealButton, halfButton, dealText;
	// Other Poker Graphics
	public ImageStrip suitIcons;
	public ImageStrip overlayLayer;
	public long lastClickTime;
	public byte[] hand;
	// A face-down card is replaced by dealCards(false). The player turns down the cards to discard.
	public boolean[] faceDown;
	public int state;
	public int handRank, winAmount, blinkIndex, stake;
	public long stateDeadline, lastDrawTime;
	public String message;
	public int[] lastCardFrame, lastDrawnCard;
	public boolean[] lastHoldDrawn;
	public int[] lastCounterMode, lastCounterValue;
	public boolean[] lastCounterShown;
	public int lastShownState;
	public int[] payoutWidths;
	public boolean blinkOn;
	public String label_win, label_left, label_right, label_press_start, label_title, label_first, label_level_passed, label_game_over, label_subtitle;

	public int screenMode, bet, credits, animatedWin, animatedCredits;
	public long intervalTimer;
	public boolean update = true, removeOldImage;
	public int originalFrameDelay, originalScreenMode;

	public int levelNumber = App.level;

	public int pendingAction = 0;

	public final void markDirty() { update = true; }

	public final void clearInput() {
		App.pointer.setPress(0, 0, 0, 0);
		App.pointer.setRelease(0, 0, 0, 0);
	}

	public static final Image newImage(int w, int h) {
		return Image.createImage(w, h);
	}

	public static final void drawRectangle(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	public static final void fillRectangle(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public static final void drawImageAt(Graphics g, int g_h, int x, int y, Image image, int w) {
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void initScreen(boolean onStart) {
		if (onStart) {
			screenMode = SCREEN_TITLE;
			bet = App.savedBet;
			credits = App.savedCredits;
		} else screenMode = SCREEN_SHOW_GAME;

		state = 0;
		// With no credits, the next updateState reaches state 15, which saves the defaults and
		// shows the game-over screen.
		if (credits == 0) state = 15;

		// The level index is clamped to the last table entry, so levels past the table keep the
		// last price. Example: an entry of 3 gives a stake of 300.
		stake = (LEVEL_PRICES[Math.min(levelNumber - 1, LEVEL_PRICES.length - 1)] & 0xff) * 100;

		blinkOn = true;
		update = true;

		message = null;

		overlayLayer = null;
		activeLayer = null;
		System.gc();

		lastDrawTime = 0;
		// All cards start face down.
		for (int i = 0; i < 5; i++)
			faceDown[i] = true;

		if (baseLayer == null) baseLayer = new ImageStrip(320, 1 + (levelNumber - 1) % LEVEL_COUNT);

		activeLayer = baseLayer;
		removeOldImage = true;

		if (suitIcons == null) {
			// Load Game Graphics
			cardSprites = ImageStrip.load("/k20.hex", 0);
			digitSprites = ImageStrip.load("/k22.hex", 64);
			boxLabels = ImageStrip.load("/k23.hex", 64);
			heldMarker = ImageStrip.load("/k21.hex", 0);
			dealButton = ImageStrip.load("/k24.hex", 0);
			halfButton = ImageStrip.load("/k27.hex", 0);
			suitIcons = ImageStrip.load("/k26.hex", 0);
			dealText = ImageStrip.load("/k25.hex", 64);
		}

		// Sized to the half button's frame height, so it must come after the sprites are loaded.
		if (backBufferImage == null) {
			backBufferImage = newImage(2, halfButton.getFrameHeight(0));
			backBufferGraphics = backBufferImage.getGraphics();
		}

		if (payoutWidths == null) {
			payoutWidths = new int[HAND_NAMES.length];
			for (int i = 0; i < HAND_NAMES.length; i++)
				payoutWidths[i] = App.drawString(null, "" + PAYOUTS[i + 1], 0, 0);
		}

		// Load other Resources
		if (label_press_start == null) {
			label_win = App.getText(10);
			label_left = App.getText(5);
			label_right = App.getText(15);

			label_press_start = App.getText(7);
		}

		if (label_title == null) {
			label_first = App.getText(6);
			label_level_passed = App.getText(8);
			label_game_over = App.getText(9);
			label_subtitle = App.getText(12);
			label_title = App.getText(11);
		}

		MainCanvas.setFrameDelay(5);
		App.pointer.clicked = false; // Consume submission
	}

	// Called when user presses a key
	public final void handleKeyPress(int keyCode, int keyAction) {
		if (isActionKey(keyCode)) {
			if (screenMode != SCREEN_LEVEL_PASSED && screenMode != SCREEN_LEVEL_TRANSITIONING) {
				if (screenMode == SCREEN_SHOW_HELP) restoreScreen();
				else openHelp(true);
			}
			return;
		}

		if (isMenuKey(keyCode)) {
			if (screenMode != SCREEN_LEVEL_PASSED && screenMode != SCREEN_LEVEL_TRANSITIONING) {
				if (screenMode == SCREEN_SHOW_HELP) quitGame();
				else openHelp(false);
			}
			return;
		}

		switch (keyCode) {
			case Canvas.KEY_STAR:
				// credits += stake cancels the stake that advanceLevel subtracts, so this cheat
				// changes the level without changing credits.
				if (Config.cheatsEnabled) { // Cheat
					credits += stake;
					advanceLevel();
				}
				break;

			default:
				// If no key code, try the key action
				switch (keyAction) {
					case Canvas.FIRE:
						switch (screenMode) {
							case SCREEN_TITLE:
								screenMode = SCREEN_LEAVE_TITLE;
								break;

							case SCREEN_LEVEL_PASSED:
								overlayLayer = null;
								System.gc();
								App.freeMemory();

								// levelNumber was already raised by advanceLevel, so levelNumber -
								// 2 selects the background of the level just finished. The old
								// overlay is released and collected first, so two images are not
								// held at once.
								overlayLayer = ImageStrip.loadBackground(1 + (levelNumber - 2) % LEVEL_COUNT, 64);
								screenMode = SCREEN_LEVEL_TRANSITIONING;
								break;

							case SCREEN_LEVEL_TRANSITIONING:
								screenMode = SCREEN_SHOW_LEVEL;
								break;

							case SCREEN_GAME_OVER:
								screenMode = SCREEN_RELOAD_AD_GAME_OVER;
								break;
						}
						break;
				}
				break;
		}
	}

	public final boolean isActionKey(int keyCode) {
		return keyCode == MainCanvas.leftSoftKey;
	}

	public final boolean isMenuKey(int keyCode) {
		return keyCode == MainCanvas.rightSoftKey;
	}

	// Called when user releases a key
	public final void handleKeyRelease(int keyCode, int keyAction) {
		if (isActionKey(keyCode)) {

		} else if (isMenuKey(keyCode)) {

		}
	}

	// Periodic timer update
	public final void renderFrame(Graphics g) {
		if (App.pointer.clicked && Config.cheatsEnabled) {
			if (screenMode != SCREEN_LEVEL_PASSED) {
				if (App.pointer.x < 20 && App.pointer.y < 20) advanceLevel();
			}
		}

		// Drawn once, then SCREEN_RELOAD_AD_GAME shows the ad and re-runs initScreen(false) on the
		// next frame.
		if (screenMode == SCREEN_SHOW_LEVEL) {
			overlayLayer.draw(g, 0, 0, 0);
			App.drawString(g, label_win, 10000, (SCREEN_HEIGHT - App.font.getHeight() >> 1) - (Config.lineHeight >> 1));
			// Auto-progress to done screen
			screenMode = SCREEN_RELOAD_AD_GAME;
		} else {
			if (screenMode != SCREEN_RELOAD_AD_GAME) {
				if (screenMode == SCREEN_LEVEL_TRANSITIONING) overlayLayer.draw(g, 0, 0, 0);
				else {
					renderGame(g);
				}
			}

			switch (screenMode) {

				case SCREEN_TITLE:
					MainCanvas.setFrameDelay(200);
					drawMessage(g, label_title, label_subtitle, false);
					blinkOn = !blinkOn;
					markDirty();
					break;

				case SCREEN_LEAVE_TITLE:
					// Transition out
					MainCanvas.setFrameDelay(5);
					App.helpRequested = false;
					screenMode = SCREEN_SHOW_GAME;
					markDirty();
					break;

				case SCREEN_SHOW_GAME:
					// updateState runs after the frame is drawn, so its changes show on the next
					// frame.
					updateState();
					// Open the help screen when requested
					if (App.helpRequested) {
						App.helpRequested = false;
						if (screenMode != SCREEN_SHOW_HELP) {
							originalScreenMode = screenMode;
							originalFrameDelay = MainCanvas.getFrameDelay();
						}
						screenMode = SCREEN_SHOW_HELP;
					}
					break;

				case SCREEN_SHOW_HELP:
					MainCanvas.setFrameDelay(200);

					if (App.helpRequested) {
						App.helpRequested = false;
					}

					if (blinkOn) {
						App.drawLeftLabel(g, label_left, 1, SCREEN_HEIGHT - Config.lineHeight - 1);
						App.drawRightLabel(g, label_right, SCREEN_WIDTH - App.drawString(null, label_right, 0, 0) - 1, SCREEN_HEIGHT - Config.lineHeight - 1);
					}
					blinkOn = !blinkOn;
					markDirty();
					break;

				case SCREEN_LEVEL_PASSED:
					// Draw over the game
					MainCanvas.setFrameDelay(200);
					drawMessage(g, label_level_passed, null, false);
					blinkOn = !blinkOn;
					markDirty();
					break;

				case SCREEN_LEVEL_TRANSITIONING:
					drawMessage(g, "", null, true);
					blinkOn = !blinkOn;
					break;

				case SCREEN_RELOAD_AD_GAME:
					showAd();
					initScreen(false);
					break;

				case SCREEN_GAME_OVER:
					MainCanvas.setFrameDelay(200);
					drawMessage(g, label_game_over, null, false);
					blinkOn = !blinkOn;
					markDirty();
					break;

				case SCREEN_RELOAD_AD_GAME_OVER:
					showAd();
					initScreen(true);
					break;

			}
		}
	}

	public final boolean canHandleKey(int keyCode, int keyAction, boolean hasSubmitted) {
		return false;
	}

	// Called when user presses fire
	public final boolean handleSelectEvent(int keyCode, int keyAction, boolean skipFire) {
		// If screen needs action, make sure to carry it through
		if (screenMode == SCREEN_LEVEL_PASSED || screenMode == SCREEN_LEVEL_TRANSITIONING) {
			handleKeyPress(0, Canvas.FIRE);
			return true;
		}

		// Outside the game, a tap acts as FIRE
		if (screenMode != SCREEN_SHOW_GAME && !skipFire) {
			handleKeyPress(0, Canvas.FIRE);
			return true;
		}

		// Double tap to enter the help screen
		if (screenMode == SCREEN_SHOW_GAME) {
			long time = System.currentTimeMillis();
			// Two taps within 400 ms open the help screen.
			if (time - lastClickTime < 400) {
				openHelp(true);
			}
			lastClickTime = time;
		}

		return false;
	}

	public final boolean isCardFree(byte id, int max) {
		for (int i = 0; i < max; i++)
			if (hand[i] == id) return false;
		return true;
	}

	public final void saveCredits() {
		// A zero balance saves bet 5 and credits 50, so the next start begins with that balance.
		if (bet > credits) bet = credits;
		if (credits > 0) {
			App.savedBet = bet;
			App.savedCredits = credits;
		} else {
			App.savedBet = 5;
			App.savedCredits = 50;
		}

		App.save();
	}

	/**
	 * Rejection sampling: a random id is retried until it differs from every card at a lower
	 * position and, on a draw, from every card the hand held before it. The hand has five
	 * distinct ids and a draw deals no card that was kept or turned down.
	 */
	public final void dealCards(boolean all) {
		byte[] before = new byte[5];
		System.arraycopy(hand, 0, before, 0, 5);
		int i = 0;
		while (i < 5) {
			if (all || faceDown[i]) {
				byte id = (byte) App.random(52);
				boolean free = isCardFree(id, i);
				for (int j = 0; j < 5 && !all; j++)
					if (before[j] == id) free = false;
				if (free) {
					hand[i] = id;
					i++;
				}
			} else i++;
		}
	}

	public final boolean isStraightMask(int mask) {
		for (int i = 0; i < STRAIGHT_MASKS.length; i++)
			if (mask == STRAIGHT_MASKS[i]) return true;
		return false;
	}

	/**
	 * Returns 1..9 in HAND_NAMES order (name is HAND_NAMES[r - 1], pay is PAYOUTS[r]), or 0 for no
	 * win. Cards are 0..51 with suit = id / 13 and rank = id % 13. Expects exactly five distinct
	 * ids in hand[0..4].
	 */
	public final int evaluateHand(byte[] hand) {
		short masks[] = new short[4];
		byte suitTally[] = new byte[4];
		byte rankTally[] = new byte[13];

		int numPairs = 0, hasThreeOfAKind = 0, hasJackOrBetter = 0;

		for (int i = 0; i < 5; i++) {
			byte card = hand[i];
			int suit = card / 13;
			int rank = card % 13;

			// Tally rank occurrences
			rankTally[rank]++;
			// Create rank mask for each suit
			masks[suit] |= (1 << rank);
			// Tally suit occurrences
			suitTally[suit]++;
		}

		// ROYAL FLUSH / STRAIGHT FLUSH
		for (int i = 0; i < 4; i++) {
			// Check if mask has a straight formation
			if (isStraightMask(masks[i])) {
				// A per-suit mask can only equal a five-bit straight mask if all five cards share
				// that suit, so this test covers both straight and flush at once.
				if (masks[i] == 0x1f00) return 1;
				return 2;
			}
		}

		// FOUR OF A KIND
		for (int i = 0; i < 13; i++) {
			// Ranks 9..12 count for JACKS OR BETTER. Only pairs are checked here, because trips
			// and better return earlier.
			if (rankTally[i] == 2) {
				numPairs++;
				if (i > 8) hasJackOrBetter = 1;
			}
			if (rankTally[i] == 3) hasThreeOfAKind = 1;
			// Returning inside the loop is safe because a four of a kind leaves room for only one
			// other card.
			if (rankTally[i] == 4) return 3;
		}

		// FULL HOUSE
		if ((hasThreeOfAKind & (numPairs > 0 ? 1 : 0)) != 0) return 4;

		// FLUSH
		for (int i = 0; i < 4; i++) {
			if (suitTally[i] == 5) return 5;
		}

		// STRAIGHT
		if (isStraightMask(masks[0] | masks[1] | masks[2] | masks[3])) return 6;

		// THREE OF A KIND
		if (hasThreeOfAKind != 0) return 7;

		// TWO PAIR
		if (numPairs == 2) return 8;

		// JACKS OR BETTER
		return hasJackOrBetter != 0 ? 9 : 0;
	}

	/**
	 * In state 10 the tapped card is turned face up and compared by rank with hand[0]. A tie
	 * counts as a win. A lower card drops the pending win, because clampBet returns to state 0 or
	 * 15 without crediting it.
	 */
	public final void flipCard(int card) {
		faceDown[card] = !faceDown[card];

		// In double up, the picked card is compared to the first one
		if (state == 10) {
			// Lose the win if the picked card is lower
			if ((hand[0] % 13) > (hand[card] % 13)) clampBet();
			// Otherwise, update win amount
			else {
				// Reduce rank
				if (handRank > 2) handRank--;
				// Double win amount
				winAmount = (winAmount << 1);

				// handRank only indexes STATE_DELAYS here. It stays at least 2, so a doubled win
				// counts up over a longer delay. For example, rank 9 at 500 ms becomes rank 8 at
				// 500 ms and then rank 7 at 1000 ms.
				state = 5;
			}
		}
	}

	public final void updateState() {
		long now = System.currentTimeMillis();

		// Flow: 0 idle, 1 flip down and deal, 16 flip up, 2 choose discards, 3 draw, 17 flip up
		// and evaluate, 5 win pending. From 5, collect goes 6, 12, 13, back to 0. Double up goes
		// 7, 8, 9, 10, back to 5 or a loss. 14 buys the next level and 15 means out of credits.
		switch (state) {
			// After user presses deal, turn the cards over one by one and then deal
			case 1:
				if (tickBlink(now, false)) {
					dealCards(true);

					state = 16;

					blinkIndex = 0;
					stateDeadline = now + 200;
				}
				break;

			case 3: // Replace the discarded cards
				dealCards(false);

				state = 17;

				blinkIndex = 0;
				stateDeadline = now + 200;
				break;

			case 6: // Collect selected
				state = 12;
				stateDeadline = now + 1000;
				break;

			case 7: // Double up selected
				if (tickBlink(now, false)) {
					state = 8;

					stateDeadline = now + 400;
				}
				break;

			case 8:
				// Show new cards
				if (now > stateDeadline) {
					dealCards(true);
					// Only the first card is face up
					faceDown[0] = false;

					state = 9;
					stateDeadline = now + 400;
				}
				break;

			case 9: // Wait before letting the player pick a card
				if (now > stateDeadline) {
					state = 10;

					message = null;
					markDirty();
				}
				break;

			case 12: // Wait before counting the win into the credits
				if (now > stateDeadline) {
					state = 13;
					// credits stays unchanged until the deadline. Only animatedCredits shows the
					// count-up, and the whole win is added in one step in state 13.
					stateDeadline = now + STATE_DELAYS[handRank];
					// Init winnings anim
					animatedWin = winAmount;
					animatedCredits = credits;
				}
				break;

			case 13: // Winnings addition animation
				{
					if (now > stateDeadline) {
						credits += winAmount;

						state = 0;

						message = null;
						markDirty();
						break;
					}
					// The multiplication is done in long before the cast. STATE_DELAYS[handRank]
					// is never 0 here, because state 5 is only reached with a paying handRank of 1
					// or more. Example: win 100, delay 2000 ms, 500 ms left gives 25 still to
					// count.
					int leftOverWin = (int) ((stateDeadline - now) * winAmount / STATE_DELAYS[handRank]);

					animatedWin = leftOverWin;
					animatedCredits = credits + winAmount - leftOverWin;
					break;
				}

			case 14:
				advanceLevel();
				break;

			case 15:
				// Out of credits, reset the saved game
				resetGame();
				break;

			case 16:
				// Turn the new cards face up
				if (tickBlink(now, true)) state = 2;
				break;

			case 17:
				// Turn the new cards face up
				if (tickBlink(now, true)) {
					// Check hand for payout
					int newHandRank = evaluateHand(hand);
					// Example: FULLHOUSE evaluates to 4, PAYOUTS[4] = 25, so a bet of 10 wins 250.
					int payout = PAYOUTS[newHandRank];
					if (payout > 0) {
						message = HAND_NAMES[newHandRank - 1];
						winAmount = payout * bet;
						handRank = newHandRank;

						state = 5;
						break;
					}
					// No win: the bet was already taken at deal, so only the next bet is limited
					// to the remaining credits.
					clampBet();
				}
				break;

		}

	}

	public final void resetGame() {
		App.savedBet = 5;
		App.savedCredits = 50;

		App.save();

		screenMode = SCREEN_GAME_OVER;
	}

	public final void quitGame() {
		MainCanvas.setFrameDelay(originalFrameDelay);

		// Save game
		saveCredits();

		pendingAction = 3;
	}

	public final void openHelp(boolean actionKey) {
		if (screenMode == SCREEN_LEVEL_TRANSITIONING) return;

		// originalScreenMode is only recorded when not already in help, so that leaving help
		// returns to the screen before it.
		if (screenMode != SCREEN_SHOW_HELP) {
			originalScreenMode = screenMode;
			originalFrameDelay = MainCanvas.getFrameDelay();
		}
		screenMode = SCREEN_SHOW_HELP;
	}

	/**
	 * Flips one card per call once stateDeadline has passed, towards face up when faceUp is true
	 * and face down otherwise. Only cards that really change wait 200 ms before the next one.
	 * Cards already in the target state are passed over on consecutive frames. blinkIndex must be
	 * reset to 0 before entering a state that calls this. Once it returns true, the caller has to
	 * leave that state, since a further call would index faceDown[5].
	 */
	public final boolean tickBlink(long now, boolean faceUp) {
		// Skip to next card
		if (now > stateDeadline) {
			// A card that turns holds the next one back 200 ms
			if (faceDown[blinkIndex] == faceUp) stateDeadline = now + 200;
			faceDown[blinkIndex] = !faceUp;
			blinkIndex++;
		}
		return (blinkIndex == 5);
	}

	public final void clampBet() {
		if (bet > credits) bet = credits;
		if (credits == 0) state = 15;
		else state = 0;
	}

	public final void restoreScreen() {
		MainCanvas.setFrameDelay(originalFrameDelay);
		screenMode = originalScreenMode;

		clearInput();

		markDirty();
	}

	public final void advanceLevel() {
		App.level++;
		levelNumber++;
		App.save();

		credits -= stake;
		if (bet > credits) bet = credits;

		screenMode = SCREEN_LEVEL_PASSED;
		// Cleared so that the next initScreen loads the background of the new level. Levels cycle
		// through LEVEL_COUNT backgrounds.
		baseLayer = null;
	}

	public VideoPoker() {
		baseLayer = activeLayer = null;
		cardSprites = heldMarker = digitSprites = boxLabels = dealButton = halfButton = dealText = suitIcons = null;
		lastClickTime = 0;
		// The arrays must exist before initScreen, which writes faceDown.
		hand = new byte[5];
		faceDown = new boolean[5];
		lastCardFrame = new int[5];
		lastDrawnCard = new int[5];
		lastHoldDrawn = new boolean[5];
		lastCounterMode = new int[3];
		lastCounterValue = new int[3];
		lastCounterShown = new boolean[3];

		message = null;

		showAd();
		initScreen(true);

		clearInput();
	}

	public final void renderGame(Graphics g) {
		if (screenMode == SCREEN_SHOW_HELP) renderPaytable(g);

		else {
			if (update) activeLayer.draw(g, 0, 0, 0);

			long drawTime = System.currentTimeMillis();

			boolean lit = false;

			if (barWidth == 0) barWidth = cardSprites.getWidth() * 5 + 8;

			// Initial widget positioning:
			int startX = SCREEN_WIDTH - barWidth >> 1;
			int currentX = startX;
			int row = SCREEN_HEIGHT - (cardSprites.getHeight() + heldMarker.getHeight() + dealButton.getHeight() + 54 + 12 + 2) >> 1;
			row += 4;

			int padding = 2;

			if (lastDrawTime == 0) lastDrawTime = drawTime;

			// Reset animation timer after switching state
			if (intervalTimer >= 600 || lastShownState != state) {
				// Each blink cycle is 600 ms, highlighted for the first 300. Restarting on a state
				// change makes every new state begin highlighted.
				intervalTimer = 0;
				lastShownState = state;
			}

			intervalTimer += drawTime - lastDrawTime;
			lastDrawTime = drawTime;
			lit = intervalTimer < 300;

			if (screenMode != SCREEN_SHOW_GAME) lit = false;

			// Show last win
			if (message != null) {
				App.textStyle = 4;
				App.letterSpacing = -1;

				App.drawString(g, message, 10000, row - Config.lineHeight - 1);
				App.textStyle = 6;
				App.letterSpacing = 0;
			}

			// Draw price of the next level, blinking while it can be bought
			boolean highlighted = (state == 0 && stake <= credits) ? lit : true;

			// The next-level price blinks only in state 0 when credits cover it. Otherwise it
			// stays shown.
			int betWidth = stake;
			boolean betFlash = highlighted;
			int id = 0;
			drawCreditBox(g, currentX, row, id, betWidth, betFlash, id);

			// Move to CARDS
			row += 21;

			// Show 5 cards
			for (int i = 0; i < 5; i++) {
				int suit = hand[i] / 13;
				// Face-down cards show the card back
				if (faceDown[i]) suit = 4;

				highlighted = false;

				if (state == 2) highlighted = lit;
				if (state == 10) highlighted = (i > 0) ? lit : false;

				// Only cards whose face or id changed are redrawn, unless update forces a full
				// redraw. suit 4 selects the card-back frame.
				if (update || lastCardFrame[i] != suit || lastDrawnCard[i] != hand[i]) {
					// Remember cards last drawn
					lastCardFrame[i] = suit;
					lastDrawnCard[i] = hand[i];

					// Draw background for card
					suitIcons.draw(g, suit, currentX, row);

					if (suit < 4) cardSprites.draw(g, hand[i], currentX, row);
				}

				if (update || lastHoldDrawn[i] != highlighted) {
					// Draw/undraw held icon
					lastHoldDrawn[i] = highlighted;
					heldMarker.draw(g, highlighted ? 0 : 1, currentX, row + cardSprites.getHeight() + padding);
				}

				currentX += cardSprites.getWidth() + padding;
			}

			row += padding + (cardSprites.getHeight() + heldMarker.getHeight());
			row += padding + 1;

			// Predrawn deal button

			if (removeOldImage) {
				// Copies the 2-pixel column of background under the right edge of the left
				// half button into backBufferImage. removeOldImage is set again on every
				// initScreen, so the copy follows a new background.
				removeOldImage = false;
				drawImageAt(backBufferGraphics, halfButton.getFrameHeight(0), 0 - startX - halfButton.getWidth() + 1, 0 - row, activeLayer.getImage(0),
						SCREEN_HEIGHT);
			}
			boolean topHighlight = (state == 0 || state == 2) && lit && screenMode == SCREEN_SHOW_GAME;
			boolean bottomLeftHighlight = state == 5 && lit, bottomRightHighlight = bottomLeftHighlight;
			boolean isSkewed = false;
			// Collect and double up buttons while a win is pending
			if (state == 5 || state == 6 || state == 7 || state == 8 || state == 9
					|| state == 10 || state == 13 || state == 12) {
				// The strip is drawn back at startX + width - 1 to clear the 1-pixel seam between
				// the two half buttons, where the full-width deal button had been painted.
				isSkewed = true;
				// 1. Redraw original deal background
				drawImageAt(g, SCREEN_HEIGHT, startX + halfButton.getWidth() - 1, row, backBufferImage, //
						halfButton.getFrameHeight(0));
				// 2. Draw both buttons
				halfButton.draw(g, bottomLeftHighlight ? 1 : 0, startX, row);
				dealText.draw(g, bottomLeftHighlight ? 5 : 4, startX + (halfButton.getWidth() - dealText.getWidth() >> 1), row);

				int drawX = startX + halfButton.getWidth() + 2 - 1;

				halfButton.draw(g, bottomRightHighlight ? 1 : 0, drawX, row);
				dealText.draw(g, bottomRightHighlight ? 3 : 2, drawX + (halfButton.getWidth() - dealText.getWidth() >> 1), row);

			} else {

				// Draw the deal button
				dealButton.draw(g, topHighlight ? 1 : 0, startX, row);
				dealText.draw(g, topHighlight ? 1 : 0,
						startX + (dealButton.getWidth() - dealText.getWidth() >> 1), row);

			}
			row += dealButton.getHeight() + 3;

			// Draw bet, or the win while one is pending
			betWidth = state == 13 ? animatedWin : isSkewed ? winAmount : bet;
			id = isSkewed ? 3 : 1;
			betFlash = screenMode != SCREEN_SHOW_GAME || state != 0 || lit;
			drawCreditBox(g, startX, row, id, betWidth, betFlash, 1);

			row += 21;

			// Draw 'CREDITS'
			betWidth = state == 13 ? animatedCredits : credits;
			id = 2; // Credits
			drawCreditBox(g, startX, row, id, betWidth, true, 2);

			update = false;

			// In game, adjust clickable elements
			if (screenMode == SCREEN_SHOW_GAME) {
				int x = App.pointer.x;
				int y = App.pointer.y;

				int[] buttons;

				// States 5..9 and 11 use the split collect/double layout. State 10 keeps BUTTONS
				// so that cards 1..4 can be picked.
				switch (state) {
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 11:
						buttons = BUTTONS_ALT;
						break;
					default:
						buttons = BUTTONS;
						break;
				}

				for (int c = 0; c < buttons.length; c += 5) {
					int bLeft = buttons[c];
					int bTop = buttons[c + 1];
					int bWidth = buttons[c + 2];
					int bHeight = buttons[c + 3];

					// Strict comparisons, so a tap on the edge pixel of an area misses it.
					if (x > bLeft && y > bTop && x < bLeft + bWidth && y < bTop + bHeight) {
						// Check if cursor is being pressed
						if (App.pointer.pressed) {
							g.setColor(0xffffff);
							drawRectangle(g, bLeft - 2, bTop - 2, bWidth + 3, bHeight + 3);
							drawRectangle(g, bLeft - 1, bTop - 1, bWidth + 1, bHeight + 1);
							markDirty();
						}

						// Check for submission
						if (App.pointer.clicked) {
							// Handle click event
							switch (buttons[c + 4]) {
								case 0:
									// Card 0 is tappable only while choosing discards. In double
									// up it is the face-up card being compared against.
									if (state == 2) flipCard(buttons[c + 4]);
									break;

								case 1:
								case 2:
								case 3:
								case 4:
									if (state == 2 || state == 10) flipCard(buttons[c + 4]);
									break;

								case 5: // BUY NEXT LEVEL
									if (state == 0) {
										if (stake > credits) message = "NOT ENOUGH";
										else {
											state = 14;
										}
									}
									break;

								case 6: // DEAL / DRAW
									if (state == 0) {
										// The bet is taken at deal. bet never exceeds credits
										// because clampBet, saveCredits and advanceLevel keep it
										// in range.
										credits -= bet;

										// Blink as to indicate deal start
										blinkIndex = 0;
										stateDeadline = System.currentTimeMillis() + 200;
										message = null;
										markDirty();

										state = 1;
									}
									if (state == 2) state = 3;
									break;

								case 7: // INCREASE BET
									if (state == 0) {
										// Steps of 5 up to 50, wrapping back to 5 once bet reaches
										// the credits or 50.
										if (bet < credits && bet < 50) bet += 5;
										else bet = 5;
									}
									break;

								case 8: // COLLECT
									if (state == 5) {
										state = 6;
									}
									break;

								case 9: // DOUBLE UP
									if (state == 5) {
										blinkIndex = 0;
										stateDeadline = System.currentTimeMillis() + 200;
										state = 7;

									}
									break;
							}
						}

						// Resetting this makes the next tap's interval large, so taps on buttons
						// never count toward the double tap that opens help.
						lastClickTime = 0;
					}
				}
			}
		}

		// Process submission of current coordinate
		App.pointer.clicked = false;
	}

	public final void renderPaytable(Graphics g) {
		activeLayer.draw(g, 0, 0, 0);

		g.setColor(0x606060);
		fillRectangle(g, 0, payTableY - 15, SCREEN_WIDTH, PAYTABLE_HEIGHT + 30 - 2);
		g.setColor(0);
		fillRectangle(g, 0, payTableY - 15, SCREEN_WIDTH, 1);
		fillRectangle(g, 0, payTableY + PAYTABLE_HEIGHT + 15 - 2, SCREEN_WIDTH, 1);

		for (int i = 0; i < HAND_NAMES.length; i++)
			App.drawString(g, HAND_NAMES[i], payTableX, payTableY + i * Config.lineHeight);

		for (int i = 0; i < HAND_NAMES.length; i++)
			App.drawString(g, "" + PAYOUTS[i + 1], payTableX + 140 - payoutWidths[i] - 1, payTableY + i * Config.lineHeight);
	}

	// Draw digits using delta changes
	public final void drawCreditBox(Graphics g, int startX, int startY, int counterMode, int counterValue, boolean showStars,
			int counterGroup) {
		// Draw HUD box
		if (update) {
			g.setColor(0);
			fillRectangle(g, startX, startY, barWidth, 17);
			g.setColor(0x404040);
			fillRectangle(g, startX + barWidth, startY + 1, 1, 17);
			fillRectangle(g, startX + 1, startY + 18 - 1, barWidth - 1, 1);
		} else {
			// If mode, value and whether we show stars or not changes, only then redraw
			if (lastCounterMode[counterGroup] == counterMode
					&& lastCounterValue[counterGroup] == counterValue
					&& lastCounterShown[counterGroup] == showStars) return;
		}

		// The cache is per counterGroup (0..2), so the three boxes redraw independently, and only
		// when mode, value or visibility changes or a full redraw is pending.
		lastCounterMode[counterGroup] = counterMode;
		lastCounterValue[counterGroup] = counterValue;
		lastCounterShown[counterGroup] = showStars;

		int padding = 2;
		startX += padding;
		startY += padding;

		if (!showStars) {
			// Hidden value: draw blanks in place of the label
			for (int c = 0; c < 5; c++) {
				digitSprites.draw(g, 10, startX, startY);
				startX += digitSprites.getWidth() + 2;
			}
		} else {
			boxLabels.draw(g, counterMode, startX, startY);
			startX += boxLabels.getWidth();
		}

		// Draw each digit if showing, if not, draw a blank
		int currentValue = counterValue;
		boolean previousWasEmpty = true;
		int digitValue;

		// Nine digit positions, so counterValue must be in 0..999999999. A larger value would make
		// the top digit 10 or more and pick a wrong frame. Example: 1205 shows five blanks, then
		// 1, 2, 0, 5.
		for (int i = 100000000; i > 0; i /= 10) {
			digitValue = currentValue / i;

			// Leading zeros stay blank
			if (digitValue > 0 || i == 1) previousWasEmpty = false;

			// Frame 10 is the blank. Once a nonzero digit has been drawn, later zeros are drawn as
			// 0. The i == 1 case makes a value of 0 show a single 0.
			digitSprites.draw(g, (showStars && (digitValue != 0 || !previousWasEmpty)) ? digitValue : 10, startX, startY);

			startX += digitSprites.getWidth() + 2;
			currentValue -= digitValue * i;
		}
	}

	public final void drawMessage(Graphics g, String line1, String line2, boolean belowLink) {
		// Move up slightly if two lines
		int yShift = (Config.lineHeight + Config.lineSpacing) / ((line2 == null) ? 2 : 1);

		// Draw information
		int drawY = SCREEN_HEIGHT - Config.lineHeight >> 1;

		// With one line, yShift is half of lineHeight + lineSpacing. With two lines it is the full
		// amount, moving the first line up.
		App.drawString(g, line1, 10000, drawY - yShift);

		if (line2 != null) App.drawString(g, line2, 10000, drawY);

		// Allow flashing alert
		if (blinkOn) App.drawString(g, label_press_start, 10000, belowLink ? SCREEN_HEIGHT - Config.lineHeight - 1 : drawY + yShift);
	}

	public final void showAd() {
		App.sendEvent("Show-Ad", 0);
	}

	public final int getPendingAction() {
		return pendingAction;
	}

}
