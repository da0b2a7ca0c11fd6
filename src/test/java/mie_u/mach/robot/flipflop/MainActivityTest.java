/*
 * Robolectric tests drive MainActivity through its menus, dialogs, toggle keys and drawn view,
 * then check the board array, trial count, dialog texts and saved settings. Each action helper
 * ends by idling the main looper and giving the window focus back, so dialogs and posted work
 * settle before the next assertion. Key presses are judged by flippedBy, which compares each key's
 * checked state before and after one tap. The static game type and custom-button flag are reset
 * before every test, because they would otherwise keep the value an earlier test left.
 */
package mie_u.mach.robot.flipflop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity act;

	@Before
	public void setUp() throws Exception {
		MainActivity.gameType = MainActivity.GAME_LINK;
		// isCustomButton is private, so it is reached by reflection; setBoolean with a null target
		// works only because the field is static.
		Field custom = MainActivity.class.getDeclaredField("isCustomButton");
		custom.setAccessible(true);
		custom.setBoolean(null, false);
		start();
	}

	private void start() {
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// views are laid out before any test touches them.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		act = controller.get();
		focus();
	}

	/** A device gives the window focus back after a menu or dialog closes. */
	private void focus() {
		// The first idle runs work posted by the menu or dialog; the second runs work posted in
		// answer to the focus change.
		shadowOf(Looper.getMainLooper()).idle();
		controller.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void menu(int id) {
		shadowOf(act).clickMenuItem(id);
		focus();
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Clicks the list items of the latest dialog, then one of its buttons. */
	private void answer(int button, int... items) {
		AlertDialog d = dialog();
		for (int item : items) {
			// Each item is clicked in the order given, so a multi-choice dialog toggles every
			// listed item before the button decides whether the choices are kept.
			shadowOf(d).clickOnItem(item);
		}
		d.getButton(button).performClick();
		focus();
	}

	private ToggleButton key(int n) {
		// Key ids are looked up by name, for example n = 7 gives "button07".
		return act.findViewById(act.getResources().getIdentifier(
				String.format("button%02d", n), "id", act.getPackageName()));
	}

	private View view(int id) {
		return act.findViewById(id);
	}

	private String trialText() {
		return ((TextView) view(R.id.textTrial)).getText().toString();
	}

	private void tap(int n, int times) {
		for (int i = 0; i < times; i++) {
			key(n).performClick();
		}
	}

	/** The toggle buttons show the board. */
	private void assertKeysShow(int[] board) {
		for (int n = 0; n < act.MAX_SW; n++) assertEquals(act.isButtonOn(board[n]), key(n).isChecked());
	}

	private Set<Integer> flippedBy(int n) {
		// The checked state is recorded before the tap so that every key that changed, including
		// any the tap turned off, ends up in the result.
		boolean[] before = new boolean[act.MAX_SW];
		for (int m = 0; m < act.MAX_SW; m++) before[m] = key(m).isChecked();
		tap(n, 1);
		assertKeysShow(act.buttons);
		Set<Integer> flipped = new HashSet<>();
		for (int m = 0; m < act.MAX_SW; m++) {
			if (before[m] != key(m).isChecked()) flipped.add(m);
		}
		return flipped;
	}

	private static Set<Integer> set(int... ns) {
		Set<Integer> s = new HashSet<>();
		for (int n : ns) s.add(n);
		return s;
	}

	private void selectGame(int game) {
		menu(R.id.select_game);
		answer(AlertDialog.BUTTON_POSITIVE, game);
	}

	private void touch(int action, float[] at) {
		// Down time, event time and meta state are all 0; only the action and the position matter
		// to the view.
		view(R.id.simpleView).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0], at[1], 0));
	}

	/** The centre of cell (x, y) of the drawn board, laid out as SimpleView lays it out. */
	private float[] cell(int x, int y) {
		View v = view(R.id.simpleView);
		int rows = act.getYmax();
		// Cells are square: size is the smaller of width/5 and height/rows. For a 500×600 view
		// with 5 rows, size = min(100, 120) = 100, left = 0 and top = 50, so cell(1, 1) is at
		// (150, 200).
		int size = Math.min(v.getWidth() / 5, v.getHeight() / rows);
		int left = (v.getWidth() - size * 5) / 2;
		int top = (v.getHeight() - size * rows) / 2;
		return new float[] {left + size * x + size / 2f, top + size * y + size / 2f};
	}

	private void press(float[] at) {
		touch(MotionEvent.ACTION_DOWN, at);
		touch(MotionEvent.ACTION_UP, at);
	}

	@Test
	public void startShowsTheLinkGame() {
		assertEquals(act.getString(R.string.app_name) + " - "
				+ act.getResources().getStringArray(R.array.gameName)[0], act.getTitle().toString());
		for (int n = 0; n < act.MAX_SW; n++) {
			// The link game shows only the first MIN_SW keys, and none start on.
			assertEquals(n < act.MIN_SW ? View.VISIBLE : View.GONE, key(n).getVisibility());
			assertFalse(key(n).isChecked());
		}
		assertEquals(View.VISIBLE, view(R.id.btnImpossible).getVisibility());
		// The claim button is shown but stays disabled until enough taps have been made.
		assertFalse(view(R.id.btnImpossible).isEnabled());
		assertEquals("Trial = 0", trialText());
	}

	@Test
	public void linkTapFlipsItsLinksAndAllOnCompletes() {
		int[] link = act.linkData[3].clone();
		// A set is used because a link pair such as {n, n} flips key n only once.
		assertEquals(set(link[0], link[1]), flippedBy(3));
		assertEquals("Trial = 1", trialText());

		menu(R.id.action_new);
		// Rewriting every link as a pair of one key makes each tap turn on exactly its own key, so
		// MIN_SW taps give a full board.
		for (int n = 0; n < act.MIN_SW; n++) act.linkData[n] = new int[] {n, n};
		for (int n = 0; n < act.MIN_SW; n++) {
			assertFalse(act.isComplete);
			tap(n, 1);
		}
		assertTrue(act.isComplete);
		assertEquals(View.VISIBLE, view(R.id.textComplete).getVisibility());
		assertEquals(act.getString(R.string.congrat), message());
		for (int n = 0; n < act.MAX_SW; n++) assertFalse(key(n).isEnabled());
	}

	@Test
	public void impossibleClaimNeedsTenTriesAndIsJudged() {
		for (boolean impossible : new boolean[] {true, false}) {
			// New games are dealt until one has the wanted kind; giving up after 200 deals keeps
			// the loop finite, and the next assertion fails if none was found.
			for (int i = 0; i < 200 && act.isImpossible != impossible; i++) menu(R.id.action_new);
			assertEquals(impossible, act.isImpossible);
			View claim = view(R.id.btnImpossible);
			tap(0, 9);
			assertFalse(claim.isEnabled());
			// The tenth tap is the one that enables the claim.
			tap(0, 1);
			assertTrue(claim.isEnabled());
			claim.performClick();
			assertEquals(act.getString(impossible ? R.string.judge : R.string.miss), message());
			assertEquals(impossible, act.isComplete);
			// A correct claim raises the trial count from 10 to 11, a wrong one to 110.
			assertEquals(impossible ? 11 : 110, act.trial);
			menu(R.id.action_new);
		}
	}

	/** An odd cycle of 3 or more links cannot be solved; even cycles and fixed points can. */
	@Test
	public void impossibleBoardsAreTheOnesWithAnOddLinkCycle() {
		Set<Boolean> seen = new HashSet<>();
		for (int game = 0; game < 40; game++) {
			menu(R.id.action_new);
			boolean oddCycle = false;
			boolean[] visited = new boolean[act.MIN_SW];
			for (int n = 0; n < act.MIN_SW; n++) {
				int length = 0;
				// linkData[m][1] is taken as the next key; the walk stops at an already visited
				// key, so length counts the keys newly reached. For 0→1, 1→2, 2→0 the length is 3,
				// odd, so impossible; a fixed point 0→0 has length 1 and does not count.
				for (int m = n; !visited[m]; m = act.linkData[m][1], length++) visited[m] = true;
				oddCycle |= length >= 3 && length % 2 == 1;
			}
			assertEquals(oddCycle, act.isImpossible);
			seen.add(oddCycle);
		}
		// Both kinds of board have to turn up within 40 deals.
		assertEquals(2, seen.size());
	}

	@Test
	public void maskGameFlipsTheMaskAndTheHintSolvesIt() {
		selectGame(MainActivity.GAME_MASK);
		assertEquals(act.getString(R.string.app_name) + " - "
				+ act.getResources().getStringArray(R.array.gameName)[1], act.getTitle().toString());
		for (int n = 0; n < act.MAX_SW; n++) assertEquals(View.VISIBLE, key(n).getVisibility());
		assertEquals(View.GONE, view(R.id.btnImpossible).getVisibility());

		// The centre key of the 5×5 board flips the full 3×3 block around it.
		assertEquals(set(6, 7, 8, 11, 12, 13, 16, 17, 18), flippedBy(12));
		// A second tap with the same mask undoes the first, so the board is back to the dealt one
		// before the mask is changed and before the replay below.
		tap(12, 1);
		act.maskFlag[1][0] = false;  // the cell above
		act.maskFlag[0][1] = false;  // the cell to the left
		assertEquals(set(6, 8, 12, 13, 16, 17, 18), flippedBy(12));
		tap(12, 1);
		act.maskFlag[1][0] = act.maskFlag[0][1] = true;

		// Replaying the dealt presses in reverse returns the board to its solved state.
		for (int n = act.shufCount - 1; n >= 0; n--) tap(act.pushData[n], 1);
		assertTrue(act.isComplete);
		assertEquals(act.getString(R.string.congrat), message());
	}

	@Test
	public void maskWrapFlagsReachTheOppositeEdge() {
		selectGame(MainActivity.GAME_MASK);
		// Without wrapping, the corner key flips only the neighbours that lie on the board.
		assertEquals(set(0, 1, 5, 6), flippedBy(0));
		// Each wrap flag is set alone and cleared before the next, so each set shows one edge: up
		// wraps to the bottom row, left to the right column, and for key 24, down to the top row
		// and right to the left column.
		act.roundFlag[0] = true;
		assertEquals(set(0, 1, 5, 6, 20, 21), flippedBy(0));
		act.roundFlag[0] = false;
		act.roundFlag[1] = true;
		assertEquals(set(0, 1, 5, 6, 4, 9), flippedBy(0));
		act.roundFlag[1] = false;
		act.roundFlag[2] = true;
		assertEquals(set(18, 19, 23, 24, 3, 4), flippedBy(24));
		act.roundFlag[2] = false;
		act.roundFlag[3] = true;
		assertEquals(set(18, 19, 23, 24, 15, 20), flippedBy(24));
	}

	@Test
	public void retryRestoresTheStartBoardAndNewGameDealsAnother() {
		selectGame(MainActivity.GAME_MASK);
		int[] start = act.buttons.clone();
		int[] pushes = act.pushData.clone();
		tap(0, 1);
		tap(7, 1);
		// Retry puts back the start board and resets the trial count, but keeps the same deal.
		menu(R.id.action_resume);
		assertArrayEquals(start, act.buttons);
		assertKeysShow(start);
		assertEquals("Trial = 0", trialText());

		tap(0, 1);
		menu(R.id.action_new);
		assertEquals("Trial = 0", trialText());
		assertFalse(Arrays.equals(pushes, act.pushData));
	}

	@Test
	public void hintShowsLinkPairsAndMaskPresses() {
		menu(R.id.action_hint);
		StringBuilder pairs = new StringBuilder();
		for (int n = 0; n < act.MIN_SW; n++) {
			// Pairs are one-based as "a-b". Each pair starts with a space, and from the sixth pair
			// on every fifth pair starts a new line with "\n ".
			pairs.append(n > 0 && n % 5 == 0 ? "\n " : " ")
					.append(act.linkData[n][0] + 1).append('-').append(act.linkData[n][1] + 1);
		}
		assertEquals(pairs.toString(), message());
		assertEquals("Hint - Link game", shadowOf(dialog()).getTitle().toString());

		selectGame(MainActivity.GAME_MASK);
		menu(R.id.action_hint);
		StringBuilder presses = new StringBuilder();
		// "%2d " pads single-digit presses, so press index 3 is shown as " 4 ".
		for (int n = 0; n < act.shufCount; n++) presses.append(String.format("%2d ", act.pushData[n] + 1));
		assertEquals(presses.toString(), message());
	}

	@Test
	public void gameOptionsSetLinksAndMask() {
		menu(R.id.game_options);
		answer(AlertDialog.BUTTON_POSITIVE, 1);
		assertEquals(1, act.linkCount);
		// Link option 1 marks every entry up to MAX_SHUF with -1.
		for (int n = 0; n < MainActivity.MAX_SHUF; n++) assertEquals(-1, act.linkData[n][0]);
		menu(R.id.game_options);
		answer(AlertDialog.BUTTON_POSITIVE, 0);
		assertEquals(0, act.linkCount);
		for (int n = 0; n < act.MIN_SW; n++) assertEquals(n, act.linkData[n][0]);

		selectGame(MainActivity.GAME_MASK);
		menu(R.id.game_options);
		// Cancelling discards the items clicked in the dialog, so both flags keep their defaults.
		answer(AlertDialog.BUTTON_NEGATIVE, 0, 9);
		assertTrue(act.maskFlag[0][0]);
		assertFalse(act.roundFlag[0]);
		menu(R.id.game_options);
		answer(AlertDialog.BUTTON_POSITIVE, 1, 10);  // "Up" and "Wrap left"
		for (int x = 0; x < 3; x++) {
			// Only the cell above the centre is off; the other eight stay on.
			for (int y = 0; y < 3; y++) assertEquals(!(x == 1 && y == 0), act.maskFlag[x][y]);
		}
		assertArrayEquals(new boolean[] {false, true, false, false}, act.roundFlag);
	}

	@Test
	public void drawnBoardPressesOnTouchUpOnTheSameCell() {
		menu(R.id.view_options);
		// View option 1 replaces the keys with the drawn board.
		answer(AlertDialog.BUTTON_POSITIVE, 1);
		assertEquals(View.VISIBLE, view(R.id.simpleView).getVisibility());
		for (int n = 0; n < act.MAX_SW; n++) assertEquals(View.GONE, key(n).getVisibility());

		int[] start = act.buttons.clone();
		// The touch starts on cell (0, 0) and moves away, so the cell must not show as pushed, and
		// releasing back on it must not count as a press.
		touch(MotionEvent.ACTION_DOWN, cell(0, 0));
		touch(MotionEvent.ACTION_MOVE, cell(1, 0));
		assertFalse(act.isButtonPushed(act.buttons[0]));
		touch(MotionEvent.ACTION_UP, cell(0, 0));
		press(cell(2, -1));  // above the board
		// Presses outside the board or on rows the game does not use must leave the board and
		// trial count as they were.
		press(cell(2, 4));   // the link game's hidden bottom row
		assertArrayEquals(start, act.buttons);
		assertEquals(0, act.trial);

		int[] link = act.linkData[6].clone();
		// Cell (1, 1) is key 6, row 1 × 5 + column 1, so only that key's link pair turns on.
		press(cell(1, 1));
		assertEquals(1, act.trial);
		for (int n = 0; n < act.MAX_SW; n++) {
			assertEquals(n == link[0] || n == link[1], act.isButtonOn(act.buttons[n]));
		}
	}

	@Test
	public void buttonColorPicksFromThePalette() {
		int[] colors = act.getResources().getIntArray(R.array.colors);
		menu(R.id.button_color);
		// The colour dialog opens with item 3 checked.
		assertEquals(3, dialog().getListView().getCheckedItemPosition());
		answer(AlertDialog.BUTTON_POSITIVE, 0);
		assertEquals(colors[0], act.colorBtnOn);
	}

	@Test
	public void aboutShowsTheAboutText() {
		menu(R.id.action_about);
		assertEquals(act.getString(R.string.about), message());
	}

	@Test
	public void settingsSurviveARestartAndTheBoardSurvivesPauseAndRecreate() {
		selectGame(MainActivity.GAME_MASK);
		act.linkCount = 1;
		act.maskFlag[2][0] = false;
		act.roundFlag[3] = true;
		menu(R.id.button_color);
		answer(AlertDialog.BUTTON_POSITIVE, 1);
		int color = act.colorBtnOn;
		controller.pause().stop().destroy();
		// Setting the game type back to the link game before restarting shows that the mask game
		// comes back from the saved settings and not from the static field.
		MainActivity.gameType = MainActivity.GAME_LINK;
		start();
		assertEquals(MainActivity.GAME_MASK, MainActivity.gameType);
		assertEquals(1, act.linkCount);
		assertEquals(color, act.colorBtnOn);
		assertFalse(act.maskFlag[2][0]);
		assertTrue(act.roundFlag[3]);

		tap(3, 1);
		tap(9, 1);
		int[] board = act.buttons.clone();
		int[] pushes = act.pushData.clone();
		controller.pause().stop().restart().resume();
		focus();
		assertArrayEquals(board, act.buttons);
		// recreate builds a new activity instance, so act must be fetched again before the board,
		// presses and trial count are checked on it.
		controller.recreate();
		act = controller.get();
		focus();
		assertArrayEquals(board, act.buttons);
		assertArrayEquals(pushes, act.pushData);
		assertEquals(2, act.trial);
		assertEquals("Trial = 2", trialText());
		assertKeysShow(board);
	}
}
