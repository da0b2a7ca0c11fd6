/*
 * Draws a grid of buttons whose states live in the hosting MainActivity, and turns touches into
 * clicks on that activity. onSizeChanged fits square cells into the view and centres the grid.
 * onDraw then reads each cell's state, and drawButton paints a rounded fill plus an outline, white
 * and thick when the button is pushed. onTouchEvent sets the push bit on touch-down, clears it if
 * the finger moves to another cell, and on lift over the same button clears it and calls
 * clickedButton. The context must be a MainActivity, since init casts it.
 */
package mie_u.mach.robot.flipflop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SimpleView extends View {
	private MainActivity mainAct = null;
	private int colorBtnOn = getResources().getColor(R.color.button_on);
	private int colorBound = getResources().getColor(R.color.button_bound);
	private Paint paint;
	private int btnSize, btnLeft, btnTop, btnStroke;
	private static final int BTN_GAP = 2;
	private static final int BTN_ROUND = 5;
	/**
	 * Id of the button pressed in the current gesture, or -1 when none; a lift only counts as a
	 * click while this still matches.
	 */
	private int btnPre = -1;

	
	public SimpleView(Context context) {
		super(context);
		init(context);
	}

	public SimpleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SimpleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mainAct = (MainActivity)context;
		setBackgroundColor(getResources().getColor(R.color.background));
		setFocusable(true);
		paint = new Paint();		
	}

	/**
	 * Sums each channel and clamps it at 255, so red 200 plus 100 gives 255 rather than an
	 * out-of-range value.
	 */
	private int addColor(int a, int b) {
		int r = Color.red(a) + Color.red(b);
		int g = Color.green(a) + Color.green(b);
		int b1 = Color.blue(a) + Color.blue(b);
		return Color.rgb(r > 255 ? 255 : r, g > 255 ? 255 : g, b1 > 255 ? 255 : b1);
	}
	
	public void setColorBtnOn(int c) {
		// The tint is added to the base resource colours each time, so repeated calls do not
		// stack.
		colorBtnOn = addColor(c, getResources().getColor(R.color.button_on));
		colorBound = addColor(c, getResources().getColor(R.color.button_bound));
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int yRange = mainAct.getYmax();
		// 5 buttons per row
		btnSize = Math.min(w / mainAct.MAX_X, h / yRange);
		btnLeft = (w - btnSize * mainAct.MAX_X) / 2;
		btnTop = (h - btnSize * yRange) / 2;
		btnStroke = Math.max(btnSize / 20, 3); 			
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int yRange = mainAct.getYmax();
		for(int y = 0; y < yRange; y++) {
			for(int x = 0; x < mainAct.MAX_X; x++) {
				drawButton(canvas, x, y, mainAct.getButtonState(x, y));
			}
		}
	}
 
	private void drawButton(Canvas canvas, int x, int y, int state) {
		paint.setColor(mainAct.isButtonOn(state) ? colorBtnOn : getResources().getColor(R.color.button_off));
		paint.setStyle(Paint.Style.FILL);
		int top = btnTop + btnSize * y;
		int left = btnLeft + btnSize * x;
		// Insetting each side by BTN_GAP leaves a 4-pixel gap between neighbouring cells.
		RectF rc = new RectF(left + BTN_GAP, top + BTN_GAP, 
							left + btnSize - BTN_GAP, top + btnSize - BTN_GAP); 
		canvas.drawRoundRect(rc, BTN_ROUND, BTN_ROUND, paint);
		
		paint.setStrokeWidth(1.0f);
		if(mainAct.isButtonPushed(state)) {
			paint.setStrokeWidth(btnStroke);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRoundRect(rc, BTN_ROUND, BTN_ROUND, paint);
		}
		else {
			paint.setStrokeWidth(2.0f);
			paint.setColor(mainAct.isButtonOn(state) ? colorBound : getResources().getColor(R.color.button_bound));
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRoundRect(rc, BTN_ROUND, BTN_ROUND, paint);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	 	if(!mainAct.isComplete) {
	   	 	// Uses floor so that a touch just left of or above the grid gives -1; a plain cast
	   	 	// would truncate it to cell 0.
	   	 	int bx = (int)Math.floor((event.getX() - btnLeft) / btnSize);
	    	int by = (int)Math.floor((event.getY() - btnTop) / btnSize);
	    	int id = mainAct.getButtonID(bx, by);
	    	int sta = mainAct.getButtonState(id);
	        // state bit 2 marks a pushed button
	        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	if(id >= 0) {
	        		mainAct.setButtonState(id, sta | mainAct.BTN_PUSH);
	        		btnPre = id;
	        		invalidate();
	        	}
	        	break;
	        case MotionEvent.ACTION_MOVE:
	        	// Sliding off cancels the press, and a later lift elsewhere does not click because
	        	// btnPre is -1.
	        	if(btnPre >= 0 && id != btnPre) {
	        		mainAct.setButtonState(btnPre, mainAct.getButtonState(btnPre) & ~mainAct.BTN_PUSH);
	        		btnPre = -1;
	        		invalidate();
	        	}
	        	break;
	        case MotionEvent.ACTION_UP:
	        	if(id >= 0 && id == btnPre) {
	        		mainAct.setButtonState(id, sta & ~mainAct.BTN_PUSH);
	        		mainAct.clickedButton(id);
	        		btnPre = -1;
	        		invalidate();
	        	}
	        	break;
	        }
    	}
        return true;
	}	
}
