/*
 * Tests run in name order on one shared MIDlet and pass state down the chain. t02 leaves the start
 * level at 3, which t06 plays at. t06 leaves a game with 100 points that t07 pauses and t08 ends.
 * t11 ends the MIDlet, so it must sort last. The helpers feed keys through the canvas's own
 * handlers and poll the MIDlet's fields until it reacts, and drop plants an item over the crab in
 * place of the random ones.
 */
package oceans4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

//Drives the real MIDlet in MicroEmulator's headless mode, started once: each test begins at the main menu
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Oceans4Test
{
	/**
	 * Raw key codes as the canvas receives them; the soft keys and CLEAR match the canvas's
	 * leftSoftKey, rightSoftKey and deleteKey, the others reach the game through getGameAction.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;
	static Oceans4 midlet;
	static OceanCanvas view;

	@BeforeClass
	public static void start()
	{
		// The system class loader lets the cast to Oceans4 below see the same class, and a memory
		// record store means no saved options or scores exist at start, which t03 relies on.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "target/Oceans4.jad", "oceans4.Oceans4"});
		midlet = (Oceans4) MIDletBridge.getCurrentMIDlet();
		view = midlet.view;
		waitFor(() -> view.images[19] != null);		//The wheel's arrow
		// FIRE on the language wheel picks the number under the arrow; t01 checks that this was 1.
		press(FIRE, () -> midlet.languageIndex > 0);
		waitFor(() -> view.paintMode == view.menuMode && midlet.screenState == 0);
	}

	static void waitFor(BooleanSupplier condition)
	{
		// Polls every 20 ms and fails the test after 15 seconds, so a wrong condition shows as a
		// timeout, not a hang.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(20); } catch (InterruptedException e) {}
		}
	}

	//Hold a key until the MIDlet has acted on it
	static void press(int key, BooleanSupplier done)
	{
		// keyReleased only queues the code and the canvas lets it go a frame later, so the key
		// must stay down until the MIDlet's loop has acted on it, or a fast press could be missed.
		view.keyPressed(key);
		waitFor(done);
		view.keyReleased(key);
	}

	static void select(int mode, int line)
	{
		// Each step waits only for the selection to move, so this walks down, wrapping at the end,
		// until it reaches the line.
		while (midlet.menuSelection[mode] != line)
		{
			int from = midlet.menuSelection[mode];
			press(DOWN, () -> midlet.menuSelection[mode] != from);
		}
	}

	static void choose(int mode, int line, BooleanSupplier done)
	{
		select(mode, line);
		press(FIRE, done);
	}

	//An item of a kind just above the crab
	static void drop(int kind)
	{
		// moveItems only moves slots with a kind of 0 or more, so the position is set before the
		// kind. Each frame the item falls gameLevel+1 pixels until it overlaps the crab and
		// catchItem runs.
		view.itemX[0] = view.playerX - 8;
		view.itemY[0] = view.playerY - 30;
		view.itemKind[0] = kind;
	}

	@Test
	public void t01StartPicksTheNumberUnderTheArrowAndMenuWraps()
	{
		assertEquals(1, midlet.languageIndex);
		assertEquals("Play", view.texts[2]);
		press(UP, () -> midlet.menuSelection[0] == 5);
		press(DOWN, () -> midlet.menuSelection[0] == 0);
	}

	@Test
	public void t02OptionsAreSavedAndReadBack()
	{
		choose(0, 1, () -> midlet.screenState == 1);
		choose(1, 0, () -> midlet.screenState == 2);
		press(FIRE, () -> midlet.musicOption == 0);
		select(2, 2);
		press(RIGHT, () -> !view.keys[Canvas.RIGHT]);
		// Still 5, which shows RIGHT on the volume line changes nothing while musicOption is 0.
		assertEquals(5, midlet.volumeLevel);		//Ignored with sound off
		press(UP, () -> midlet.menuSelection[2] == 1);
		press(FIRE, () -> midlet.musicOption == 2);
		select(2, 2);
		// Six steps up from 5 stop at 10, so the level is capped.
		for (int i = 0; i < 6; i++) press(RIGHT, () -> !view.keys[Canvas.RIGHT]);
		assertEquals(10, midlet.volumeLevel);
		press(LEFT, () -> midlet.volumeLevel == 9);
		// The canvas volume is the option level times 10.
		assertEquals(90, view.volume);
		choose(2, 3, () -> midlet.screenState == 1);
		select(1, 1);
		// Four steps up from the start level stop at 4, and LEFT then sets 3, the level t06 starts
		// at.
		for (int i = 0; i < 4; i++) press(RIGHT, () -> !view.keys[Canvas.RIGHT]);
		assertEquals(4, midlet.level);
		press(LEFT, () -> midlet.level == 3);
		choose(1, 2, () -> midlet.screenState == 0);
		//What a restart reads back
		midlet.musicOption = 0;
		midlet.volumeLevel = 0;
		midlet.level = 1;
		// Overwriting the fields and reloading shows the values were written to the record store,
		// not only held in memory.
		midlet.loadOptions();
		assertEquals(2, midlet.musicOption);
		assertEquals(9, midlet.volumeLevel);
		assertEquals(3, midlet.level);
	}

	@Test
	public void t03HighScoresStartEmpty()
	{
		choose(0, 2, () -> view.paintMode == view.scoresMode);
		for (int i = 0; i < 10; i++)
		{
			assertEquals(0, midlet.scores[i]);
			assertEquals("      ", midlet.scoreNames[i]);
		}
		press(RIGHT_SOFT, () -> view.paintMode == view.menuMode);
	}

	@Test
	public void t04PauseAppStopsTheMusicUntilStartApp() throws Exception
	{
		TestPlayer music = new TestPlayer();
		Player original = view.players[2];
		view.players[2] = music;
		waitFor(() -> music.state == Player.STARTED);
		midlet.pauseApp();
		// The pause must keep the music stopped, since playSound does nothing while soundPaused is
		// set.
		Thread.sleep(500);
		assertEquals(Player.PREFETCHED, music.state);
		midlet.startApp();
		waitFor(() -> music.state == Player.STARTED && Display.getDisplay(midlet).getCurrent() == view);
		view.players[2] = original;
	}

	@Test
	public void t05CreditsCarryTheVersionAndHeldKeysScroll()
	{
		choose(0, 4, () -> view.paintMode == view.textMode && midlet.scrolling);
		assertEquals("Version 1.0.0", midlet.textLines[5]);
		// Held without press so that the speed can be watched rising while the key is down and
		// falling after release.
		view.keyPressed(DOWN);
		waitFor(() -> midlet.scrollVelocity == midlet.scrollMax);
		view.keyReleased(DOWN);
		waitFor(() -> midlet.scrollVelocity == midlet.scrollBase);
		press(FIRE, () -> view.paintMode == view.menuMode);
		// Leaves the cursor on Play for t06.
		select(0, 0);
	}

	@Test
	public void t06GameCatchesSharksAndLevels()
	{
		press(FIRE, () -> view.playing);
		assertEquals(4, midlet.progressValue);		//The intro ran
		assertEquals(view.playMode, view.paintMode);
		assertTrue(view.bubbleSpacing > 0);
		view.nextItem = 1000000;		//Only the items dropped here
		for (int i = 0; i < view.itemCount; i++) view.itemKind[i] = -1;
		int level = view.gameLevel;
		// The level set in t02.
		assertEquals(3, level);
		drop(1);
		waitFor(() -> view.caught == 1);
		assertEquals(10 * level, view.score);
		// The first catch sets caught to 1, and catchItem stores the group at caught % 4, index 1.
		assertNotNull(view.bubbleGroups[1]);
		drop(0);
		waitFor(() -> view.lives == 2);
		assertEquals(10 * level, view.score);
		// One more catch reaches levelCatches, 10, so nextLevel waits for *.
		view.caught = 9;
		drop(2);
		waitFor(() -> view.waitingForKey);
		press(Canvas.KEY_STAR, () -> view.gameLevel == 4 && !view.waitingForKey);
		assertEquals(0, view.caught);
		// resetGame(false) clears the catches but keeps lives and score.
		assertEquals(2, view.lives);
		view.caught = 9;
		drop(3);
		waitFor(() -> view.waitingForKey);
		press(Canvas.KEY_STAR, () -> !view.waitingForKey);
		assertEquals(4, view.gameLevel);
		// 30 for the ball and 30 for the red fish at level 3, then 40 for the seaweed at level 4,
		// 100 in all; the level stays 4 after the second *.
		assertEquals(20 * level + 40, view.score);
	}

	@Test
	public void t07PauseMenuLines()
	{
		press(LEFT_SOFT, () -> midlet.screenState == 3 && view.paintMode == view.menuMode);
		press(FIRE, () -> view.paintMode == view.playMode);
		press(LEFT_SOFT, () -> view.paintMode == view.menuMode);
		choose(3, 1, () -> midlet.screenState == 1);
		select(1, 1);
		press(RIGHT, () -> !view.keys[Canvas.RIGHT]);
		// The level option does not change while a game runs.
		assertEquals(3, midlet.level);		//Not in a game
		choose(1, 2, () -> midlet.screenState == 3);
		choose(3, 2, () -> view.paintMode == view.textMode && midlet.scrolling);
		assertEquals(midlet.gameHelpOffsets[0], midlet.scrollOffset);
		assertEquals("DURING THE GAME", midlet.textLines[midlet.scrollOffset]);
		press(FIRE, () -> view.paintMode == view.menuMode);
		choose(3, 3, () -> midlet.screenState == 4);
		assertEquals(2, midlet.menuSelection[4]);
		press(FIRE, () -> midlet.screenState == 3);
		choose(3, 0, () -> view.paintMode == view.playMode);
		assertTrue(view.playing);
	}

	@Test
	public void t08LastLifeAsksForTheNameThenTheTableKeepsIt() throws Exception
	{
		int score = view.score;
		midlet.scores[0] = score + 1;
		midlet.scores[1] = score;
		view.lives = 1;
		drop(0);
		waitFor(() -> view.paintMode == view.nameEntryMode);
		// endGame skips each table score the new one does not beat: 100 is not above 101 or 100,
		// so the rank is 2.
		assertEquals(2, view.scoreRank);		//Below an equal score
		press(Canvas.KEY_NUM2, () -> "A".equals(view.playerName));
		// The same key within a second moves to the next letter of its group, A to B.
		press(Canvas.KEY_NUM2, () -> "B".equals(view.playerName));
		int[] keys = {Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7};
		String[] names = {"BD", "BDG", "BDGJ", "BDGJM", "BDGJMP"};
		for (int i = 0; i < keys.length; i++)
		{
			String name = names[i];
			press(keys[i], () -> name.equals(view.playerName));
		}
		// At the name length of six letters a new key adds nothing; lastKey returns to -4500 once
		// the MIDlet has read the key.
		press(Canvas.KEY_NUM8, () -> view.lastKey == -4500);
		assertEquals("BDGJMP", view.playerName);
		press(CLEAR, () -> "BDGJM".equals(view.playerName));
		press(Canvas.KEY_POUND, () -> view.paintMode == view.scoresMode);
		// The stored name is padded to the name length, and the old zero moves down to rank 3.
		assertEquals("BDGJM ", midlet.scoreNames[2]);
		assertEquals(score, midlet.scores[2]);
		assertEquals(0, midlet.scores[3]);
		press(RIGHT_SOFT, () -> view.paintMode == view.menuMode && midlet.screenState == 0);
		//What a restart reads back
		midlet.clearScores();
		midlet.loadScores();
		assertEquals("BDGJM ", midlet.scoreNames[2]);
		assertEquals(score, midlet.scores[2]);
		assertEquals(score + 1, midlet.scores[0]);
		midlet.saveScores();		//The next game's save writes over the table
		RecordStore store = RecordStore.openRecordStore(midlet.storeName, false);
		// The whole table lives in one record.
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	@Test
	public void t09ZeroScoreIsGameOver()
	{
		select(0, 0);
		press(FIRE, () -> view.playing);
		press(LEFT_SOFT, () -> midlet.screenState == 3);
		choose(3, 3, () -> midlet.screenState == 4);
		press(DOWN, () -> midlet.menuSelection[4] == 3);
		// A score of 0 beats none of the zero scores in the table, so the rank reaches scoreCount
		// and the game-over screen shows in place of name entry.
		press(FIRE, () -> midlet.screenState == 5);
		assertEquals(view.menuMode, view.paintMode);
		press(FIRE, () -> midlet.screenState == 0);
	}

	@Test
	public void t10TextsOfEveryLanguage()
	{
		for (int i = 0; i < 5; i++)
		{
			String code = midlet.languageCodes[i];
			// Every language needs the same 33 menu lines, because the canvas reads texts by fixed
			// index.
			assertEquals(33, lines("menuTexts_" + code).length);
			String[] help = lines("help_" + code);
			int start = midlet.gameHelpOffsets[i];
			// Each help file needs a blank line, then an upper-case heading at that language's
			// offset, then at least one more line.
			assertEquals("", help[start - 1]);
			assertEquals(help[start].toUpperCase(), help[start]);
			assertTrue(help.length > start + 1);
			assertTrue(lines("credits_" + code)[5].endsWith(" "));
		}
	}

	static String[] lines(String name)
	{
		String[] lines = midlet.readLines(midlet.loadTextResource("/res/" + name + ".txt", -1, -1));
		// No line may keep a CR or LF, so readLines must split files with either line ending.
		for (String line : lines) assertTrue(name, line.indexOf('\r') < 0 && line.indexOf('\n') < 0);
		return lines;
	}

	@Test
	public void t11ExitAsksAndYesEndsTheMidlet()
	{
		press(UP, () -> midlet.menuSelection[0] == 5);
		press(FIRE, () -> midlet.screenState == 4);
		assertEquals(2, midlet.menuSelection[4]);
		press(FIRE, () -> midlet.screenState == 0);
		press(FIRE, () -> midlet.screenState == 4);
		press(DOWN, () -> midlet.menuSelection[4] == 3);
		press(FIRE, () -> !midlet.thread.isAlive());
	}

	//Records what the MIDlet does with a player
	static class TestPlayer implements Player
	{
		/**
		 * Volatile because the MIDlet's thread calls start and stop while the test thread polls
		 * the state.
		 */
		volatile int state = PREFETCHED;

		public void start() { state = STARTED; }
		public void stop() { state = PREFETCHED; }
		public void realize() {}
		public void prefetch() {}
		public void deallocate() {}
		public void close() {}
		public long setMediaTime(long time) { return time; }
		public long getMediaTime() { return 0; }
		public int getState() { return state; }
		public long getDuration() { return TIME_UNKNOWN; }
		public String getContentType() { return "audio/midi"; }
		public void setLoopCount(int count) {}
		public void addPlayerListener(PlayerListener listener) {}
		public void removePlayerListener(PlayerListener listener) {}
		public Control[] getControls() { return new Control[0]; }
		/**
		 * The null control makes setLevel fail inside its try, so volume changes are ignored here.
		 */
		public Control getControl(String type) { return null; }
	}
}
