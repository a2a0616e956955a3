/*
 * Turns a full-size layer over a video into a gesture surface. Taps toggle a side toolbar, and
 * horizontal drags seek once a duration is set. Vertical drags along the left or right fifth
 * change window brightness or music volume. Holding still for 300 ms either resets the playback
 * rate or enters a temporary fast-play mode. On each ACTION_DOWN, dispatchTouchEvent decides
 * whether the gesture goes to the GestureDetector callbacks, which share start coordinates and
 * mode flags reset in onDown, or to the children; playback itself is left to an OnEventListener.
 * onFloat moves the view into a VideoFloatGroup, as a system overlay when drawing over other apps
 * is allowed, and onFloatClose puts it back into the parent it left.
 */
package moe.zalrefen;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import browser.adapter.SimpleTextAdapter;
import browser.utils.Utils;
import browser.webkit.StatusColor;

import java.math.BigDecimal;
import java.util.Arrays;

import moe.browser.R;

import utils.MLog;

/**
 * Acts as its own gesture listener, as the click listener for the toolbar buttons, as the delayed
 * hold task (Runnable) and as the close listener of the floating group it creates.
 */
public class VideoTouchGroup extends FrameLayout
implements GestureDetector.OnGestureListener,GestureDetector.OnDoubleTapListener,View.OnClickListener,Runnable, VideoFloatGroup.OnCloseListener
{
	/**
	 * Every callback checks this for null, so without a listener the view still draws and toggles
	 * its toolbar, but play clicks, seeks and rate choices reach nothing.
	 */
	private OnEventListener mEvent;
	private ImageView playButton;
	private TextView playRate;
	private TextView orientation;
	private TextView floatButton;
	private GestureDetector mGestureDetector;
	/**
	 * Pixel height of the system status bar; a touch whose raw y lies inside it is left to the
	 * children.
	 */
	private float status_bar_size;
	/**
	 * True when floating is disabled; the gesture zone then spans the full height, and touches the
	 * children ignore are still reported as consumed.
	 */
	private boolean interceptTouch;
	private boolean move;
	private boolean firstMove;
	/**
	 * Set only by a successful setRate; gates the 300 ms hold timer and every rate gesture.
	 */
	private boolean canRate;
	/**
	 * rate is the rate kept after a release; newRate is the rate shown while holding, and it is
	 * committed to rate only when the hold began in the middle 60% of the width.
	 */
	private float rate=1f;
	private float newRate;
	/**
	 * Set by setDuration; seeking also needs duration above zero.
	 */
	private boolean canseekable;
	/**
	 * Value returned by onSeekStart when a seek drag begins; -1 selects relative seeking.
	 */
	private int seekStart;
	private AudioManager audio;
	private TextView tips;
	private TextView rate_view;
	/**
	 * sx and sy hold the down position used as the origin of every drag delta; offsetY is the y
	 * limit from onLayout at and below which touches are not intercepted.
	 */
	private float sx,sy,offsetY;
	/**
	 * Music stream volume captured when a volume drag begins; drag deltas are applied to this
	 * value.
	 */
	private int volume;
	/**
	 * Zero until setSize; getVideoWidth and getVideoHeight then fall back to 16:9.
	 */
	private int vWidth,vHeight;
	/**
	 * Rate entered by a hold, and the centre of the drag scale in onScroll.
	 */
	private final float DEFAULT_SPEED=3f;
	/**
	 * inited becomes true at the end of init, which switches addView into its reordering mode.
	 */
	private boolean isVideo,floatVideo,inited;
	/**
	 * 0 seek, 1 brightness, 2 volume, 3 none; chosen once per gesture on its first scroll.
	 */
	private int scrollState;
	private Runnable hideToolbar=new HideToolbar();
	private Runnable tips_invisible=new TipsInVisible();
	private ViewGroup tipGroup;
	private int duration;
	/**
	 * Group the view sat in before floating; onFloatClose re-adds the view there, so it relies on
	 * onFloat having run first.
	 */
	private ViewGroup parent;
	/**
	 * Orientation the activity requested before floating, restored when the float closes.
	 */
	private int requestedOrientation;
	/**
	 * Window brightness in the 0..1 range at the start of a brightness drag.
	 */
	private float brightness;
	/**
	 * Last seek position from onScroll, handed to onSeekStop on release.
	 */
	private int position;
	/**
	 * longTimeout is set whenever the hold timer fires and suppresses the single tap; longPress is
	 * set only when fast-play mode is entered.
	 */
	private boolean longTimeout;
	private boolean longPress;
	/**
	 * True when the down event lies strictly between 20% and 80% of the width.
	 */
	private boolean canLockRate;
	/**
	 * Decided on ACTION_DOWN and kept for the rest of that gesture.
	 */
	private boolean intercept;
	/**
	 * fadeSize is a 16 dp band at each side edge where touches go to the children.
	 */
	private float fadeSize,bottomHeight;
	public VideoTouchGroup(Context context)
	{
		super(context);		
		init();
	}

	public VideoTouchGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	/**
	 * Builds the controls: rate_view at top centre, tips at centre, a vertical column at the right
	 * edge holding the rate, rotate and float buttons, and a centred play button. Long press is
	 * disabled in the detector because the hold is detected by the 300 ms Runnable posted in
	 * onDown.
	 */
	private void init()
	{
		setFocusableInTouchMode(true);
    	mGestureDetector=new GestureDetector(this);
		mGestureDetector.setOnDoubleTapListener(this);
		mGestureDetector.setIsLongpressEnabled(false);
		audio=(AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

		FrameLayout.LayoutParams r_params=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		r_params.gravity=Gravity.CENTER_HORIZONTAL|Gravity.TOP;
		addView(rate_view=new TextView(getContext()),r_params);
		rate_view.setTextColor(getContext().getColor(R.color.accent));
		rate_view.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		rate_view.setVisibility(View.INVISIBLE);
		rate_view.setBackgroundResource(R.drawable.round_tip_background);
		
		LayoutParams params=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params.gravity=Gravity.CENTER;
		params.topMargin=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,getResources().getDisplayMetrics());
		addView(tips=new TextView(getContext()),params);
		tips.setTextColor(getContext().getColor(R.color.accent));
		tips.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		tips.setVisibility(View.INVISIBLE);
		tips.setBackgroundResource(R.drawable.round_tip_background);
		
		LinearLayout ll=new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams rateParams=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		rateParams.gravity=Gravity.CENTER_VERTICAL|Gravity.END;
		rateParams.rightMargin=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16,getResources().getDisplayMetrics());
		addView(ll,rateParams);
		ll.addView(playRate=new TextView(getContext()));
		playRate.setTextColor(R.color.accent);
		playRate.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		playRate.setText("变速");
		playRate.setBackgroundResource(R.drawable.ripple_borderless);
		playRate.setOnClickListener(this);
		playRate.setId(R.id.rate);
		playRate.setTextColor(Color.WHITE);
		playRate.setShadowLayer(1.5f,0,0,Color.BLACK);
		playRate.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		bottomHeight=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,52,getResources().getDisplayMetrics());
		fadeSize=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16,getResources().getDisplayMetrics());
		// Looks up the platform's own status_bar_height dimension by name.
		status_bar_size=getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height","dimen","android"));
		ll.addView(orientation=new TextView(getContext()));
		orientation.setText("旋转");
		orientation.setOnClickListener(this);
		orientation.setId(R.id.orientation);
		orientation.setVisibility(View.GONE);
		
		ll.addView(floatButton=new TextView(getContext()));
		floatButton.setText("小窗");
		floatButton.setOnClickListener(this);
		floatButton.setId(R.id.floatElement);
		floatButton.setTextColor(Color.WHITE);
		floatButton.setShadowLayer(1.5f,0,0,Color.BLACK);
		floatButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		floatButton.setBackgroundResource(R.drawable.ripple_borderless);
		floatButton.setVisibility(View.GONE);
		
		// The whole column is tipGroup; showToolbar and HideToolbar toggle it as one unit.
		this.tipGroup=ll;
		this.tipGroup.setVisibility(View.GONE);
		orientation.setTextColor(Color.WHITE);
		orientation.setShadowLayer(1.5f,0,0,Color.BLACK);
		orientation.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		orientation.setBackgroundResource(R.drawable.ripple_borderless);
		
		playRate.setVisibility(View.GONE);
		
		playButton=new ImageView(getContext());
		playButton.setImageResource(moe.zendezo.R.drawable.ic_play_circle_outline);
		playButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		FrameLayout.LayoutParams playParams=new LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,60,getResources().getDisplayMetrics()),(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,60,getResources().getDisplayMetrics()));
		playParams.gravity=Gravity.CENTER;
		playButton.setVisibility(View.INVISIBLE);
		playButton.setId(R.id.play);
		playButton.setOnClickListener(this);
		playButton.setBackgroundResource(R.drawable.ripple_borderless);
		addView(playButton,playParams);
		
		// Set last so the controls above are added with normal indexing.
		inited=true;
	}

	/**
	 * Posting hideToolbar here hides the toolbar column on the next message loop pass, whatever
	 * the value of show.
	 */
	public void showPlayButton(boolean show)
	{
		playButton.setVisibility(show ?View.VISIBLE :View.INVISIBLE);
		removeCallbacks(hideToolbar);
		post(hideToolbar);
	}

	/**
	 * The size goes to checkState, which may lock the activity orientation from this aspect ratio.
	 */
	public void setSize(int w,int h)
	{
		vWidth=w;
		vHeight=h;
		checkState();
	}

	/**
	 * Empty override: a call to remove all children does nothing, so the built-in controls and
	 * added children stay in place.
	 */
	@Override
    public void removeAllViews()
    {
        
    }

    /**
     * Empty like removeAllViews, so layout-time bulk removal leaves every child attached.
     */
    @Override
    public void removeAllViewsInLayout()
    {
        
    }

	/**
	 * Number of children added after init, which is also the next insertion index; the first added
	 * child goes to index 0, the second to 1, and the built-ins shift up behind them.
	 */
	private int count=0;
	// children added after init are placed below the built-in controls, in insertion order
	@Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		if(inited)
		{
			index=count;
			count++;
		}
		super.addView(child, index, params);
	}
	

	/**
	 * Runs 300 ms after onDown when canRate is set; scrolling and release remove it first, so it
	 * fires only for a still hold.
	 */
	@Override
	public void run()
	{
		onLongPress(null);
	}

	/**
	 * Disabling floating also turns interceptTouch on, which changes offsetY at the next layout
	 * pass.
	 */
	public void setFloatEnabled(boolean enabled)
	{
		interceptTouch=!enabled;
		findViewById(R.id.floatElement).setVisibility(enabled ?VISIBLE: GONE);
	}

	/**
	 * With isVideo false, dispatchTouchEvent passes every event straight to the children.
	 */
	public void setIsVideo(boolean isvideo)
	{
		isVideo=isvideo;
		checkState();
	}

	public void setDuration(int duration)
	{
		canseekable=true;
		this.duration=duration;
	}

	/**
	 * Returns the insets unchanged without calling the superclass, so the FrameLayout inset
	 * handling does not run.
	 */
	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets)
	{
		return insets;
	}

	/**
	 * Example: height 1000 with interceptTouch false gives 1000/3*2 = 333*2 = 666 by integer
	 * division, so touches at y 666 or lower go to the children.
	 */
	@Override
	protected void onLayout(boolean changed,int left,int top,int right,int bottom){
		super.onLayout(changed,left,top,right,bottom);
		if(interceptTouch){
			offsetY=getHeight();
		}
		else
		{
			offsetY=getHeight()/3*2;
		}
	}
	/**
	 * Offers a copy of the event, shifted into each child's coordinates, from the topmost child
	 * down to index 1, and stops at the first child that consumes it; each copy is recycled.
	 */
	private boolean dispatchEvent(MotionEvent ev){
		int count=getChildCount();
		for(int i=count-1;i>0;i--){
			View child=getChildAt(i);
			MotionEvent me=MotionEvent.obtain(ev);
			me.offsetLocation(-child.getLeft(),-child.getTop());
			if(child.dispatchTouchEvent(me)){
				me.recycle();
				return true;
			}
			me.recycle();
		}
		return false;
	}
	/**
	 * Walks visible children from the topmost down to index 1 and reports a hit only for a child
	 * whose size differs from this view, so full-size layers do not block gestures; bounds are
	 * half-open, so an x equal to the right edge is outside.
	 */
	public boolean hasChildAtPoint(float x,float y){
		final int childCount = getChildCount();
		for(int i=childCount-1;i>0;i--){
			View child=getChildAt(i);
			if(child.getVisibility()!=View.VISIBLE){
				continue;
			}
			if(child.getWidth()!=getWidth()||child.getHeight()!=getHeight()){
				int childLeft = child.getLeft();
				int childTop = child.getTop();
				int childRight = child.getRight();
				int childBottom = child.getBottom();
				if (x >= childLeft && x < childRight
						&& y >= childTop && y < childBottom) {
					MLog.log(child.toString());
					return true;
				}
			}
		}
		return false;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if(!isVideo||floatVideo){
			return super.dispatchTouchEvent(ev);
		}
		// A visible play button, a hit on a smaller visible child, a touch in the status bar band,
		// at or below offsetY, or within fadeSize of either side all leave the gesture to the
		// children.
		if(ev.getActionMasked()==MotionEvent.ACTION_DOWN){
			if(playButton.getVisibility()==VISIBLE){
				intercept=false;
			}
			else{
				if(hasChildAtPoint(ev.getX(),ev.getY())){
					intercept=false;
				}
				else{
					if(ev.getRawY()>status_bar_size&&ev.getY()<offsetY&&ev.getX()>fadeSize&&ev.getX()<getWidth()-fadeSize){
						intercept=true;
					}
					else{
						intercept=false;
					}
				}
			}
		}
		if(intercept){
		mGestureDetector.onTouchEvent(ev);

		// On release the hold timer is cancelled. Example: rate 1, a hold at 50% of the width
		// dragged to 6.0X and released stores 6.0 as rate and shows 6.0X. A hold that began
		// outside the middle band drops newRate back to rate. Either way the listener gets rate.
		if(ev.getActionMasked()==MotionEvent.ACTION_UP||ev.getActionMasked()==MotionEvent.ACTION_CANCEL){
			removeCallbacks(this);
			if(canRate&&longPress&&mEvent!=null){
				rate_view.setVisibility(INVISIBLE);
				if(canLockRate){
					playRate.setText(newRate+"X");
					setTipsText("已锁定"+playRate.getText());
					showTips(1000);
					rate=newRate;
				}
				else{
					playRate.setText(rate+"X");
					newRate=rate;
				}
				mEvent.onRate(rate);
			}
			else{
				dismissTips();
			}
			// onSeekStop is sent only when the drag was a seek.
			if(move&&scrollState==0&&mEvent!=null){
				mEvent.onSeekStop(position);
			}
		}
		return true;
		}
		else{
		// Unintercepted gestures go to the children; returning true under interceptTouch keeps
		// later events of the gesture coming here.
		boolean handled=super.dispatchTouchEvent(ev);
		return interceptTouch||handled;
		}
	}
	public float getRate()
	{
		return rate;
	}
	public float getNewRate(){
		return newRate;
	}
	/**
	 * A string that does not parse leaves every field unchanged because the exception is
	 * swallowed; a parsed value enables rate gestures and shows the rate button.
	 */
	public void setRate(String rate)
	{
		try
		{
			this.rate=Float.parseFloat(rate);
			canRate = true;
			playRate.setVisibility(VISIBLE);
			setRateText(this.rate);
		}
		catch(Exception e)
		{
		}
	}

	public void setRateText(float rate)
	{
		playRate.setText(rate + "X");
	}

	/**
	 * Any button click first restarts a 3.5 s toolbar timeout.
	 */
	@Override
	public void onClick(View v)
	{
		showToolbar(3500);
		switch(v.getId())
		{
			case	R.id.play:
				if(mEvent!=null)
				{
					mEvent.onPlay();
				}
				break;
			// Only portrait and landscape are toggled; other configuration values do nothing.
			case	R.id.orientation:
				switch(getResources().getConfiguration().orientation)
				{
					case 	Configuration.ORIENTATION_PORTRAIT:
						((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						break;
					case 	Configuration.ORIENTATION_LANDSCAPE:
						((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						break;
				}
				break;
			// Choosing an entry notifies the listener first, then setRate stores it; with no
			// listener the popup only closes.
			case	R.id.rate:
				final String rates[]={"8","6","4","3","2","1.5","1","0.5","0.1"};

				final ListPopupWindow popup = new ListPopupWindow(getContext());
				popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
				popup.setAnchorView(v);
				popup.setModal(true);
				popup.setWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,100,getResources().getDisplayMetrics()));
				popup.setAdapter(new SimpleTextAdapter(Arrays.asList(rates),R.layout.list_item_view));
				popup.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent, View view, final int position, long id){
							popup.dismiss();
							if(mEvent!=null)
							{
								mEvent.onRate(Float.parseFloat(rates[position]));
								setRate(rates[position]);
							}
						}
					});
				// Shifts the popup sideways by the button width.
				popup.setHorizontalOffset(v.getWidth());
				popup.show();
				break;
			case R.id.floatElement:
				onFloat();
				break;
		}
	}

	/**
	 * Clears the brightness override and orientation lock left by gestures and checkState; this
	 * also runs when onFloat removes the view from its parent.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		WindowManager.LayoutParams params=((Activity)getContext()).getWindow().getAttributes();
		params.screenBrightness=WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		((Activity)getContext()).getWindow().setAttributes(params);
		((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e){
		// A tap ending a hold that fired the timer is ignored.
		if(longTimeout){
		 	return false;
		}
		// With the toolbar hidden, the tap reaches the children and then shows the toolbar for 3
		// s; with it shown, the tap only hides it.
		if(tipGroup.getVisibility()!=View.VISIBLE)
		{
			// e is the down event; it is replayed to the children, followed by a copy turned into
			// ACTION_UP, to form a full tap.
			super.dispatchTouchEvent(e);
			MotionEvent me=MotionEvent.obtain(e);
			me.setAction(MotionEvent.ACTION_UP);
			super.dispatchTouchEvent(me);
			me.recycle();
			showToolbar(3000);
		}
		else
		{
			dismissToolbar();
		}
		return true;
	}

	/**
	 * The listener's result is handed back to the detector; without a listener the double tap
	 * counts as consumed.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e){
		if(mEvent!=null){
			return mEvent.onDoubleTap(this);
		}
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e){
		return false;
	}

	/**
	 * Resets per-gesture state, and scrollState stays 3 until the first scroll picks a mode.
	 * Example: width 1000 and down x 150 give canLockRate false, since 150 is below 200.
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
		move=false;
		firstMove=true;
		longPress=false;
		longTimeout=false;
		scrollState=3;
		sx=e.getX();
		sy=e.getY();
		tips.setVisibility(View.INVISIBLE);
		removeCallbacks(tips_invisible);
		canLockRate=e.getX()>getWidth()*0.2f&&e.getX()<getWidth()*0.8f;
		if(canRate)
		{
			postDelayed(this, 300);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
	{
		// In fast-play mode a drag changes the rate only when the hold started in the middle band;
		// otherwise the rate stays at 3X. Returning true keeps the scroll mode from being chosen.
		if(canRate&&longPress){
			if(canLockRate){
				// Example, width 1000: dragging +150 px gives 3 + 3 = 6.0X, +37 px gives 3.37
				// floored to 3.3X, and -130 px gives 0.4, which is clamped to 0.5X; from +350 px
				// the rate is capped at 10.
				float distance =(e2.getX()-sx)/getWidth()*20;
				BigDecimal speed=new BigDecimal(DEFAULT_SPEED+distance).setScale(1,BigDecimal.ROUND_FLOOR);
				newRate=Math.min(10,Math.max(0.5f,speed.floatValue()));
				rate_view.setText(String.format("%.1fX",newRate));
				if(mEvent!=null){
					mEvent.onRate(newRate);
				}
				
			}
			return true;
		}
		// Any other scroll cancels the pending hold.
		removeCallbacks(this);
		move=true;
		// The mode is chosen once, from the first scroll's direction and the down x. A
		// horizontal-dominant drag seeks when seeking is possible; otherwise the left fifth sets
		// brightness, the right fifth sets volume and the middle does nothing. A horizontal drag
		// on an unseekable video falls through to the side checks.
		if(firstMove)
		{
			firstMove=false;
			if(Math.abs(e2.getX()-sx)>Math.abs(e2.getY()-sy)&&canseekable&&duration>0){
				scrollState=0;
				if(mEvent!=null)
				{
					seekStart=mEvent.onSeekStart();
				}
			}
			else if(sx < getWidth() * 0.2f)
			{
				scrollState = 1;
				try {
					WindowManager.LayoutParams params=((Activity) getContext()).getWindow().getAttributes();
					brightness = params.screenBrightness;
					// BRIGHTNESS_OVERRIDE_NONE means the window follows the system setting, whose
					// 0..255 value is scaled to 0..1; for example 128 becomes about 0.502.
					if (brightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE)
					{
						// read current brightness if not specified in window params
						try {
						brightness = Settings.System.getInt(getContext().getContentResolver(),
								Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
						} catch (Settings.SettingNotFoundException e) {
							try {
								brightness = Settings.System.getFloat(getContext().getContentResolver(),
																   "screen_brightness_float");
							} catch (Settings.SettingNotFoundException notFound) {
								brightness = -1;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (brightness == -1) {
					// Default to half of the brightness
					brightness = 0.5f;
				}
			}
			else if(sx>getWidth()*0.8f){
				scrollState=2;
				volume=audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			}
			else{
				scrollState=3;
			}
			// Tips appear only when a mode was chosen.
			if(scrollState!=3){
				tips.setVisibility(VISIBLE);
			}
		}
		switch(scrollState){
			case 0:{
				// One full width of drag equals 300000 units; example: width 1080 and a 540 px
				// drag give 150000.
				int distance =(int)((e2.getX()-sx)/getWidth()*300000);
				if(mEvent!=null){
					// An onSeekStart result of -1 means relative mode: the signed offset is
					// clamped to plus or minus duration, shown with its sign, and the raw distance
					// is passed on. Otherwise the mode is absolute: seekStart 60000 plus 150000
					// gives 210000, clamped to 0..duration.
					if(seekStart==-1){
						position=Math.min(duration,Math.max(distance,-duration));
						setTipsText((position>=0?"+":"-")+Utils.getTime(position)+"/"+ Utils.getTime(duration));
						mEvent.onSeeking(distance);
					}
					else{
						position=Math.min(duration,Math.max(0,seekStart+distance));
						tips.setText(Utils.getTime(position)+ "/" + Utils.getTime(duration));
						mEvent.onSeeking(position);
					}

				}
				break;
							}
			case 1:{
				WindowManager.LayoutParams params=((Activity) getContext()).getWindow().getAttributes();
				// Dragging three quarters of the height spans the full range, and upward drags
				// brighten; example: height 800 gives a divisor of 600, so dragging up 300 px from
				// 0.4 reaches 0.9.
				params.screenBrightness = brightness - (e2.getY() - sy) / (getHeight()/4.0f*3);
				params.screenBrightness=Math.min(1,Math.max(0,params.screenBrightness));
				((Activity) getContext()).getWindow().setAttributes(params);
				setTipsText("亮度："+Utils.formatFloat(params.screenBrightness*100)+"%");
				if(mEvent!=null){
					mEvent.onScreenBrightness(params.screenBrightness);
				}
				break;
								}
			case 2:{
				// Uses the same scale for volume, with the step truncated toward zero; example:
				// max 15 and height 800, dragging up 300 px gives -7.5, which becomes -7, so the
				// volume rises by 7.
				int vol=volume-(int)((e2.getY()-sy)/(getHeight()/4.0f*3)*(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
				int max=audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				vol=Math.min(Math.max(0,vol),max);
				// Flags 0 set the level without showing system volume UI.
				audio.setStreamVolume(AudioManager.STREAM_MUSIC,vol,0);
				setTipsText("音量："+Utils.formatFloat((float)vol/max*100)+"%");
				if(mEvent!=null){
					mEvent.onVolume(vol, max);
				}
				break;
					}
			default:
				break;
		}
		return true;
	}

	/**
	 * Reached through run() with a null event, not from the detector.
	 */
	@Override
	public void onLongPress(MotionEvent e){
		longTimeout=true;
		boolean handled=false;
		if(mEvent!=null){
			handled=mEvent.onLongPress(this);
		}
		// If the listener did not handle the hold, a rate other than 1 is reset to 1 with a tip,
		// while a rate of 1 enters fast-play at 3X shown in rate_view; the listener then gets
		// newRate, so 1 or 3.
		if(canRate&&!handled){
			if(rate!=1){
				rate=1;
				newRate=rate;
				setRate("1");
				setTipsText("已取消倍速");
				showTips(1000);
			}
			else{
				longPress=true;
				newRate=DEFAULT_SPEED;
				setRateText(newRate);
				rate_view.setText(String.format("%.1fX",newRate));
				rate_view.setVisibility(View.VISIBLE);
			}
			if(mEvent!=null){
				mEvent.onRate(newRate);
			}
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}

	/**
	 * Hides tips and toolbar, detaches from the parent and wraps the view in a new VideoFloatGroup
	 * sized to the video aspect.
	 */
	private void onFloat(){
		dismissTips();
		dismissToolbar();
		floatVideo=true;
		parent=(ViewGroup)getParent();
		Activity activity= (Activity) getContext();
		// Read before the removal, whose onDetachedFromWindow resets it to USER.
		requestedOrientation=activity.getRequestedOrientation();
		if(parent!=null){
			parent.removeView(this);
		}
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		if(mEvent!=null&&!mEvent.isGameMode()){
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		StatusColor.clearFlags(activity.getWindow().getDecorView(),View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		VideoFloatGroup vfg=new VideoFloatGroup(activity);
		vfg.setKeepScreenOn(true);
		vfg.addView(this,0);
		vfg.setBackgroundColor(Color.BLACK);
		vfg.setOnCloseListener(this);
		vfg.setSize(getVideoWidth(),getVideoHeight());
		if(Settings.canDrawOverlays(activity)){
			WindowManager wm=(WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams params=new WindowManager.LayoutParams();
			params.type=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			params.gravity=Gravity.START|Gravity.TOP;
			params.format= PixelFormat.RGBA_8888;
			params.flags=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				|WindowManager.LayoutParams.FLAG_DITHER|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
			DisplayMetrics dm=new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			// Example: a 1080x2340 display gives 1080/3*2 = 720 wide, and the default 16:9 gives
			// 720/16*9 = 405 high.
			params.width=Math.min(dm.widthPixels,dm.heightPixels)/3*2;
			params.height=(int)((float)params.width/vfg.getVideoWidth()*vfg.getVideoHeight());
			vfg.setTranslationY(0);
			wm.addView(vfg,params);
			vfg.setWindow(wm,params);
		}
		else{
			// Without overlay permission, the float group goes into the old parent with
			// wrap_content.
			parent.addView(vfg,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Reverses onFloat: detaches from the float group, removes that group from its parent or from
	 * the window manager, restores orientation and fullscreen flags, then re-adds this view
	 * filling the stored parent.
	 */
	@Override
	public void onFloatClose(VideoFloatGroup v){
		floatVideo=false;
		v.removeView(this);
		Activity activity=(Activity) getContext();
		if(v.getParent() instanceof ViewGroup){
			((ViewGroup) v.getParent()).removeView(v);
		}
		else{
			WindowManager wm=(WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			wm.removeViewImmediate(v);
		}
		activity.setRequestedOrientation(requestedOrientation);
		StatusColor.addFlags(activity.getWindow().getDecorView(),View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		parent.addView(this,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public boolean isFloat(){
		return floatVideo;
	}
	public int getVideoWidth(){
		return vWidth==0?16:vWidth;
	}

	public int getVideoHeight(){
		return vHeight==0?9:vHeight;
	}

	public void setOnEventListener(OnEventListener l){
		mEvent=l;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK&&mEvent!=null){
			return mEvent.onBack();
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The rotate button is shown only for a video filling the display. With a known size and an
	 * unlocked (USER) activity, it locks landscape for wider videos and portrait otherwise;
	 * example: 1920x1080 gives landscape and 720x1280 gives portrait. Once locked, later calls
	 * leave the orientation alone.
	 */
	private void checkState(){
		orientation.setVisibility((isVideo&&isFullscreen())? View.VISIBLE: View.GONE);
		Activity activity=(Activity)getContext();
		if(vWidth!=0&&vHeight!=0&&activity.getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_USER){
			activity.setRequestedOrientation(orientation.getVisibility()==VISIBLE?(vWidth>vHeight?ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT):ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}

	/**
	 * A match of either dimension with the display metrics counts as fullscreen.
	 */
	public boolean isFullscreen(){
		return getWidth()==getResources().getDisplayMetrics().widthPixels||getHeight()==getResources().getDisplayMetrics().heightPixels;
	}
	public void setTipsText(String text){
		tips.setText(text);
	}
	/**
	 * A timeout of zero or less leaves the tips visible until dismissed.
	 */
	public void showTips(int timeout){
		removeCallbacks(tips_invisible);
		tips.setVisibility(VISIBLE);
		if(timeout>0){
			postDelayed(tips_invisible,timeout);
		}
	}
	public void dismissTips(){
		removeCallbacks(tips_invisible);
		tips.setVisibility(GONE);
	}
	/**
	 * Each call replaces any pending hide, so the latest timeout wins.
	 */
	public void showToolbar(int timeout){
		tipGroup.setVisibility(VISIBLE);
		if(mEvent!=null){
			mEvent.onShowToolbar(true);
		}
		removeCallbacks(hideToolbar);
		if(timeout>0){
			postDelayed(hideToolbar,timeout);
		}
	}
	
	public void dismissToolbar(){
		removeCallbacks(hideToolbar);
		post(hideToolbar);
	}
	/**
	 * Each size change posts its own callback, and the listener hears the fullscreen state 100 ms
	 * later.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		checkState();
		postDelayed(new Runnable(){
				@Override
				public void run() {
					if(mEvent!=null){
						mEvent.onFullscreen(isFullscreen());
					}
				}
			},100);
	}

	/**
	 * Only the first five methods must be implemented; onLongPress returning true stops the rate
	 * reset and fast-play, and onBack's result becomes onKeyUp's.
	 */
	public interface OnEventListener{
		void onPlay();
		void onRate(float rate);
		void onSeeking(int offset);
		void onSeekStop(int offset);
		int onSeekStart();
		default void onVolume(int volume,int maxVolume){}
		default void onScreenBrightness(float screenBrightness){}
		default boolean onLongPress(VideoTouchGroup vtg){
			return false;
		}
		default boolean onDoubleTap(View v){
			return false;
		}
		default boolean isGameMode(){
			return false;
		}
		default boolean onBack(){
			return false;
		}
		default void onFullscreen(boolean isFullscreen){}
		default void onShowToolbar(boolean shown){}
	}

	/**
	 * Posted by showTips after its timeout; it hides the tips but keeps their layout space.
	 */
	class TipsInVisible implements Runnable{
		@Override
		public void run(){
			tips.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Hides the button column and tells the listener the toolbar is gone.
	 */
	class HideToolbar implements Runnable{

		@Override
		public void run(){
			tipGroup.setVisibility(View.GONE);
			if(mEvent!=null){
				mEvent.onShowToolbar(false);
			}
		}
	}
}
