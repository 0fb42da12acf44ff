/*
 * Acts as a web view that draws the settings tab itself. On that tab it draws a tiled background,
 * the widget collection, an about header and a rounded box of wrapped about text, and it reports
 * its own scroll range. On other tabs it draws the web page plus a progress bar. The layout sizes
 * are static, are scaled from G1 values in each constructor, and are shared by every instance. On
 * platform version 2.3 and above the settings tab keeps its own scroll offset, taken from touch
 * moves, and shifts the canvas by it while drawing.
 */
package com.nordanix.android;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Vector;

public class GlobalNavMainView extends BaseWebView 
{
	// Font sizes are measured in pixels
	public final static int g1_SECTION_TOP_MARGIN 	= 20;
	
	// padding from the edge of the settings div to the first line of text 
	public final static int g1_ROUND_RECT_PADDING 	= 9;
	
	// margin from each settings header to the top of the round rect
	public final static int g1_ROUND_RECT_MARGIN 	= 18;
	
	public final static int g1_ROUND_EDGE_RADIUS 	= 6;	
	public final static int g1_FONT_SIZE 			= 15;
	
	/**
	 * These defaults hold only until a constructor runs factorLayoutConstants; the field is
	 * static, so the newest instance's scaling applies to all instances.
	 */
	public static int ROUND_RECT_PADDING	= 9;
	public static int ROUND_RECT_MARGIN		= 18;
	public static int ROUND_EDGE_RADIUS 	= 18;
	public static int SECTION_TOP_MARGIN	= 20;
	public static int FONT_SIZE				= 18;
	public Paint m_textPaint 	= null;
	public Paint m_headerPaint = null;
	public Paint m_headerPaint2 = null;
	public String m_aboutText 	= null;
	public Vector<String> m_wrappedAboutText 	= null;
	public Paint m_roundRectPaint 				= null;
	public String m_aboutHeader 	= null;
	public int m_scrollOffset		= 0;
	
	public GlobalNavMainView() 
	{
		super( GlobalNavActivity.instance );
		Debug.log("~~ GlobalNavMainView created" );
		
		setId( 1201 );		
		
		setWebViewClient(new GNWebViewClient());

		// This must come before the paints and the widget collection are built, since both read
		// the scaled sizes.
		factorLayoutConstants();
		
		m_textPaint = new Paint();
		m_textPaint.setAntiAlias(true);
		m_textPaint.setTextSize(FONT_SIZE);		
		m_textPaint.setTextAlign( Paint.Align.CENTER );
		m_textPaint.setColor( 0xff000000 );

		// The header paint copies the text paint's size and anti-aliasing but is left-aligned and
		// bold; the white copy below is drawn one pixel lower as a shadow.
		m_headerPaint = new Paint(m_textPaint);
		m_headerPaint.setColor(0xff303030);
		m_headerPaint.setTextAlign( Paint.Align.LEFT );
		m_headerPaint.setFakeBoldText(true);
		
		m_headerPaint2 = new Paint(m_headerPaint);
		m_headerPaint2.setColor(0xffffffff);
		
		m_roundRectPaint = new Paint();
		m_roundRectPaint.setAntiAlias(true);
		m_roundRectPaint.setColor( 0xa0ffffff );
		
		m_aboutHeader	= GluUtil.getString( R.string.IDS_GNS_ABOUT );		
		
		new GNSWidgetCollection( 
				GlobalNav.DIALOG_WIDTH - (ROUND_RECT_PADDING<<1),
				SECTION_TOP_MARGIN );
	}
	
	private void factorLayoutConstants() 
	{
		ROUND_RECT_PADDING 	= GluUtil.factorRelativeToG1( g1_ROUND_RECT_PADDING );
		ROUND_RECT_MARGIN 	= GluUtil.factorRelativeToG1( g1_ROUND_RECT_MARGIN );
		ROUND_EDGE_RADIUS 	= GluUtil.factorRelativeToG1( g1_ROUND_EDGE_RADIUS );
		FONT_SIZE 			= GluUtil.factorRelativeToG1( g1_FONT_SIZE );
		SECTION_TOP_MARGIN	= GluUtil.factorRelativeToG1( g1_SECTION_TOP_MARGIN );
	}

