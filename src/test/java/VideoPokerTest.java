/*
 * Plays the game end to end inside a headless MicroEmulator phone: start launches App on a 176 by
 * 208 screen with file-backed record stores, then each test sends taps and keys through
 * MainCanvas's event methods while the canvas thread draws frames, and polls the game's public
 * fields with waitFor. Direct edits to game fields go through set, which holds the canvas lock
 * that the frame loop and the event methods also take, so a change never lands in the middle of a
 * frame. The After hook ends the midlet, which clears App.canvas so that the next startApp builds
 * a new canvas.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Plays the game as a player does: the phone (MicroEmulator, headless) starts App, and taps and
 * keys go in through MainCanvas while its own thread runs the frames.
 */
public class VideoPokerTest
{

	// Screen modes and states of VideoPoker
	static final int TITLE = 0, TABLE = 2, PAYTABLE = 3, LEVEL_PASSED = 4, LEVEL_TRANSITIONING = 5, GAME_OVER = 8;
	/**
	 * LEFT and RIGHT are MainCanvas's soft key codes, not arrow keys.
	 */
	static final int FIRE = -5, LEFT = -6, RIGHT = -7;
	// Centres of the touch areas
	static final int PRICE_Y = 42, CARD_Y = 80, DEAL_Y = 126, BET_Y = 151;

	VideoPoker game;

	// Starts the game in the phone; fresh drops the saved game first
	VideoPoker start(boolean fresh) throws Exception {
		// Removing the emulator's folder drops the saved record, so App.load falls back to level
		// 1, bet 5 and 50 credits.
		if (fresh) delete(new File(System.getProperty("user.home"), ".microemulator"));
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--resizableDevice", "176", "208", "App" });
		// Headless.main can return before the canvas thread has made the game, which happens only
		// once the canvas is shown.
		waitFor(() -> App.canvas != null && App.canvas.game != null);
		return game = App.canvas.game;
	}

