/*
 * Runs two light-toggling puzzles on a grid of toggle buttons. In the link game each of 20 buttons
 * flips the buttons listed in its row of linkData; in the mask game each of 25 buttons flips a 3x3
 * neighborhood chosen by maskFlag, with optional wrapping at the edges set by roundFlag. The board
 * lives in the buttons array. initGame builds a puzzle, snapshots it into saveData and clears
 * isLayouted, so that onWindowFocusChanged later sizes and colors the views. A press flows through
 * onCheckedChanged, clickedButton, execButton and setAllBtnChecked, and the game is won once
 * isAllButtonOn holds. Settings persist in preferences across onPause and onResume, while the
 * board in play survives through the instance-state bundle.
 */
package mie_u.mach.robot.flipflop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class MainActivity extends ActionBarActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private final static String TAG = "FlipFlop";

	public final static int GAME_LINK = 0;
	public final static int GAME_MASK = 1;
	/**
	 * MAX_LINK is the number of entries in each linkData row. MAX_SHUF is both the link game's
	 * button count (4 rows of 5) and the length of pushData, which caps shufCount.
	 */
	public final static int MAX_LINK = 2;
	public final static int MAX_SHUF = 20;

	/**
	 * Static, so it is shared across activity instances; it also indexes gameName for the title.
	 */
	public static int gameType = GAME_LINK;
	public String[] gameName;

	public final int MAX_X = 5;
	public final int MAX_Y = 5;
	public final int MAX_SW = MAX_X * MAX_Y;
	public final int MIN_SW = MAX_SW - 5;

	public final int IMP_X = 2;
	public final int IMP_Y = 4;

	/**
	 * Button states are bit flags: bit 0 means on and bit 1 means pushed. toggleButtonState writes
	 * plain BTN_OFF or BTN_ON, which drops the pushed bit.
	 */
	public final int BTN_ERROR = -1;
	public final int BTN_OFF = 0;
	public final int BTN_ON = 1;
	public final int BTN_PUSH = 2;

	public int colorBtnOn;
	private int[] colors;

	private static boolean isCustomButton = false;

	/**
	 * Index picked in the link options dialog: 0 makes each button toggle itself plus one partner,
	 * while any other value gives a single partner only.
	 */
	public int linkCount = 0;
	/**
	 * Number of random presses used to scramble the mask game; it must not exceed MAX_SHUF,
	 * because pushData has that length.
	 */
	public int shufCount = MAX_SHUF;

	/**
	 * maskFlag is indexed [dx+1][dy+1] by neighbor offset, so [1][1] is the pressed button itself.
	 * roundFlag enables wrapping at the top, left, bottom and right edge, in that order.
	 */
	public boolean[][] maskFlag = new boolean[3][3];
	public boolean[] roundFlag = new boolean[4];

	/**
	 * Row n holds the button numbers that button n toggles; a value of -1 is skipped. pushData
	 * records the scramble presses of the mask game for the hint.
	 */
	public int[][] linkData = new int[MAX_SHUF][MAX_LINK];
	public int[] pushData = new int[MAX_SHUF];

	public int[] buttons = new int[MAX_SW];
	/**
	 * Snapshot of the freshly built puzzle; onResumeGame copies it back to replay the same board.
	 */
	private int[] saveData = new int[MAX_SW];

	private int[] btnRids;
	private ToggleButton[] btnKey = new ToggleButton[MAX_SW];
	private Button btnImpossible;
	private SimpleView simpleView;
	private TextView textComplete;
	private TextView textTrial;

	public int trial;
	public boolean isImpossible;
	public boolean isComplete;
	/**
	 * While false, checked-state changes are treated as coming from code and not from the player.
	 */
	public boolean isManualClick;

	private boolean isRestored = false;
	private boolean isLayouted;

	/**
	 * Static pool: onPause releases it and sets it to null, and initSound rebuilds it lazily.
	 */
	private static SoundPool soundPool = null;
	private static int soundBuzzer;
	private static int soundPinpon;

	private static final int SOUND_ERROR = 0;
	private static final int SOUND_COMPLETE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);

		Resources res = getResources();
		gameName = res.getStringArray(R.array.gameName);

		colors = res.getIntArray(R.array.colors);
		colorBtnOn = colors[3];

		// Cleared here so that onResume starts a game from preferences, unless
		// onRestoreInstanceState sets it first.
		isRestored = false;

		findButtons();
		setListeners();

		initSound(getApplicationContext());

		// initData must run before initGame, because the puzzle builders read shufCount and the
		// mask flags.
		initData();
		initGame();
		showTitle();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_new:
			initGame();
			break;
		case R.id.action_resume:
			onResumeGame();
			break;
		case R.id.action_hint:
			onHint();
			break;
		case R.id.select_game:
			onSelectGame();
			break;
		case R.id.game_options:
			onGameSetting(gameType);
			break;
		case R.id.view_options:
			onViewSetting();
			break;
		case R.id.button_color:
			onButtonColor();
			break;
		case R.id.action_about:
			onAbout();
			break;
		default:
			break;
		}

		// Each menu action is handled above, and the call still falls through to the superclass
		// result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Layout work runs once after each recalcLayout, which clears isLayouted.
		if (!isLayouted) {
			if (!isCustomButton) {
				View viewMain = findViewById(R.id.mainLayout);

				int pw = viewMain.getWidth();
				int ph = viewMain.getHeight();

				int ymax = getYmax();
				int bh = 0;

				if (gameType == GAME_LINK) {
					bh = btnImpossible.getHeight();
				}
				// Cells are square, sized by whichever of height or width is tighter. Example:
				// pw=1080, ph=1500, no impossible button, 5 rows gives h1=300, w1=216, so the cell
				// is 216, x0=0 and y0=(1500-1080)/2=210.
				int h1 = (ph - bh) / ymax;
				int w1 = pw / MAX_X;
				int w2;
				int h2;
				if (w1 > h1) {
					w2 = h1;
					h2 = h1;
				} else {
					w2 = w1;
					h2 = w1;
				}

				int x0 = (pw - w2 * MAX_X) / 2;
				int y0 = (ph - (h2 * ymax + bh)) / 2;

				// Buttons are numbered row-major, n = y*MAX_X + x, matching getButtonID.
				for (int n = 0, y = 0; y < ymax; y++) {
					for (int x = 0; x < MAX_X; x++, n++) {
						RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(w2, h2);
						layout.setMargins(x * w2 + x0, y * h2 + y0, 0, 0);
						btnKey[n].setLayoutParams(layout);
						btnKey[n].setVisibility(View.VISIBLE);
					}
				}

				// The link game uses only 20 buttons, so the fifth row is hidden there.
				for (int n = MAX_SW - MAX_X; n < MAX_SW; n++) {
					btnKey[n].setVisibility((gameType == GAME_LINK) ? View.GONE : View.VISIBLE);
				}

				simpleView.setVisibility(View.GONE);

			} else {

				for (int n = 0; n < MAX_SW; n++) {
					btnKey[n].setVisibility(View.GONE);
				}

				simpleView.setVisibility(View.VISIBLE);
				simpleView.invalidate();
			}

			btnImpossible.setVisibility((gameType == GAME_LINK) ? View.VISIBLE : View.GONE);

			enableAllBtn(!isComplete);

			setAllBtnColor();

			showComplete();

			isLayouted = true;
		}
	}

	/**
	 * Clears isLayouted so the next onWindowFocusChanged redoes sizing, visibility and colors for
	 * the current game type and view mode.
	 */
	private void recalcLayout() {
		isLayouted = false;
		findViewById(R.id.mainLayout).requestFocus();
	}

	@Override
	protected void onPause() {
		super.onPause();

		getPreferences(MODE_PRIVATE).edit()
				.putInt("gameType", gameType)
				.putInt("linkCount", linkCount)
				.putInt("shufCount", shufCount)
				.putInt("colorBtnOn", colorBtnOn)
				.putBoolean("isCustomButton", isCustomButton)
				.commit();

		// Each mask cell gets its own key built from its two indices, for example "maskFlag12".
		for (int n1 = 0; n1 < 3; n1++) {
			for (int n2 = 0; n2 < 3; n2++) {
				getPreferences(MODE_PRIVATE).edit().putBoolean("maskFlag" + n1 + n2, maskFlag[n1][n2]).commit();
			}
		}

		for (int n = 0; n < 4; n++) {
			getPreferences(MODE_PRIVATE).edit().putBoolean("roundFlag" + n, roundFlag[n]).commit();
		}

		getPreferences(MODE_PRIVATE).edit().commit();

		// showMessage checks for null, so no sound plays until onResume calls initSound again.
		soundPool.release();
		soundPool = null;
}

	@Override
	protected void onResume() {
		super.onResume();

		// Preferences are read only on a fresh start. After a pause or onRestoreInstanceState the
		// board in play is kept instead of a new game.
		if (!isRestored) {
			gameType = getPreferences(MODE_PRIVATE).getInt("gameType", gameType);
			linkCount= getPreferences(MODE_PRIVATE).getInt("linkCount", linkCount);
			shufCount= getPreferences(MODE_PRIVATE).getInt("shufCount", shufCount);
			colorBtnOn= getPreferences(MODE_PRIVATE).getInt("colorBtnOn", colorBtnOn);
			isCustomButton = getPreferences(MODE_PRIVATE).getBoolean("isCustomButton", isCustomButton);

			for (int n1 = 0; n1 < 3; n1++) {
				for (int n2 = 0; n2 < 3; n2++) {
					maskFlag[n1][n2] = getPreferences(MODE_PRIVATE).getBoolean("maskFlag" + n1 + n2, maskFlag[n1][n2]);
				}
			}

			for (int n = 0; n < 4; n++) {
				roundFlag[n] = getPreferences(MODE_PRIVATE).getBoolean("roundFlag" + n, roundFlag[n]);
			}

			initGame();
			isRestored = true;
		}

		// Needed because onPause released the shared pool.
		initSound(getApplicationContext());

		showComplete();
		showTitle();

		recalcLayout();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("gameType", gameType);
		outState.putInt("linkCount", linkCount);
		outState.putInt("shufCount", shufCount);
		outState.putInt("colorBtnOn", colorBtnOn);
		outState.putBoolean("isCustomButton", isCustomButton);

		// Two-dimensional arrays are stored one row per key, for example "linkData0" through
		// "linkData19".
		for (int n = 0; n < 3; n++) outState.putBooleanArray("maskFlag" + n, maskFlag[n]);
		outState.putBooleanArray("roundFlag", roundFlag);

		for (int n = 0; n < MAX_SHUF; n++) outState.putIntArray("linkData" + n, linkData[n]);
		outState.putIntArray("pushData", pushData);

		outState.putInt("trial", trial);
		outState.putBoolean("isImpossible", isImpossible);
		outState.putBoolean("isComplete", isComplete);
		outState.putIntArray("buttons", buttons);
		outState.putIntArray("saveData", saveData);

		outState.putString("textTrial", textTrial.getText().toString());

		showComplete();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		gameType = savedInstanceState.getInt("gameType");
		linkCount = savedInstanceState.getInt("linkCount");
		shufCount = savedInstanceState.getInt("shufCount");
		colorBtnOn = savedInstanceState.getInt("colorBtnOn");
		isCustomButton = savedInstanceState.getBoolean("isCustomButton");

		// The bundle's arrays replace the field arrays outright instead of being copied element by
		// element.
		for (int n = 0; n < 3; n++) maskFlag[n] = savedInstanceState.getBooleanArray("maskFlag" + n);
		roundFlag = savedInstanceState.getBooleanArray("roundFlag");

		for (int n = 0; n < MAX_SHUF; n++) linkData[n] = savedInstanceState.getIntArray("linkData" + n);
		pushData = savedInstanceState.getIntArray("pushData");

		trial = savedInstanceState.getInt("trial");
		isImpossible = savedInstanceState.getBoolean("isImpossible");
		isComplete = savedInstanceState.getBoolean("isComplete");
		buttons = savedInstanceState.getIntArray("buttons");
		saveData = savedInstanceState.getIntArray("saveData");

		textTrial.setText(savedInstanceState.getString("textTrial"));

		setEnableImpossibleButton();

		// Makes the following onResume keep this restored board instead of reading preferences and
		// starting a new game.
		isRestored = true;
	}

	/**
	 * Concatenates the values with no separator, so only single-digit values can be read back with
	 * fromString.
	 */
	private static String toString(int[] buf) {
		StringBuilder tmp = new StringBuilder();

		for (int element : buf) {
			tmp.append(element);
		}

		return tmp.toString();
	}

	/**
	 * Converts each character to its digit value, for example "0121" gives {0,1,2,1}.
	 */
	protected static int[] fromString(String string)
	{
		int[] buf = new int[string.length()];

		for (int n = 0; n < buf.length; n++) {
			buf[n] = string.charAt(n) - '0';
		}

		return buf;
	}

	/**
	 * The link game shows 4 rows and the mask game shows 5.
	 */
	public int getYmax() {
		return (gameType == GAME_LINK) ? MAX_Y - 1 : MAX_Y;
	}

	/**
	 * Row-major index, for example (3,2) gives 13; outside the visible rows or columns it gives
	 * BTN_ERROR, which getButtonState passes through and setButtonState rejects.
	 */
	public int getButtonID(int x, int y) {
		return (x < 0 || x >= MAX_X || y < 0 || y >= getYmax()) ? BTN_ERROR : y * MAX_X + x;
	}

	public int getButtonState(int n) {
		return (n < 0) ? BTN_ERROR : buttons[n];
	}

	public int getButtonState(int x, int y) {
		return getButtonState(getButtonID(x, y));
	}

	/**
	 * The bound checked here is the full 25-button grid, independent of the game type.
	 */
	public boolean setButtonState(int n, int state) {
		boolean ok;

		if (n >= 0 && n < MAX_SW) {
			buttons[n] = state;
			ok = true;
		} else {
			ok = false;
		}

		return ok;
	}

	public boolean setButtonState(int x, int y, int state) {
		return setButtonState(getButtonID(x, y), state);
	}

	/**
	 * Tests only bit 0, so a state of 3 (on and pushed) still counts as on.
	 */
	public boolean isButtonOn(int state) {
		return ((state & BTN_ON) == BTN_ON);
	}

	public boolean isButtonPushed(int state) {
		return ((state & BTN_PUSH) == BTN_PUSH);
	}

	public boolean toggleButtonState(int n) {
		return setButtonState(n, (isButtonOn(getButtonState(n))) ? BTN_OFF : BTN_ON);
	}

	/**
	 * Resource IDs are looked up by name, "button00" to "button24", so the layout must define all
	 * 25.
	 */
	private void findButtons() {
		Resources res = getResources();

		btnRids = new int[MAX_SW];
		for (int n = 0; n < MAX_SW; n++) {
			btnRids[n] = res.getIdentifier(String.format("button%02d", n), "id", getPackageName());
		}

		for (int n = 0; n < MAX_SW; n++) {
			btnKey[n] = findViewById(btnRids[n]);
		}

		btnImpossible = findViewById(R.id.btnImpossible);
		simpleView = findViewById(R.id.simpleView);
		textComplete = findViewById(R.id.textComplete);
		textTrial = findViewById(R.id.textTrial);
	}

	/**
	 * Reverse lookup from a view ID to the grid index; it returns -1 when no grid button matches.
	 */
	private int findButtonID(int id) {
		int n = -1;

		for (int m = 0; m < MAX_SW; m++) {
			if (btnRids[m] == id) {
				n = m;
				break;
			}
		}

		return n;
	}

	private void enableAllBtn(boolean enable) {
		for (int n = 0; n < MAX_SW; n++) {
			btnKey[n].setEnabled(enable);
		}
	}

	/**
	 * The claim button unlocks only after 10 trials of an unfinished link game.
	 */
	private void setEnableImpossibleButton() {
		if (gameType == GAME_LINK) {
			btnImpossible.setEnabled(!isComplete && trial >= 10);
		}
	}

	private void setListeners() {
		btnImpossible.setOnClickListener(this);

		for (int n = 0; n < MAX_SW; n++) {
			btnKey[n].setOnCheckedChangeListener(this);
		}
	}

	/**
	 * Defaults: the full 3x3 mask including the center, no wrapping, and the maximum number of
	 * scramble presses.
	 */
	private void initData() {
		shufCount = MAX_SHUF;

		for (int n2 = 0; n2 < 3; n2++) {
			for (int n1 = 0; n1 < 3; n1++) {
				maskFlag[n1][n2] = true;
			}
		}

		for (int n = 0; n < roundFlag.length; n++) {
			roundFlag[n] = false;
		}

		isComplete = true;
	}

	private void initGame() {
		for (int n = 0; n < MAX_SW; n++) {
			// The board is cleared first: the link game starts from all off, and initMaskGame then
			// sets every button on before scrambling.
			buttons[n] = BTN_OFF;
		}

		isImpossible = false;
		isManualClick = false;

		if (gameType == GAME_LINK) {
			initLinkGame();
		} else {
			initMaskGame();
		}

		// Snapshot of the start position, used by onResumeGame to replay this puzzle.
		for (int n = 0; n < MAX_SW; n++) {
			saveData[n] = buttons[n];
		}

		// The views are synced while isManualClick is still false, so these changes do not count
		// as presses.
		setAllBtnChecked();
		enableAllBtn(true);

		isComplete = false;
		// From here on, checked-state changes are treated as player presses.
		isManualClick = true;

		trial = 0;
		showTrial();
		setEnableImpossibleButton();
		showComplete();

		recalcLayout();
	}

	private void initLinkGame() {
		int n, m, k;
		boolean[] flag = new boolean[MAX_SHUF];

		// Only column 1 is shuffled. With linkCount > 0, column 0 is set to -1 so that each button
		// has only one random link; otherwise column 0 is the button itself.
		if (linkCount > 0) {
			for (int n1 = 0; n1 < MAX_SHUF; n1++) {
				linkData[n1][0] = -1;
			}
		} else {
			for (n = 0; n < MAX_SHUF; n++) {
				linkData[n][0] = n;
			}
		}

		boolean impossible;
		// Another layout is drawn while the current one is impossible and a roll of 0 to 3 is
		// nonzero, so each impossible layout is kept with a chance of 1 in 4.
		do {
			for (m = 1; m < MAX_LINK; m++) {

				for (int n1 = 0; n1 < MAX_SHUF; n1++) {
					flag[n1] = false;
				}

				// Partners are distinct, which makes column 1 a permutation. When linkCount is 0 a
				// partner also differs from the button itself. The retry loop ends because at
				// least two unused values remain for any n up to 18, and only one value is
				// excluded.
				for (n = 0; n < MAX_SHUF - 1; n++) {
					do {
						k = (int) (Math.random() * MAX_SHUF);
					} while (flag[k] || (m > 0 && linkData[n][m - 1] == k));

					linkData[n][m] = k;
					flag[k] = true;
				}

				// the last entry takes the one target not used yet
				for (k = 0; k < MAX_SHUF && flag[k]; k++) ;
				// This leftover partner can equal n itself; execButton then toggles that button
				// once, because a repeated entry is skipped.
				linkData[n][m] = k;
			}

			impossible = checkImpossible();
		} while (impossible && (int) (Math.random() * 4) > 0);

		// Recomputed from the final layout, which may be an impossible one kept by the loop above.
		isImpossible = checkImpossible();
	}

	/**
	 * Starts from the solved board and scrambles it with real presses, so the result is always
	 * solvable. Excluding the previous button avoids an immediate press that would cancel the last
	 * one.
	 */
	private void initMaskGame() {
		int n, k, j = -1;

		for (n = 0; n < MAX_SW; n++) {
			buttons[n] = BTN_ON;
		}

		for (n = 0; n < shufCount; n++) {
			boolean doNext;
			do {
				doNext = false;
				k = (int) (Math.random() * MAX_SW);
				if (k == j) {
					doNext = true;
				}
			} while (doNext);

			j = k;
			execButton(j);
			pushData[n] = j;
		}
	}

	/**
	 * Restores the saved start position and resets the trial count, keeping the same linkData or
	 * mask settings.
	 */
	private void onResumeGame() {
		for (int n = 0; n < MAX_SW; n++) {
			buttons[n] = saveData[n];
		}

		setAllBtnChecked();
		enableAllBtn(true);

		isComplete = false;
		isManualClick = true;

		trial = 0;
		showTrial();
		setEnableImpossibleButton();
		showComplete();

		recalcLayout();
	}

	private boolean isAllButtonOn() {
		// The hidden fifth row is ignored in the link game.
		int m = (gameType == GAME_LINK) ? MAX_SW - MAX_X : MAX_SW;
		for (int n = 0; n < m; n++) {
			if (!isButtonOn(buttons[n])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * With linkCount 0, column 0 is the button itself and column 1 a permutation, so the walk
	 * follows a permutation cycle and n ends as its length minus 1. Example: the cycle 0 to 3 to 7
	 * to 0 gives n=2, which is even, so it returns true; a 2-cycle gives n=1 and is not counted.
	 * When column 0 holds -1, the lookup fails, n is reset to 0 and the result is false.
	 */
	private boolean checkImpossible() {
		boolean[] flag = new boolean[MAX_SHUF];
		int i0;
		int i1;

		for (int i = 0; i < MAX_SHUF; i++) {
			flag[i] = false;
		}

		for (int i = 0; i < MAX_SHUF; i++) {
			if (flag[i]) continue;

			i0 = linkData[i][0];
			i1 = linkData[i][1];

			flag[i] = true;
			int n = 0;
			while (i1 != i0) {
				int i2;
				for (i2 = 0; i2 < MAX_SHUF; i2++) {
					if (linkData[i2][0] == i1) {
						break;
					}
				}

				if (i2 >= MAX_SHUF) {
					n = 0;
					break;
				} else {
					i1 = linkData[i2][1];
					flag[i2] = true;
					n++;
				}
			}

			if (n > 0 && (n & 1) == 0) return true;
		}

		return false;
	}

	private void showMessage(int resId, int type) {

		// The pool is null between onPause and onResume, and then only the dialog is shown.
		if (soundPool != null) {

			switch (type) {
			case SOUND_ERROR:
				soundPool.play(soundBuzzer, 1.0f, 1.0f, 0, 0, 1);
				break;
			case SOUND_COMPLETE:
				soundPool.play(soundPinpon, 1.0f, 1.0f, 0, 0, 1);
				break;
			default:
				break;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getTitle())
				.setMessage(resId)
				.show();
	}

	private void showTrial() {
		textTrial.setText("Trial = " + trial);
	}

	private void showTitle() {
		setTitle(getResources().getString(R.string.app_name) + " - " + gameName[gameType]);
	}

	private void showComplete() {
		textComplete.setVisibility((isComplete) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Only btnImpossible has this listener. A correct claim ends the game, and a wrong claim adds
	 * a penalty of 100 trials.
	 */
	@Override
	public void onClick(View v) {
		if (!isComplete) {
			if (isImpossible) {
				trial++;
				showTrial();
				isComplete = true;
				showComplete();
				showMessage(R.string.judge, SOUND_COMPLETE);
				enableAllBtn(false);
			} else {
				showMessage(R.string.miss, SOUND_ERROR);
				trial += 100;
				showTrial();
			}
		}
	}

	/**
	 * Turns isManualClick off so onCheckedChanged ignores these programmatic changes, then
	 * restores the previous value.
	 */
	public void setAllBtnChecked() {
		boolean saveManualClick = isManualClick;

		isManualClick = false;
		boolean isChecked;
		for (int n = 0; n < MAX_SW; n++) {
			isChecked = isButtonOn(buttons[n]);
			btnKey[n].setChecked(isChecked);
			setBtnColor(n, isChecked);
		}
		isManualClick = saveManualClick;

	}

	private void setAllBtnColor() {
		for (int n = 0; n < MAX_SW; n++) {
			setBtnColor(n, btnKey[n].isChecked());
		}

		simpleView.setColorBtnOn(colorBtnOn);
		simpleView.invalidate();
	}

	/**
	 * The old filter is cleared first so that off buttons lose the tint. The filter keeps each
	 * channel (multiply by white) and adds colorBtnOn.
	 */
	private void setBtnColor(int n, boolean isChecked) {
		btnKey[n].getBackground().setColorFilter(null);
		if (isChecked) {
			btnKey[n].getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF, colorBtnOn));
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isLayouted && !isCustomButton) {
			int n = findButtonID(buttonView.getId());

			if (isManualClick) {
				btnKey[n].setChecked(!isChecked);
				clickedButton(n);
			}
		}
	}

	public void clickedButton(int n) {
		execButton(n);

		setAllBtnChecked();

		// Counts the press, then checks for a win; a win disables the grid.
		isManualClick = true;
		trial++;
		showTrial();

		if (isAllButtonOn()) {
			isComplete = true;
			showComplete();
			showMessage(R.string.congrat, SOUND_COMPLETE);
			enableAllBtn(false);
		}

		setEnableImpossibleButton();
	}

	/**
	 * In the link game n2 holds the previous entry, so negative entries and a repeat such as the
	 * row {19,19} toggle at most once. In the mask game, for example, n=7 gives x1=2, y1=1. At n=0
	 * with left wrapping on, dx=-1 maps xx to 4; off-grid cells without wrapping are skipped.
	 */
	public void execButton(int n) {
		if (gameType == GAME_LINK){
			int n2 = -1;

			for (int i = 0; i < MAX_LINK; i++) {
				int n1 = linkData[n][i];

				if (n1 >= 0) {
					if (n1 != n2) {
						toggleButtonState(n1);
					}
				}

				n2 = n1;
			}
		} else {
			int y1 = n / MAX_X;
			int x1 = n % MAX_X;
			int xx, yy;

			for (int dy = -1; dy <= 1; dy++) {
				yy = y1 + dy;

				if (yy < 0 && roundFlag[0]) {
					yy = MAX_Y - 1;
				} else if (yy >= MAX_Y && roundFlag[2]) {
					yy = 0;
				}

				if (yy >= 0 && yy < MAX_Y) {
					for (int dx = -1; dx <= 1; dx++) {
						xx = x1 + dx;

						if (xx < 0 && roundFlag[1]) {
							xx = MAX_X - 1;
						} else if (xx >= MAX_X && roundFlag[3]) {
							xx = 0;
						}

						if (xx >= 0 && xx < MAX_X) {
							if (maskFlag[dx+1][dy+1]) {
								toggleButtonState(getButtonID(xx, yy));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * In the link game each button is written as 1-based "a-b", five per line, and a -1 entry
	 * shows as 0. In the mask game the scramble presses are listed 1-based. Each press toggles a
	 * fixed set, so pressing every listed button once more, in any order, restores all on.
	 */
	private String makeHintString() {
		StringBuilder tmp = new StringBuilder();

		if (gameType == GAME_LINK) {

			for (int n = 0; n < MAX_SHUF; n++) {

				if (n == 0 || n % MAX_X != 0) {
					tmp.append(' ');
				} else {
					tmp.append("\n ");
				}

				for (int m = 0; m < MAX_LINK; m++) {
					if (m != 0) {
						tmp.append('-');
					}

					tmp.append(linkData[n][m] + 1);
				}
			}
		} else {

			for (int n = 0; n < shufCount; n++) {
				tmp.append(String.format("%2d", pushData[n] + 1)).append(' ');
			}
		}

		return tmp.toString();
	}

	/**
	 * A one-element array lets the listeners update the choice; it is applied only on OK, which
	 * starts a new game.
	 */
	private void onSelectGame() {
		final int[] selected = new int[1];
		selected[0] = gameType;

		new AlertDialog.Builder(this)
		.setTitle(R.string.select_game)
		.setSingleChoiceItems(gameName, selected[0], new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selected[0] = which;
			}
		})
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gameType = selected[0];
				initGame();
				showTitle();
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		})
		.show();
	}

	private void onHint() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.action_hint) + " - " + gameName[gameType])
				.setMessage(makeHintString())
				.show();
	}

	private void onGameSetting(int game) {
		if (game == GAME_LINK) {
			setLinkOption();
		} else {
			setMaskOption();
		}
	}

	/**
	 * linkCount stores the chosen list index, and a change takes effect through initGame.
	 */
	private void setLinkOption() {
		final int[] selected = new int[1];
		selected[0] = linkCount;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(gameName[GAME_LINK] + " options")
				.setSingleChoiceItems(R.array.optLink, selected[0], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selected[0] = which;
					}
				})
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						linkCount = selected[0];
						initGame();
						showTitle();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	/**
	 * Items 0 to 8 map to maskFlag[dx][dy] at index dy*3+dx, so 4 is the center and 5 is the right
	 * neighbor maskFlag[2][1]. Items 9 to 12 map to roundFlag 0 to 3.
	 */
	private void setMaskOption() {
		final boolean[] selected = new boolean[13];

		for (int n0 = 0, n1 = 0; n1 < 3; n1++)
			for (int n2 = 0; n2 < 3; n2++, n0++) {
				selected[n0] = maskFlag[n2][n1];
			}
		for (int n0 = 9, n1 = 0; n1 < 4; n1++, n0++) {
			selected[n0] = roundFlag[n1];
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(gameName[GAME_MASK] + " options")
				.setMultiChoiceItems(R.array.optMask, selected, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						selected[which] = isChecked;
					}
				})
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (int n0 = 0, n1 = 0; n1 < 3; n1++)
							for (int n2 = 0; n2 < 3; n2++, n0++) {
								maskFlag[n2][n1] = selected[n0];
							}
						for (int n0 = 9, n1 = 0; n1 < 4; n1++, n0++) {
							roundFlag[n1] = selected[n0];
						}
						initGame();
						showTitle();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	/**
	 * Choice 0 means the standard toggle buttons and any other choice means the custom view. It is
	 * applied through recalcLayout without starting a new game.
	 */
	private void onViewSetting() {
		final int[] selected = new int[1];
		selected[0] = (isCustomButton) ? 1 : 0;

		new AlertDialog.Builder(this)
				.setTitle(R.string.view_options)
				.setSingleChoiceItems(R.array.optButton, selected[0], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selected[0] = which;
					}
				})
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isCustomButton = (selected[0] != 0);
						recalcLayout();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { }
				})
				.show();
	}

	private int getColorId(int color) {
		int id = -1;
		for (int n = 0; n < colors.length; n++) {
			// Returns -1 when the color is not in the palette.
			if (colors[n] == color) {
				id = n;
				break;
			}
		}
		return id;
	}

	private void onButtonColor() {
		final int[] selected = new int[1];
		selected[0] = getColorId(colorBtnOn);

		new AlertDialog.Builder(this)
				.setTitle(R.string.button_color)
				.setSingleChoiceItems(R.array.colorName, selected[0], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selected[0] = which;
					}
				})
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the stored color and the view tint change; the board is kept.
						colorBtnOn = colors[selected[0]];
						setAllBtnColor();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { }
				})
				.show();
	}

	private void onAbout() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.action_about)
				.setMessage(R.string.about)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { }
				})
				.show();
	}

	/**
	 * Builds the pool only when it is absent, with one stream at a time. The load results are the
	 * sound IDs that showMessage plays.
	 */
	private static void initSound(Context context) {
		if (soundPool == null) {
			soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			soundBuzzer = soundPool.load(context, R.raw.buzzer2, 0);
			soundPinpon = soundPool.load(context, R.raw.pinpon, 0);
		}
	}
}