	protected void handleBackWithEmptyHistory()
	{
		GlobalNav.instance.handleBackKey();
	}
	/**
	 * Takes the full p'graph about the game and divides it into lines that do not
	 * exceed the width of the settings area.
	 * 
	 * @param aboutText		Full string paragraph describing the details of the game.
	 */
	public void setAboutText( String aboutText )
	{
		m_aboutText = aboutText;
		// Wrap width is the dialog width minus padding and margin on both sides. This must run
		// before settings are drawn or measured, since the height code reads the wrapped list.
		m_wrappedAboutText = GluUtil.wrapText( aboutText, getTextAreaWidth(), m_textPaint );
	}
	// overriden so that we can determine our own height
	protected int computeVerticalScrollRange()
	{
		if( isSettings() )
		{
			return calculateSettingsViewHeight();
		}
		
		return super.computeVerticalScrollRange();
	}
	protected int computeVerticalScrollOffset() 
	{
		// On platform 2.3 and above the settings tab reports the offset kept by onTouchEvent
		// instead of the web view's own offset.
		m_scrollOffset = super.computeVerticalScrollOffset();
		if( shouldFixBrokenSettingsScroll() &&
			isSettings() )
		{
			m_scrollOffset = m_gingerbreadHackScroll;
		}
		return m_scrollOffset;		
	}
	private int m_visibleViewHeight = 1;
	private int m_fullSettingsViewHeight = 1;
	protected int computeVerticalScrollExtent()
	{		
		m_visibleViewHeight = super.computeVerticalScrollExtent();
		return m_visibleViewHeight;
	}
	/**
	 * Example: with padding 9, margin 18, top margin 20, font 15, four wrapped lines and 200 px of
	 * widgets, the total is 18 + 36 + 40 + 60 + 200 = 354, raised to the view height if that is
	 * taller.
	 */
	public int calculateSettingsViewHeight() 
	{
		int ret = 0;

		ret	+= (ROUND_RECT_PADDING<<1 );
		ret	+= (ROUND_RECT_MARGIN<<1 );
		ret	+= (SECTION_TOP_MARGIN<<1 );
		// includes settings and about text
		ret += getTextAreaHeight();
		ret += GNSWidgetCollection.instance.calculateHeight();
		
		// This value is also the upper bound used when clamping the manual scroll.
		m_fullSettingsViewHeight = Math.max( ret, getHeight() );
		return m_fullSettingsViewHeight;
	}
	
	private final int getTextAreaHeight()
	{
		return FONT_SIZE*m_wrappedAboutText.size();
	}
	
	private final int getTextAreaWidth()
	{
		return GlobalNav.DIALOG_WIDTH 
				- (ROUND_RECT_PADDING<<1)
				- (ROUND_RECT_MARGIN<<1);
	}
	
	protected final boolean isSettings()
	{
		// page 0 is the settings tab; m_tabIds converts the selected position into a page ID, and
		// before the tabs are set position 0 counts as that page
		return GlobalNav.instance==null?
							   false :
							   GlobalNav.instance.m_tabView.m_tabIds==null?
							   GlobalNav.instance.m_tabView.getSelectedTab()==0 :
							   GlobalNav.instance.m_tabView.m_tabIds[GlobalNav.instance.m_tabView.getSelectedTab()]==GlobalNav.GNS_PAGE_ID_SETTINGS;
	}