	static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null) for (File c : files)
			delete(c);
		f.delete();
	}

	@After
	public void end() {
		if (App.canvas != null) {
			App.midlet.destroyApp(true);
			App.midlet.notifyDestroyed();
		}
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls at most 2000 times, 5 ms apart (about ten seconds), then checks once more so that
		// a change arriving on the last sleep still passes.
		for (int i = 0; i < 2000 && !done.call(); i++)
			Thread.sleep(5);
		assertTrue("timed out", done.call());
	}

	void touch(int x, int y) {
		// pointerReleased sets App.pointer.clicked and sends the game a FIRE select event. Tests
		// that check the result at once, or that tap screens which may not read the pointer, use
		// touch instead of tap.
		App.canvas.pointerPressed(x, y);
		App.canvas.pointerReleased(x, y);
	}

	// A tap, handled by the next frame of the table
	void tap(int x, int y) throws Exception {
		touch(x, y);
		waitFor(() -> !App.pointer.clicked);
	}

	void key(int code) {
		App.canvas.keyPressed(code);
		App.canvas.keyReleased(code);
	}

	void tapCard(int i) throws Exception {
		// Card i is centred at 36 + 26 * i, so card 0 is at x 36 and card 4 at x 140.
		tap(36 + 26 * i, CARD_Y);
	}

	VideoPoker play() throws Exception {
		start(true);
		tap(88, 20);
		waitFor(() -> game.screenMode == TABLE);
		return game;
	}

	void set(Runnable change) {
		synchronized (App.canvas) {
			change.run();
		}
	}

	void deal() throws Exception {
		tap(88, DEAL_Y);
		waitFor(() -> game.state == 2);
	}

	void draw() throws Exception {
		tap(88, DEAL_Y);
		// Drawing passes through states 3 and 17, so the wait holds until neither is set.
		waitFor(() -> game.state != 3 && game.state != 17);
	}

	// Deals, puts the cards given face up in the hand and draws none
	void drawHand(int... cards) throws Exception {
		// The deal takes the bet first; the cards are then replaced while none is face down, so
		// the draw keeps all five.
		deal();
		set(() -> {
			for (int i = 0; i < 5; i++)
				game.hand[i] = (byte) cards[i];
		});
		draw();
	}

	@Test
	public void startReadsTheSavedGameSendsTheAdAndBlinksTheTitle() throws Exception {
		AdService.events.removeAllElements();
		start(true);
		assertTrue(AdService.events.contains("Show-Ad"));
		assertEquals(TITLE, game.screenMode);
		assertEquals(5, game.bet);
		assertEquals(50, game.credits);
		boolean blink = game.blinkOn;
		waitFor(() -> game.blinkOn != blink);
	}

	@Test
	public void fireLeavesTheTitle() throws Exception {
		start(true);
		key(FIRE);
		waitFor(() -> game.screenMode == TABLE);
	}

	@Test
	public void betRisesByFiveUpToFiftyAndTheCreditsThenWraps() throws Exception {
		play();
		for (int bet = 10; bet <= 50; bet += 5) {
			tap(88, BET_Y);
			assertEquals(bet, game.bet);
		}
		tap(88, BET_Y);
		assertEquals(5, game.bet);

		set(() -> game.credits = 15);
		tap(88, BET_Y);
		tap(88, BET_Y);
		assertEquals(15, game.bet);
		tap(88, BET_Y);
		assertEquals(5, game.bet);
	}

	@Test
	public void dealTakesTheBetAndDealsFiveDistinctCardsFaceUp() throws Exception {
		play();
		deal();
		assertEquals(45, game.credits);
		assertDistinct();
		for (int i = 0; i < 5; i++)
			assertFalse(game.faceDown[i]);
	}

	void assertDistinct() {
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < i; j++)
				assertNotEquals(game.hand[i], game.hand[j]);
	}

	@Test
	public void drawReplacesTheCardsTurnedDown() throws Exception {
		play();
		deal();
		tapCard(1);
		assertTrue(game.faceDown[1]);
		tapCard(1);
		assertFalse(game.faceDown[1]);
		tapCard(0);
		tapCard(3);
		// A copy is needed because the draw changes hand in place.
		byte[] before = game.hand.clone();
		draw();
		assertEquals(before[1], game.hand[1]);
		assertEquals(before[2], game.hand[2]);
		assertEquals(before[4], game.hand[4]);
		assertNotEquals(before[0], game.hand[0]);
		assertNotEquals(before[3], game.hand[3]);
		assertDistinct();

		// No draw brings back a card kept or turned down: cards 0..3 down, 4 kept
		set(() -> {
			// Runs 200 draws directly inside the lock, with cards 0 to 4 as the hand so that every
			// new card must have an id above 4.
			for (int n = 0; n < 200; n++) {
				for (int i = 0; i < 5; i++) {
					game.hand[i] = (byte) i;
					game.faceDown[i] = i < 4;
				}
				game.dealCards(false);
				assertEquals(4, game.hand[4]);
				for (int i = 0; i < 4; i++)
					assertTrue(game.hand[i] > 4);
				assertDistinct();
			}
		});
	}

	@Test
	public void aWinShowsItsNameAndWaitsANoWinReturnsToTheBet() throws Exception {
		play();
		// Full house, threes over twos
		drawHand(1, 14, 27, 0, 13);
		assertEquals(5, game.state);
		assertEquals("FULLHOUSE", game.message);
		// 125 is 25 times the bet of 5.
		assertEquals(125, game.winAmount);

		// The right half of the deal row collects; a losing hand goes straight back to state 0.
		tap(120, DEAL_Y);
		waitFor(() -> game.state == 0);
		drawHand(0, 15, 30, 45, 9);
		assertEquals(0, game.state);
		assertNull(game.message);
	}

	@Test
	public void collectCountsTheWinIntoTheCredits() throws Exception {
		play();
		// Two pair pays 3 times the bet of 5
		drawHand(0, 13, 1, 14, 30);
		assertEquals(15, game.winAmount);
		tap(120, DEAL_Y);
		waitFor(() -> game.state == 13);
		waitFor(() -> game.state == 0);
		// 50 credits minus the bet of 5 plus the win of 15 gives 60.
		assertEquals(60, game.credits);
	}

	// Double up: picks card i against a first card of rank first and a picked one of rank picked
	void doubleUp(int first, int picked, int i) throws Exception {
		// The left half of the deal row starts double up, which shows card 0 face up.
		tap(56, DEAL_Y);
		waitFor(() -> game.state == 10);
		assertFalse(game.faceDown[0]);
		set(() -> {
			game.hand[0] = (byte) first;
			// Id 13 + picked is the same rank in the second suit.
			game.hand[i] = (byte) (13 + picked);
		});
		tapCard(i);
		assertFalse(game.faceDown[i]);
	}

	@Test
	public void doubleUpDoublesOnEqualOrHigherAndLosesOnLower() throws Exception {
		play();
		drawHand(0, 13, 1, 14, 30);
		// 9 beats 5 and doubles 15 to 30, the tie of 7 and 7 doubles to 60, and 3 under 11 loses
		// everything, leaving the 45 credits left after the bet.
		doubleUp(5, 9, 2);
		assertEquals(5, game.state);
		assertEquals(30, game.winAmount);
		doubleUp(7, 7, 4);
		assertEquals(5, game.state);
		assertEquals(60, game.winAmount);
		doubleUp(11, 3, 1);
		assertEquals(0, game.state);
		assertEquals(45, game.credits);
	}

	@Test
	public void buyingTheNextLevelPaysSavesAndShowsTheLevelScreens() throws Exception {
		play();
		ImageStrip background = game.activeLayer;
		// With 45 credits the level price cannot be paid. With 150 it takes 100 and leaves 50.
		tap(88, PRICE_Y);
		assertEquals("NOT ENOUGH", game.message);
		assertEquals(1, App.level);

		set(() -> game.credits = 150);
		tap(88, PRICE_Y);
		waitFor(() -> game.screenMode == LEVEL_PASSED);
		assertEquals(2, App.level);
		assertEquals(50, game.credits);
		touch(5, 5);
		assertEquals(LEVEL_TRANSITIONING, game.screenMode);
		touch(5, 5);
		waitFor(() -> game.screenMode == TABLE);
		assertEquals(200, game.stake);
		assertNotSame(background, game.activeLayer);
	}

	@Test
	public void doubleTapOrASoftKeyOpensThePaytableAndLeftGoesBack() throws Exception {
		play();
		deal();
		// Two taps in a row open the paytable, and the hand in state 2 survives the trip.
		tap(5, 5);
		tap(5, 5);
		assertEquals(PAYTABLE, game.screenMode);
		key(LEFT);
		assertEquals(TABLE, game.screenMode);
		assertEquals(2, game.state);
		key(RIGHT);
		assertEquals(PAYTABLE, game.screenMode);
		key(LEFT);
		// On the table the left soft key opens the paytable again.
		key(LEFT);
		assertEquals(PAYTABLE, game.screenMode);
	}

	@Test
	public void rightSoftKeyOnThePaytableSavesAndEndsTheGame() throws Exception {
		play();
		tap(88, BET_Y);
		// The first press opens the paytable and the second saves and ends the game.
		key(RIGHT);
		key(RIGHT);
		waitFor(() -> App.canvas == null);
		assertEquals(10, App.savedBet);
		assertEquals(50, App.savedCredits);
	}

	@Test
	public void gameOverResetsTheSavedGameAndStartsAgainFromTheTitle() throws Exception {
		play();
		set(() -> game.credits = 5);
		// Losing the last 5 credits ends the game and resets the saved bet and credits to their
		// defaults.
		drawHand(0, 15, 30, 45, 9);
		waitFor(() -> game.screenMode == GAME_OVER);
		assertEquals(5, App.savedBet);
		assertEquals(50, App.savedCredits);
		tap(5, 5);
		waitFor(() -> game.screenMode == TITLE);
		assertEquals(50, game.credits);
	}

	@Test
	public void theSavedGameLastsToTheNextStart() throws Exception {
		play();
		set(() -> game.credits = 310);
		tap(88, PRICE_Y);
		waitFor(() -> game.screenMode == LEVEL_PASSED);
		touch(5, 5);
		touch(5, 5);
		waitFor(() -> game.screenMode == TABLE);
		tap(88, BET_Y);
		key(RIGHT);
		key(RIGHT);
		waitFor(() -> App.canvas == null);

		start(false);
		assertEquals(2, game.levelNumber);
		assertEquals(200, game.stake);
		assertEquals(10, game.bet);
		assertEquals(210, game.credits);
	}

	/**
	 * The index of each hand is the score evaluateHand must return, so a smaller index is a
	 * stronger hand. Index 1 is ten to ace in one suit, and index 9 pairs the jacks 9 and 22.
	 */
	static final String[] HANDS = {
		// no win, with a pair of tens
		"0 8 21 15 31",
		"8 9 10 11 12", "7 8 9 10 11", "0 13 26 39 5", "0 13 26 1 14", "0 2 4 6 9", "0 14 28 42 4", "0 13 26 5 20", "0 13 1 14 30",
		"9 22 0 15 31",
	};

	@Test
	public void handsScoreOnThePaytable() throws Exception {
		start(true);
		for (int rank = 0; rank < HANDS.length; rank++)
			assertEquals(HANDS[rank], rank, game.evaluateHand(cards(HANDS[rank])));
		// Ace-low straight, then ace-low straight flush
		assertEquals(6, game.evaluateHand(cards("12 13 27 41 3")));
		// All five ids lie in suit 0.
		assertEquals(2, game.evaluateHand(cards("12 0 1 2 3")));
	}

	static byte[] cards(String ids) {
		String[] s = ids.split(" ");
		byte[] hand = new byte[5];
		for (int i = 0; i < 5; i++)
			hand[i] = Byte.parseByte(s[i]);
		return hand;
	}

}
