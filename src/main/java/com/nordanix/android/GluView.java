/*
 * Hosts the OpenGL surface the game draws on and forwards key and touch input to native code
 * through GluJNI. init must run after construction: it publishes the static instance, chooses an
 * RGB565 configuration with GameLet's depth and stencil sizes, reports the same format to native
 * code and attaches a GameRenderer. The input handlers consume and drop events while GameLet is
 * missing or not ready. Key presses pass through keyStates so held keys are not repeated, and
 * touches follow a single-pointer path or a multi-pointer path keyed by pointer ID. When the
 * window turns GONE, native code is told its textures were lost.
 */
package com.nordanix.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class GluView extends GLSurfaceView 
{
    public static GluView instance = null;      // There is really only ever one GluView created ever.
        
    public static int m_glVersionMinor = 1;
    public static int m_glVersionMajor = 1;
    
	// START WORKAROUNDS FOR BUGGY XPERIA
	private static int KEYCODE_BUTTON_X = /* KeyEvent.KEYCODE_BUTTON_X */ 99;
	private static int KEYCODE_BUTTON_Y = /* KeyEvent.KEYCODE_BUTTON_Y */ 100;
	private static int KEYCODE_BUTTON_START = /* KeyEvent.KEYCODE_BUTTON_START */ 108;
	// END WORKAROUNDS FOR BUGGY XPERIA
	
	// set to true if the user presses a key while a key is not already depressed.
	// set to false when the KeyUp event comes along. This is necessary because
	// Android auto-repeats key events while it is held down.
	public boolean[] keyStates = new boolean[255];
	
	
	/**
	 * Created by init and handed to setRenderer; null before init.
	 */
	public GameRenderer m_renderer = null;
	
	// constants
	public static final int MAX_TOUCHES = 4;
	
	/**
	 * The low 8 bits of getAction() hold the action and the bits above hold the pointer index. For
	 * example, 0x0105 gives action 5 (pointer down) for pointer index 1. The values 5 and 6 match
	 * MotionEvent's pointer down and up.
	 */
	public static final int MT_ACTION_MASK = 0xff;
    public static final int MT_ACTION_SHIFT = 8; 
	public static final int ACTION_MT_POINTER_DOWN	= 5;    
	public static final int ACTION_MT_POINTER_UP = 6; 
	
	/**
	 * Layout constructor; it gives the view the R.id.gameview id.
	 */
	public GluView(Context context, AttributeSet attrs)
	{
		super(context);   
		setId(R.id.gameview);  
	}
	
	public GluView(Context context) 
	{
		super(context);
	}
    
    /**
     * Must run once after construction, before the view is shown, because canDisplayInterface and
     * the renderer depend on it.
     */
    public void init()
    {
        instance = this;
        
        m_renderer=new GameRenderer();
        
        // GLSurfaceView requires the config chooser to be set before setRenderer. The native side
        // is given the same colour format and sizes in the next call so both agree on the surface.
        setEGLConfigChooser(5,6,5,0,GameLet.GL_DEPTH_SIZE,GameLet.GL_STENCIL_SIZE); // set this to tell EGL that the colors should be exactly this.
        
        GluJNI.initGLAttributes(GluJNI.COLOR_RGB565, 1, 1, GameLet.GL_DEPTH_SIZE, GameLet.GL_STENCIL_SIZE);
        
        setRenderer(m_renderer);
        
        // Focusable in touch mode as well, so key events keep arriving after the user touches the
        // screen.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
    	super.onLayout(changed, left, top, right, bottom);
    	Debug.log("~~ onLayout("+changed+", "+left+", "+top+", "+right+",  "+bottom+")");
    }
	
    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	Debug.log("Calling setMeasuredDimension("+getMeasuredWidth()+", "+(getMeasuredHeight()-GluAds.m_adHeight)+") in game");
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());    	
    }
    
    /**
     * Forgets all held keys, so the next press of any key is forwarded even if its key-up was
     * never seen.
     */
    public void resetKeyStates()
    {
    	for(int i=0; i<keyStates.length; i++)
    	{
    		keyStates[i]=false;
    	}
    }
    
    @Override
    public void onWindowFocusChanged(boolean b)
    {
    	Debug.log("~~ onWindowFocusChanged("+b+")");
    	super.onWindowFocusChanged(b);
    }
    
    @Override
    public void onStartTemporaryDetach()
    {
    	Debug.log("~~ onStartTemporaryDetach()");
    	super.onStartTemporaryDetach();
    }
    
    @Override
    public void onFinishTemporaryDetach()
    {
    	Debug.log("~~ onFinishTemporaryDetach()");
    	super.onFinishTemporaryDetach();
    }
    
    @Override
    public void onDetachedFromWindow()
    {
    	Debug.log("~~ onDetachedFromWindow()");
    	super.onDetachedFromWindow();
    }
    
    @Override
    public void onAttachedToWindow()
    {
    	Debug.log("~~ onAttachedToWindow()");
    	super.onAttachedToWindow();
    }
    
    @Override
    public void onWindowVisibilityChanged(int visibility)
    {
    	Debug.log("~~ onWindowVisibilityChanged("+visibility+")");
    	super.onWindowVisibilityChanged(visibility);
    	// Texture loss is reported only once native code is ready. INVISIBLE does not report it;
    	// only GONE does.
    	if(GameLet.instance!=null && GameLet.instance.nativeNotReady()==false)
    	{
    	    if(visibility == View.GONE)
            {
                Debug.log("The system destroyed your GL textures. You will have to bring them back upon resuming from this.");
                GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_GL_TEXTURES_LOST);
            }
    	}
    }
    

	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		// Returning true consumes the event, so keys arriving before native code is ready are
		// dropped instead of going to the system.
		if(GameLet.instance==null)
		{
			return true;
		}
		else
		if(GameLet.instance.nativeNotReady())
		{
			return true;
		}
		
		// Codes outside 0-254 skip the repeat table but are still handled below.
		if(keyCode >= 0 && keyCode < 255)
		{
			keyStates[keyCode] = false;
		}
		
        // On Xperia every key is handled here and the generic switch below is skipped. X and Y are
        // sent as the d-pad's up and down, and the start key or menu returns false so the system
        // still sees it.
        if( GameLet.isXperia() )
        {
        	if( keyCode == KEYCODE_BUTTON_X )
        	{
        		GluJNI.keyReleased(KeyEvent.KEYCODE_DPAD_UP);
        	}
        	else
        	if( keyCode == KEYCODE_BUTTON_Y )
        	{
        		GluJNI.keyReleased(KeyEvent.KEYCODE_DPAD_DOWN);
        	}
        	else
        	if( keyCode == KeyEvent.KEYCODE_DPAD_CENTER )
        	{
        		GluJNI.keyReleased(KeyEvent.KEYCODE_DPAD_CENTER);
        	}
        	else
        	if( keyCode == KEYCODE_BUTTON_START || keyCode == KeyEvent.KEYCODE_MENU)
        	{
        		GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_INGAME_PAUSE);
        		return false;
        	}
        	else
        	{
        		GluJNI.keyReleased(keyCode);
        	}
        	return true;
        }
		
		// Releasing menu pauses the game instead of sending a key release, although onKeyDown
		// forwarded its press as a key press.
		switch(keyCode)
		{
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_ENTER:
        	GluJNI.keyReleased( keyCode );
        	return true;
            
        case KeyEvent.KEYCODE_MENU:
       		GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_INGAME_PAUSE);
        	return true;
		}
		
		// digits and letters are passed through as raw key codes
		if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 || keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
		{
			GluJNI.keyReleased(keyCode);
			return true;
		}
		
		// Any other key returns false so the system can handle it.
		return false;
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
        if(GameLet.instance==null)
        {
            return true;
        }
        else
        if(GameLet.instance.nativeNotReady())
        {
            return true;
        }

		if(keyCode >= 0 && keyCode < 255)
		{
			// A second key-down before the key-up is an auto-repeat and is consumed without
			// reaching native code.
			if(keyStates[keyCode])
			{
				return true;	// don't natively repeat
			}
			keyStates[keyCode] = true;
		}
		
        // When GameLet.isXperia() is true, presses mirror onKeyUp: X and Y become d-pad up and
        // down. The start key returns false without telling native code, but keyStates still marks
        // it held.
        if( GameLet.isXperia() )
        {
        	if( keyCode == KEYCODE_BUTTON_X )
        	{
        		GluJNI.keyPressed(KeyEvent.KEYCODE_DPAD_UP);
        	}
        	else
        	if( keyCode == KEYCODE_BUTTON_Y )
        	{
        		GluJNI.keyPressed(KeyEvent.KEYCODE_DPAD_DOWN);
        	}
        	else
        	if( keyCode == KeyEvent.KEYCODE_DPAD_CENTER )
        	{
        		GluJNI.keyPressed(KeyEvent.KEYCODE_DPAD_CENTER);
        	}
        	else
        	if( keyCode == KEYCODE_BUTTON_START)
        	{
        	    return false;
        	}
        	else
        	{
        		GluJNI.keyPressed(keyCode);
        	}
        	return true;
        }
		
		
		switch(keyCode)
		{
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_ENTER:
       	case KeyEvent.KEYCODE_MENU:
       		GluJNI.keyPressed( keyCode );
       		// After the press is forwarded, Enter also dismisses the soft keyboard.
       		if( keyCode == KeyEvent.KEYCODE_ENTER )
       		{
       		    GluUtil.hideKeyboard();
       		}
        	return true;
		}
		
		// digits and letters are passed through as raw key codes
		if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 || keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
		{
			GluJNI.keyPressed(keyCode);
			return true;
		}
		
		return false;
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{	    
        if(GameLet.instance==null)
        {
            return true;
        }
        else
        if(GameLet.instance.nativeNotReady())
        {
            return true;
        }
        
	    // While a web view is open, touches do not reach the game. A touch-down closes the web
	    // view, and that gesture is not forwarded.
	    if(GameLet.instance.m_webViewOpen)
	    {
	        if(event.getAction()==MotionEvent.ACTION_DOWN)
	        {
	            GameLet.instance.closeWebView();
	        }
	    }
	    else
	    {
    	    // Which pointer index does the action belong to?
            int actionPointerIndex = event.getAction() >> MT_ACTION_SHIFT;
            int trueAction = event.getAction() & MT_ACTION_MASK;
    
            // Without multi-touch, every event is reported as pointer 0 at the primary
            // coordinates.
            if(!GameLet.instance.m_multiTouchSupported)
            {
                switch(trueAction)
                {
                case MotionEvent.ACTION_DOWN:
                    GluJNI.pointerPressed((int)event.getX(), (int)event.getY(), 0);
                    break;
                case MotionEvent.ACTION_UP:
                    GluJNI.pointerReleased((int)event.getX(), (int)event.getY(), 0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    GluJNI.pointerDragged((int)event.getX(), (int)event.getY(), 0);
                    break;
                default:
                    // we're not interested in anything else
                    break;
                }
            }
            else
            {
                switch(trueAction)
                {
                // The first finger down and the last finger up use the ID of pointer index 0.
                case MotionEvent.ACTION_DOWN:
                    GluJNI.pointerPressed((int)event.getX(), (int)event.getY(), GluUtil.reflectedMotionEventGetPointerId(event,0));
                    break;
                case MotionEvent.ACTION_UP:
                    GluJNI.pointerReleased((int)event.getX(), (int)event.getY(), GluUtil.reflectedMotionEventGetPointerId(event,0));
                    break;
                case MotionEvent.ACTION_MOVE:
                case ACTION_MT_POINTER_DOWN:
                case ACTION_MT_POINTER_UP:
                    // A move reports every pointer, while a secondary down or up reports only the
                    // pointer at actionPointerIndex. IDs of MAX_TOUCHES (4) or more are skipped.
                    final int eventCount = GluUtil.reflectedMotionEventGetPointerCount(event);
                    for (int i=0; i < eventCount; i++) 
                    {
                        int pointerId = GluUtil.reflectedMotionEventGetPointerId(event,i);
                        if(pointerId<MAX_TOUCHES)
                        {
                            if ((i == actionPointerIndex) || (trueAction == MotionEvent.ACTION_MOVE)) 
                            { 
                                if(trueAction == MotionEvent.ACTION_MOVE)
                                {
                                    GluJNI.pointerDragged(GluUtil.reflectedMotionEventGetX(event,i), GluUtil.reflectedMotionEventGetY(event,i), pointerId);
                                }
                                else
                                {
                                    if(trueAction == ACTION_MT_POINTER_UP)
                                    {
                                        GluJNI.pointerReleased(GluUtil.reflectedMotionEventGetX(event,i), GluUtil.reflectedMotionEventGetY(event,i), pointerId);
                                    }
                                    else
                                    if(trueAction == ACTION_MT_POINTER_DOWN)
                                    {
                                        GluJNI.pointerPressed(GluUtil.reflectedMotionEventGetX(event,i), GluUtil.reflectedMotionEventGetY(event,i), pointerId);
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    // we're not interested in anything else
                    break;
                }
            }
	    }
        // Touches are always consumed, including the ones dropped above.
        return true;
	}
	
	
	
}