	private int m_gingerbreadHackScroll = 0;
	private int m_hackScrollLastY = 0;
	public boolean onTouchEvent( MotionEvent event )
	{		
		if( isSettings() )
		{
			// Touch y is shifted into content coordinates by adding the scroll offset; if a widget
			// takes the event, scrolling and the web view never see it.
			if( GNSWidgetCollection.instance.touchReceived(
					event.getAction(),
					(int) event.getX(),
					(int) event.getY() + computeVerticalScrollOffset() ) )
			{
				return true;
			}
			else if( shouldFixBrokenSettingsScroll() )
			{
				int action 	= event.getAction();
				int x 		= (int) event.getX();
				int y 		= (int) event.getY();
				if( action == MotionEvent.ACTION_DOWN )
				{
					m_hackScrollLastY = y;
				}
				else if( action == MotionEvent.ACTION_MOVE ||
						 action == MotionEvent.ACTION_UP )
				{
					// Example: a drag from y 300 to 280 gives -20, doubled to -40, so the scroll
					// grows by 40. The result is then clamped between 0 and full height minus
					// visible height.
					int deltaY = y - m_hackScrollLastY;
					deltaY <<= 1;
					m_gingerbreadHackScroll -= deltaY;
					m_hackScrollLastY	 		= y;
					if( m_gingerbreadHackScroll < 0 )
						m_gingerbreadHackScroll = 0;
					else if( m_gingerbreadHackScroll  > (m_fullSettingsViewHeight-m_visibleViewHeight) )
						m_gingerbreadHackScroll = (m_fullSettingsViewHeight-m_visibleViewHeight);
				}
			}
		}
		return super.onTouchEvent(event);
	}
	private boolean shouldFixBrokenSettingsScroll() 
	{
		// platform version 9 and above
		return GameLet.instance.m_platformVersionI >= GluUtil.ANDROID_OS_2_3;
	}
	public void drawHeader( Canvas canvas, String header, int top )
	{
		// The white shadow is drawn one pixel below the dark header text; the baseline sits half a
		// font size below top.
		canvas.drawText( header,
					ROUND_RECT_PADDING+GNSWidgetCollection.SETTINGS_INSIDE_MARGIN,
					top + (FONT_SIZE>>1) + 1,
					m_headerPaint2 );
		canvas.drawText( header,
					ROUND_RECT_PADDING+GNSWidgetCollection.SETTINGS_INSIDE_MARGIN,
					top + (FONT_SIZE>>1),
					m_headerPaint );

	}
	public void onDraw( Canvas canvas )
	{
		if( isSettings() )
		{	
			if( shouldFixBrokenSettingsScroll() )
			{
				// The canvas is moved up by the scroll offset here and moved back at the end, so
				// the widgets paint in content coordinates.
				canvas.translate( 0, -m_scrollOffset );
			}	
			GNSWidgetCollection.instance.setCollectionWidth( 
					getWidth() - (ROUND_RECT_PADDING<<1 ) );
			int trueHeight = calculateSettingsViewHeight();
			
	        Drawable tileImg = GlobalNav.instance.GNS_IMAGES[GlobalNav.GNS_IMAGE_SETTINGS_BG];
	        // The widgets fill the area above; the about header starts one margin below their
	        // bottom.
	        int settingsHeight = 	
	        		SECTION_TOP_MARGIN +
	        		GNSWidgetCollection.instance.calculateHeight();

	        GluUtil.drawImageTiled( canvas,
                    tileImg,
                    0,
                    0,
                    getWidth(),
                    calculateSettingsViewHeight() );

	        int yPos = 
	        		settingsHeight +
	        		ROUND_RECT_MARGIN;

	        drawHeader( canvas, m_aboutHeader, yPos );
	        
	        yPos += FONT_SIZE;
	        
			canvas.drawRoundRect( new RectF( 
					ROUND_RECT_PADDING, 
					yPos,
					getWidth()-(ROUND_RECT_PADDING<<1),
					trueHeight - (ROUND_RECT_PADDING<<1) ), 
					ROUND_EDGE_RADIUS, 
					ROUND_EDGE_RADIUS, 
					m_roundRectPaint );

			// ascent() is negative, so subtracting it drops the first baseline low enough for that
			// line's top to sit one padding inside the box.
			yPos += ROUND_RECT_PADDING - (int) m_textPaint.ascent();
			
			int textX = getWidth() >> 1;
			
			for( int i = 0; i < m_wrappedAboutText.size(); i++ )
				canvas.drawText( m_wrappedAboutText.elementAt(i), 
						textX, 
						FONT_SIZE * i+yPos, 
						m_textPaint);

	        GNSWidgetCollection.instance.paint( canvas );
			
			if( shouldFixBrokenSettingsScroll() )
			{
				canvas.translate( 0, m_scrollOffset );
			}			
			// Invalidating on every settings draw keeps that tab redrawing continuously.
			invalidate();
		}
		else
		{
			super.onDraw(canvas);
			drawProgressBar(canvas);
		}
	}

	private class GNWebViewClient extends BaseWebViewClient
	{
		/**
		 * This always returns true; ordinary URLs are loaded explicitly into the same view.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			Debug.log("URL: " + url);
			//Load special Youtube or market Uris here
			if( url.startsWith( "vnd.youtube" ) ||
				url.contains( "market.android.com" ) )
			{
				// YouTube and market links open in another activity as a new task, and the view
				// reloads its current URL.
				Uri uri = Uri.parse( url );
				Intent i = new Intent( Intent.ACTION_VIEW, uri );
				i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				GameLet.instance.startActivity( i );
				// Stay on the current page.
				view.loadUrl( view.getUrl() );
			}
			else
				view.loadUrl(url);

			// The URL was handled above, so the web view must not load it again.
			return true;
		}

		protected void handlePageFinished() 
		{				
			Debug.log("~~ handlePageFinished (GlobalNav web view)");
			if(GlobalNav.instance != null) 
			{
				// The history is cleared once, after the next page finishes, and the flag is reset
				// so later pages keep their history.
				if(GlobalNav.instance.m_destroyHistory) 
				{
					//clear the navigation history
					clearHistory();
					//clear the flag
					GlobalNav.instance.m_destroyHistory = false;
				}
			}
		}
	}
}
