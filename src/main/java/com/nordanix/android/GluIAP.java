/*
 * Builds and shows a modal in-app purchase dialog: a hand-drawn text area with the item's name,
 * price and wrapped description sits above a group holding two tappable payment buttons. A tap on
 * a button rewrites the vendor id in the stored purchase URL and hands that URL to the game's web
 * view. The constructor scales the shared size constants and records itself in instance. init()
 * must then size the dialog and create the views before showPaymentSelectionDialog() reads the
 * m_item* fields and shows it. The button group places and hit-tests its children with the same
 * grid arithmetic, and the recalculateLayout counter makes the buttons re-measure on the draws
 * after each show.
 */
package com.nordanix.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Vector;

/**
 *    Main object used for In-App Purchases.
 */
public class GluIAP extends Dialog {
    
    // Set the total number of services offered. Only 2 - Paypal, Google Checkout possible.
    public static final int SERVICE_COUNT           = 2;  
    /**
     * Service ids are the values spliced into the URL's paymentVendorId parameter by serviceEvent:
     * 2 here and 1 for PayPal.
     */
    private static final int SERVICE_GOOGLE_CHECKOUT = SERVICE_COUNT;
    private static final int SERVICE_PAYPAL          = SERVICE_COUNT - 1;
    
    /**
     * Share of the dialog height given to the text area; with a dialog height of 420 the text area
     * gets 420 * 50 / 100 = 210 pixels.
     */
    private static final int TEXT_AREA_PERCENTAGE    = 50;
    
    /**
     * Base sizes before scaling; factorLayoutConstants converts each through
     * GluUtil.factorRelativeToG1 into the public statics below.
     */
    private static final int g1_TITLE_PRICE_MAX_FONT_SIZE  = 32;
    private static final int g1_DESCRIPTION_MAX_FONT_SIZE  = 18;
    private static final int g1_IAP_TEXT_VIEW_PADDING      = 10;
    private static final int g1_PADDING                    = 4;    // general padding between images and margins
    
    /**
     * These statics are overwritten by every constructor call, so all instances share the latest
     * scaled values. IAPTextView reads the font sizes when it builds its paints.
     */
    public static  int TITLE_PRICE_MAX_FONT_SIZE  = g1_TITLE_PRICE_MAX_FONT_SIZE ;
    public static  int DESCRIPTION_MAX_FONT_SIZE  = g1_DESCRIPTION_MAX_FONT_SIZE ;
    public static  int IAP_TEXT_VIEW_PADDING      = g1_IAP_TEXT_VIEW_PADDING     ;
    public static  int PADDING                    = g1_PADDING                   ;
    
    /**
     * Set by the constructor, so it refers to the most recently constructed dialog.
     */
    public static GluIAP instance = null;

    /**
     * Created in init(); getDialogWidth and getDialogHeight read it, so they cannot be used before
     * init() runs.
     */
    public FrameLayout.LayoutParams DIALOG_PARAMS = null;
    
    public static final int VIEW_COLOR = 0xFFFFFF;
    
    public static final int                 GLU_COLOR           = 0xFFF6AF22;
    /**
     * Top and bottom colors of one gradient that spans the whole dialog; the text area and the
     * button group each draw a slice of it.
     */
    public static final int[]               FULL_BACKGROUND_GRADIENT = { 0xFF7DC7ED, 0xFF3488C2 };
    
    public LinearLayout         m_layout              = null;
    
    public PaymentServiceView   m_googleCheckoutView  = null;
    public PaymentServiceView   m_paypalView          = null;
    
    public PaymentServiceViewGroup m_psvGroup         = null;
    
    public IAPTextView          m_textArea            = null;
    /**
     * Height of one payment button cell, set by createOrRecalculateServiceViews. It starts at 1
     * rather than 0 because getViewNumFromPointerCoords divides by it.
     */
    public int                  m_psvViewHeight       = 1;
    
    public Paint                m_dialogEdgePaint     = null;
    
    public String                 m_url               = null;   // URL to be used for URL-based IAPs
    public String                 m_itemName          = null;
    public String                 m_itemDescription   = null;
    public String                 m_itemPrice         = null;
    
    /**
     * showPaymentSelectionDialog sets this to 2. Each PaymentServiceView draw pass decrements it,
     * and the value 2 triggers createOrRecalculateServiceViews. Buttons are only painted once it
     * has reached 0.
     */
    public int recalculateLayout                      = 0;    // 0 = no calculating is necessary, >0 = setting has been changed.
 
    public GluIAP() {
        super( GameLet.instance );
        
        // White one-pixel paint shared by both inner views for drawing the dialog's rounded
        // corners.
        m_dialogEdgePaint = new Paint();
        m_dialogEdgePaint.setAntiAlias( false );
        m_dialogEdgePaint.setColor( 0xFFFFFFFF );
        m_dialogEdgePaint.setStrokeWidth( 1 );
        
        // Scaling must happen before init() creates IAPTextView, because its paints take their
        // text sizes from the scaled statics.
        factorLayoutConstants();
        
        instance = this;
        
        new GluPaypal();
       
    }
    
    // Modify layout of this dialog. Necessary to support multiple displays and maintain consistency.
    private void factorLayoutConstants() { 
     
         // Each value is recomputed from its base constant rather than from its current value, so
         // repeated construction never compounds the scaling.
         TITLE_PRICE_MAX_FONT_SIZE = GluUtil.factorRelativeToG1( g1_TITLE_PRICE_MAX_FONT_SIZE );
         DESCRIPTION_MAX_FONT_SIZE = GluUtil.factorRelativeToG1( g1_DESCRIPTION_MAX_FONT_SIZE );
        IAP_TEXT_VIEW_PADDING     = GluUtil.factorRelativeToG1( g1_IAP_TEXT_VIEW_PADDING     );
         PADDING                   = GluUtil.factorRelativeToG1( g1_PADDING                   );
        
    }
    
    public int getDialogWidth() {
        return DIALOG_PARAMS.width;
        
    }
    
    public int getDialogHeight() {
        return DIALOG_PARAMS.height;
        
    }
    
    public int getPSVViewHeight() {
        return m_psvViewHeight;
        
    }
    public int getPSVViewWidth() {
        
        // In portrait the two buttons are stacked and each spans the full width. In landscape they
        // sit side by side and each gets half, e.g. 420 >> 1 = 210.
        return GluUtil.isPortraitMode() ? getDialogWidth()
                         : getDialogWidth() >> 1;
        
    }
    
    // WARNING: m_textArea must be instantiated beforehand. Otherwise this will fail.
    public void createOrRecalculateServiceViews() {
        
        // Service area height is the dialog height minus the text area's current height. Before
        // the first layout pass a View reports height 0, so the first call made from init() uses
        // the whole dialog height. The later call triggered through recalculateLayout uses the
        // measured value.
        m_textArea.invalidate();
        
        int   height                    = getDialogHeight() - m_textArea.getHeight();
        
        // Portrait splits the height between two stacked cells (e.g. 210 / 2 = 105 each);
        // landscape gives each cell the full height.
        if ( GluUtil.isPortraitMode() ) {
            m_psvViewHeight = height / 2;
        } else {
            m_psvViewHeight = height / 1;
        }
        
        // Only the first call builds the group. Later calls just update m_psvViewHeight, which the
        // manual positioning in dispatchDraw and the touch mapping read, and then re-show the
        // group and request a layout.
        if ( m_psvGroup == null ) {
            
            m_psvGroup = new PaymentServiceViewGroup( GameLet.instance );
            
            int viewW = getPSVViewWidth();
            int viewH = getPSVViewHeight();
            
            // Google Checkout is added first and PayPal second. Child index 0 and 1 therefore
            // follow this order, and the grid math in PaymentServiceViewGroup relies on it.
            if ( m_googleCheckoutView == null ) {
                
                m_googleCheckoutView = new PaymentServiceView( SERVICE_GOOGLE_CHECKOUT
                                                           ,R.drawable.google_checkout
                                                            );
                
            } else {
                m_psvGroup.removeView(m_googleCheckoutView);
            }
            
            m_psvGroup.addView( m_googleCheckoutView
                              , viewW
                              , viewH );        // child width and height
            
            if ( m_paypalView == null ) {
                
                // PayPal gets separate up and down images. Google Checkout has only one image, so
                // it is tinted grey while pressed instead.
                m_paypalView = new PaymentServiceView( SERVICE_PAYPAL
                                                   ,R.drawable.paypal_up
                                                   ,R.drawable.paypal_down );
                
            } else {
                
                m_psvGroup.removeView(m_paypalView);
                
            }
            
            
            m_psvGroup.addView( m_paypalView
                              , viewW
                              , viewH );      // child width and height
            
            // The group spans the full dialog width and the whole remaining height; its two
            // children are positioned inside it by hand.
            m_layout.addView( m_psvGroup, getDialogWidth(), height);
                    
        } else {
          
            m_psvGroup.setVisibility(View.VISIBLE);  // only for re-showing
            m_psvGroup.forceLayout();           // recalculate the grid views
       
        }
        
    }
    
    /**
     * Initializes the views that will be used in this dialog. 
     */
    public void init() {
        
        Debug.log( "~~ GluIAP.init()" );
        
        int w, h;
        
        // Base sizes are swapped with orientation, then scaled and clamped to the screen less 30
        // pixels. For example, a scaled width of 390 on a 360-wide screen becomes min(390, 330) =
        // 330.
        if ( GluUtil.isPortraitMode() ) {
            w = 260;
            h = 420;
        } else {
            w = 420;
            h = 260;
        }
        
        w = Math.min( GluUtil.factorRelativeToG1(w), GluUtil.getScreenWidth() -(30 ) );
        h = Math.min( GluUtil.factorRelativeToG1(h), GluUtil.getScreenHeight() -(30 ) );
        
        DIALOG_PARAMS = new FrameLayout.LayoutParams( w, h );
        
        // The window feature has to be requested before content is added by addContentView below.
        requestWindowFeature( Window.FEATURE_NO_TITLE);

        m_layout = new LinearLayout( GameLet.instance );
        m_layout.setOrientation( LinearLayout.VERTICAL );
        m_layout.setBackgroundColor( VIEW_COLOR );
        
        // The text area must exist before createOrRecalculateServiceViews, which reads its height.
        m_textArea = new IAPTextView( getContext() );
        // The text area takes the full width and TEXT_AREA_PERCENTAGE of the height, matching
        // IAPTextView.getITVHeight.
        m_layout.addView( m_textArea, getDialogWidth(), (getDialogHeight() *TEXT_AREA_PERCENTAGE)/ 100 );
        
        createOrRecalculateServiceViews();
        
        addContentView( m_layout, DIALOG_PARAMS );
        
    }
  
    public void showPaymentSelectionDialog() {
        
        Debug.log( "~~ GluIAP.showPaymentSelectionDialog()" );
        
        // m_textArea only exists after init(), so init() must have been called before this method.
        // The name is set before the description because the description's wrap height subtracts
        // the name paint's text size, which setItemNameString adjusts.
        m_textArea.setItemPriceString( "$" +GluUtil.safeString(m_itemPrice) );
        
        m_textArea.setItemNameString( GluUtil.safeString(m_itemName) );
                       
        // An item description that passes the null check is followed by a newline, and the fixed
        // multiple-services string is appended to it; otherwise only the fixed string is shown.
        String displayString = GluUtil.safeStringNullCheck(m_itemDescription) ? "" : ( GluUtil.safeString(m_itemDescription) +"\n" );
        
        displayString += GluUtil.getString( R.string.IDS_IAP_MULTIPLE_SERVICES );
        
        m_textArea.setItemDescriptionString( displayString );
       
        if ( m_layout != null ) {
            
            GluPaypal.instance.initButton( m_paypalView );
            
            m_textArea.setItemDescriptionString( displayString );
            
            // Setting 2 makes the next button draw call createOrRecalculateServiceViews, so cell
            // sizes follow the text area's measured height once the dialog is laid out.
            recalculateLayout = 2;  // recalculate the service views on the next draws
            
            show();
            
        }
        
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
      
        Debug.log( "~~ GluIAP.onCreate()" );
        
    }
    
    private void serviceEvent( int serviceID ) {
        
        Debug.log( "~~serviceEvent(" +serviceID +")" );

        // The dialog is dismissed first, so the web view opened below is not covered by it.
        dismiss();
        
        // Load the payment service URL, with the chosen vendor id, in the web view.
        String tmpURL = new String( m_url );
        
        // Exactly one character after "paymentVendorId=" is replaced by the service id. For
        // example "...paymentVendorId=0&a=b" with id 1 becomes "...paymentVendorId=1&a=b". A URL
        // without the marker is loaded unchanged.
        int idx = tmpURL.indexOf( "paymentVendorId=" );
        
        if ( idx != -1 ) {
           
            idx += "paymentVendorId=".length();
            
            tmpURL = tmpURL.substring(0, idx) + serviceID +tmpURL.substring( idx + 1 );
           
        }

        Debug.log( "Launching: " +tmpURL );
        
        // The rewritten URL is loaded into GameLet's web view before that view is opened.
        GameLet.instance.m_webView.loadUrl( tmpURL );
        GameLet.instance.openWebView();
        
    }
    
    // as much an accessor as an abstraction
    public void dismissDialog() {
        
        dismiss();
        
    }
    
    // This is the top part of our Dialog which shows details about the current item.
    private class IAPTextView extends View {
        
        /**
         * Per-view copy of the gradient colors; onDraw replaces the bottom color on every draw.
         */
        public int[]        TTV_GRADIENT         = new int[2]; 
        private String        m_itemNameTV        = null;
        private String        m_itemPriceTV       = null;
        /**
         * Holds the description already split into lines by GluUtil.wrapText; onDraw draws one
         * line per element.
         */
        private Vector<String>  m_itemDescriptionTV = null;
        
        private Paint         m_namePaint         = null;
        private Paint         m_pricePaint        = null;
        private Paint         m_descriptionPaint  = null;
        
        public IAPTextView(Context context) {
            super(context);
            
            TTV_GRADIENT[0] = FULL_BACKGROUND_GRADIENT[0];
            TTV_GRADIENT[1] = FULL_BACKGROUND_GRADIENT[1];
            
            m_namePaint         = new Paint();
            m_namePaint.setAntiAlias( true );
            m_namePaint.setFilterBitmap( true );
            m_namePaint.setTextSize( TITLE_PRICE_MAX_FONT_SIZE );
            m_namePaint.setColor( 0xFF000000 );
            m_namePaint.setTextAlign( Paint.Align.CENTER );
            m_namePaint.setFakeBoldText( true );

            m_pricePaint        = new Paint();
            m_pricePaint.setAntiAlias( true );
            m_pricePaint.setFilterBitmap( true );
            m_pricePaint.setTextSize( TITLE_PRICE_MAX_FONT_SIZE );
            m_pricePaint.setColor( 0xFF000000 );
            m_pricePaint.setTextAlign( Paint.Align.CENTER );
            m_pricePaint.setFakeBoldText( true );
            
            m_descriptionPaint  = new Paint();
            m_descriptionPaint.setAntiAlias( true );
            m_descriptionPaint.setFilterBitmap( true );
            m_descriptionPaint.setTextSize( DESCRIPTION_MAX_FONT_SIZE );
            m_descriptionPaint.setColor( 0xFF000000 );
            m_descriptionPaint.setTextAlign( Paint.Align.CENTER );
            m_descriptionPaint.setFakeBoldText( true );
        
        }

        private int getITVWidth() {
            
            return getDialogWidth();
            
        }
        
        /**
         * The same formula init() uses for the text area height, so the wrap budget matches the
         * area the view is given.
         */
        private int getITVHeight() {
            
            return getDialogHeight() *TEXT_AREA_PERCENTAGE/ 100;
            
        }
        
        public void setItemPriceString(String txt) {
            
            // Only the price keeps its size; unlike the name, it is not scaled to fit the width.
            m_itemPriceTV = new String(txt);
            
        }
        
        public void setItemNameString(String txt) {
            
            m_itemNameTV = txt;
            
            // The size is reset to the maximum before scaling, so a shrink made for a long earlier
            // name does not carry over to a shorter one.
            m_namePaint.setTextSize(TITLE_PRICE_MAX_FONT_SIZE);
            
            // Usable width leaves IAP_TEXT_VIEW_PADDING on both sides; e.g. 330 - (10 << 1) = 310.
            int availableNameWidth = getITVWidth() -( IAP_TEXT_VIEW_PADDING << 1);
            GluUtil.scalePaintToFitText( txt, m_namePaint, availableNameWidth );
            
        }
        
        public void setItemDescriptionString(String txt) {
          
            m_descriptionPaint.setTextSize( DESCRIPTION_MAX_FONT_SIZE );
            
            int availableDescWidth  = getITVWidth( ) - ( IAP_TEXT_VIEW_PADDING << 1);
            
            // The height left for wrapped lines subtracts both paddings, the name height, and the
            // price height twice. The second price height covers the two half-price gaps onDraw
            // inserts between text blocks, so wrapped text fits the same space onDraw centers.
            m_itemDescriptionTV = GluUtil.wrapText(txt, availableDescWidth, m_descriptionPaint, getITVHeight() - (int)(( IAP_TEXT_VIEW_PADDING << 1)
                                                                          + m_namePaint.getTextSize()
                                                                          + m_pricePaint.getTextSize()
                                                                          + m_pricePaint.getTextSize()));
            
        }
        
        @Override
        protected void onDraw( Canvas canvas ) {
            
            // The bottom color is derived from this view's last row within the full dialog height.
            // PaymentServiceViewGroup derives its top color from the row at the text area's
            // height, so the two slices can meet as one gradient.
            TTV_GRADIENT[1] = GluUtil.findMedianColor( getHeight() -1, 0,
                                                   getDialogHeight() -1,
                                                   FULL_BACKGROUND_GRADIENT[0],
                                                   FULL_BACKGROUND_GRADIENT[1] );
            
            GluUtil.drawGradientRect( canvas, TTV_GRADIENT, true, 0, 0, getWidth(), getHeight() );

            // Nothing but the background is drawn until all three strings are set, and no redraw
            // is rescheduled on this path.
            if ( m_itemPriceTV == null || m_itemNameTV == null || m_itemDescriptionTV == null ) {
                Debug.log( "Warning: Necessary text is null." );
                Debug.log( "Price: " +GluUtil.safeString(m_itemPriceTV) );
                Debug.log( "Name: " +GluUtil.safeString(m_itemNameTV) );
                Debug.log( "Desc: " +(m_itemDescriptionTV == null ? "null" : "not null") );
                return;
            }
            
            // Center the name, price and description lines vertically in the remaining space
            int nameHeight      = (int)m_namePaint.getTextSize();
            int priceHeight     = (int)m_pricePaint.getTextSize();
            int descriptionLineHeight  = (int)m_descriptionPaint.getTextSize();
            
            int     spaceBetweenText    = priceHeight >> 1;
            // Leftover vertical space is split evenly above and below. For example: height 210,
            // padding 10, name and price 32, description 18 with 3 lines gives 210 - (20 + 32 + 32
            // + 32 + 54) = 40.
            int     totalSpace          = getHeight() - ( ( IAP_TEXT_VIEW_PADDING << 1)
                                        + nameHeight
                                        + priceHeight
                                        + priceHeight
                                        + m_itemDescriptionTV.size() * descriptionLineHeight );
            
            // All text uses center alignment, so x is the horizontal middle of the view.
            int x = getITVWidth() >> 1;
            // y is a text baseline, so the name height is added to reach it. Continuing the
            // example: 10 + 20 + 32 = 62, price at 62 + 16 + 32 = 110, first description line at
            // 110 + 16 + 18 = 144.
            int y = IAP_TEXT_VIEW_PADDING +(totalSpace >> 1) +nameHeight;
           
            canvas.drawText( m_itemNameTV, x, y, m_namePaint );
            y += spaceBetweenText +priceHeight;

            canvas.drawText( m_itemPriceTV, x, y, m_pricePaint);
            y += spaceBetweenText +descriptionLineHeight;
            
            for ( int i = 0; i < m_itemDescriptionTV.size(); i++ ) {
                canvas.drawText( m_itemDescriptionTV.elementAt( i ), x, y, m_descriptionPaint);
                y += descriptionLineHeight;
                
            }

            GluUtil.drawRoundEdge( canvas, m_dialogEdgePaint, 0, 0, GluUtil.ANCHOR_TOP | GluUtil.ANCHOR_LEFT );
            GluUtil.drawRoundEdge( canvas, m_dialogEdgePaint, getWidth() -1, 0, GluUtil.ANCHOR_TOP | GluUtil.ANCHOR_RIGHT );
            
            // Redraws about every five seconds so the gradient tracks changes in the dialog
            // height.
            postInvalidateDelayed( 5000 );
            
        }
        
    }
    
    public class PaymentServiceView extends View {
        
        public Drawable m_checkoutButton        = null;
        public Drawable m_checkoutButtonDown    = null;
        public boolean  m_selected              = false;
        /**
         * One of the SERVICE_* ids; it is passed to serviceEvent when a tap completes on this
         * button.
         */
        public int      m_serviceID             = 0;
        
        public PaymentServiceView(int serviceID, int resNormal) {
            
            super( GameLet.instance );
            
            init( serviceID, resNormal, -1 );
            
        } 
        
        // Used for loading an up and down button
        public PaymentServiceView(int serviceID, int resNormal, int resDown) {
           
            super( GameLet.instance );
            
            init( serviceID, resNormal, resDown );
            
        }
        
        private void init(int serviceID, int resNormal, int resDown) {
            
            m_serviceID         = serviceID;
            m_checkoutButton    = GluUtil.getDrawable( resNormal );
            
            // -1 marks "no down image"; drawing then tints the normal image while it is pressed.
            if ( resDown != -1 ) {
                
                m_checkoutButtonDown = GluUtil.getDrawable( resDown );
                
            }


        }

        public int getImageWidth() {
            
            // In landscape the width is capped at half the dialog width. The height below is
            // scaled by the same ratio, e.g. a 200x80 image in a 330-wide dialog becomes 165 wide
            // and 80 * 165 / 200 = 66 high.
            return GluUtil.isPortraitMode()
                         ? m_checkoutButton.getIntrinsicWidth()
                         : Math.min( m_checkoutButton.getIntrinsicWidth()
                                   , getDialogWidth() >> 1 );
            
        }
        
        public int getImageHeight() {

            return GluUtil.isPortraitMode()
                         ? m_checkoutButton.getIntrinsicHeight()
                         : Math.min( m_checkoutButton.getIntrinsicHeight()
                                   , ( m_checkoutButton.getIntrinsicHeight() * getImageWidth() / m_checkoutButton.getIntrinsicWidth() ) );
            
        }
        
        public int getButtonStartX() {
            
            // Centers the image in its cell; e.g. (165 - 120) >> 1 = 22.
            return ( getPSVViewWidth() - getImageWidth() ) >> 1;
            
        }
        
        public int getButtonStartY() {
            
            return ( getPSVViewHeight() - getImageHeight() ) >> 1;
            
        }
        
        @Override
        public boolean onTouchEvent( MotionEvent event ) {
            
            // Coordinates arrive already shifted into this cell by
            // PaymentServiceViewGroup.tweakMotionEvent.
            int x = (int)event.getX();
            int y = (int)event.getY();    // height stays the same
            
            int x1 = getButtonStartX();
            int x2 = x1 +getImageWidth() -1;

            int y1 = getButtonStartY();
            int y2 = y1 +getImageHeight() -1;
            
            switch( event.getAction() ) {
               
                case MotionEvent.ACTION_DOWN:
                    
                    // A press only counts if it starts inside the image, where x must lie from x1
                    // up to but not including x2.
                    if ( x >= x1 && x < x2 && y >= y1 && y < y2 ) {
                        
                        m_selected = true;
                        
                    }

                break;
                
                case MotionEvent.ACTION_UP:

                    // A service event fires only when the press began inside the image and is also
                    // released inside it. Move events are ignored, so sliding out and back keeps
                    // the selection.
                    if ( m_selected ) {
                        
                        if ( x >= x1 && x < x2 && y >= y1 && y < y2 ) {
                            
                            if ( m_serviceID == SERVICE_PAYPAL ) {
                            }
                            
                            serviceEvent( m_serviceID );
                        }
                        
                    }
                
                    // Every release clears the pressed state, whether or not a service event
                    // fired.
                    m_selected = false;
                
                break;
                
            }

            // Returning true consumes every event, so this view keeps receiving the rest of each
            // gesture.
            return true;
            
        }
        
        @Override
        public void onDraw( Canvas canvas ) {

            // While the counter is positive nothing is painted; the view only invalidates itself
            // and counts down. The recalculation runs on the pass that sees 2.
            if ( recalculateLayout > 0 ) {
                
                if ( recalculateLayout == 2 ) {
                    createOrRecalculateServiceViews();
                }
                    
                invalidate();
                recalculateLayout--;
                
            } else {
                
                int x1 = getButtonStartX();
                int x2 = x1 + getImageWidth() - 1;

                int y1 = getButtonStartY();
                int y2 = y1 + getImageHeight() - 1;
            
                // The down image is used only while pressed and only if one was loaded.
                Drawable buttonImage = m_selected && m_checkoutButtonDown != null
                              ? m_checkoutButtonDown
                              : m_checkoutButton;
                
                // Bounds use the inclusive end x1 + width - 1, the same rectangle the touch test
                // uses.
                buttonImage.setBounds( x1, y1, x2, y2 );
                buttonImage.draw( canvas );
                
                // If a "down" image was not provide, "highlight" the current option instead
                if ( m_selected && m_checkoutButtonDown == null ) {
                    canvas.save();
                    canvas.clipRect( x1, y1, x2, y2 );
                    canvas.drawARGB( 96, 128, 128, 128 );
                    canvas.restore();
                }
                
                // Keep redrawing periodically
                postInvalidateDelayed( 100 );

            }

            
        }
        
        
    }
    
    public class PaymentServiceViewGroup extends ViewGroup {
        
        /**
         * Index of the child that received the current press, or -1; later move and release events
         * go to it even if the pointer leaves its cell.
         */
        private int                 m_nthSubviewPressed = -1;
        public  int[]               PSVG_GRADIENT       = new int[2];
       
        public PaymentServiceViewGroup(Context context) {
            super(context);
            
            PSVG_GRADIENT[0] = FULL_BACKGROUND_GRADIENT[0];
            PSVG_GRADIENT[1] = FULL_BACKGROUND_GRADIENT[1];
            
        }
     
        @Override
        public void onDraw( Canvas canvas ) {
            
            Debug.log( "~~onDraw (viewgroup)" );
            postInvalidateDelayed( 15 );
            
        }
        
        private MotionEvent tweakMotionEvent( MotionEvent event, int viewNum, int x, int y ) {
           
            // The passed event is modified in place and the same object is returned, so callers
            // must read the original coordinates before calling.
            event.setLocation( translatePointerCoordX(viewNum, x)
                             , translatePointerCoordY(viewNum, y) );
            
            return event;
            
        }
        
        // Children are positioned manually in dispatchDraw, so no layout is done here.
        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b) {
            
        }

        // Returns the index of the child view under the given pointer coordinates.
        private int getViewNumFromPointerCoords( int x, int y ) {
            
            // Portrait: rows only, e.g. with 105-high cells y = 150 gives 150 / 105 = 1, the
            // PayPal view. Landscape: touches right of the dialog width return -1. Otherwise the
            // result is row * 2 + column, e.g. x = 200, y = 50 with 165-wide cells gives 0 * 2 + 1
            // = 1.
            if ( GluUtil.isPortraitMode() ) {
                return y / getPSVViewHeight();
            } else {
                
                if ( x > getDialogWidth() ) {
                    return -1;
                } else {
                	// returns view numbers in the order they were added
                    int nthRow = y / getPSVViewHeight();
                    int nthCol = x / getPSVViewWidth();
                    return nthRow * 2 + nthCol; 
                }
                
            }
            
            
        }
        
        // translates a screen view group coordinate to a translated child view coordinate.
        private int translatePointerCoordX( int viewNum, int x ) {
            
            int xOff = 0;
            
            if ( !GluUtil.isPortraitMode() ) {
                
                // The right column (odd view numbers) is shifted left by one cell width, e.g. x =
                // 200 in view 1 becomes 200 - 165 = 35.
                xOff = -getPSVViewWidth() * ( viewNum % 2 );
            
            }
            
            return x + xOff;
            
        }
        
        // translates a screen view group coordinate to a translated child view coordinate.
        private int translatePointerCoordY( int viewNum, int y ) {
            
            // Subtracts the top of the child's row: viewNum rows in portrait, viewNum / 2 rows in
            // landscape, matching the translation in dispatchDraw.
            return GluUtil.isPortraitMode() ? y - getPSVViewHeight() *viewNum
                                            : y - getPSVViewHeight() *( viewNum / 2 );
            
        }
        
        @Override
        public boolean onTouchEvent( MotionEvent event ) {
            
            int touching = 0;
            
            int x = (int)event.getX();
            int y = (int)event.getY();
            
            int count = getChildCount();
            
            touching = getViewNumFromPointerCoords( x, y );
            
            switch ( event.getAction() ) {
             
                case MotionEvent.ACTION_DOWN:
                    
                    // Determine which view was pressed
                    if ( touching >= 0 && touching < count ) {
                        m_nthSubviewPressed = touching;
                    }
                    
                    // falls through to forward the event to the pressed view
                    
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:

                    if ( m_nthSubviewPressed >= 0 && m_nthSubviewPressed < count ) {
                        
                        // The child's onTouchEvent is called directly with cell-relative
                        // coordinates, since the children are never laid out where the event would
                        // otherwise find them.
                        getChildAt( m_nthSubviewPressed ).onTouchEvent( tweakMotionEvent( event
                                                                                        , m_nthSubviewPressed
                                                                                        , x
                                                                                        , y ) );
                        
                    }
                    
                break;
                
            }

            // Cleared after forwarding so the child still sees its release event.
            if ( event.getAction() == MotionEvent.ACTION_UP ) {
                m_nthSubviewPressed = -1;
            }
            
            return true;
            
        }
        
        @Override
        public void dispatchDraw(Canvas canvas) {
          
            int count = getChildCount();
           
            // The top color is taken at the text area's height within the full dialog gradient, so
            // this slice continues from the bottom of IAPTextView's slice.
            PSVG_GRADIENT[0] =  GluUtil.findMedianColor( m_textArea.getHeight(), 0,
                                                         getDialogHeight() -1,
                                                         FULL_BACKGROUND_GRADIENT[0],
                                                         FULL_BACKGROUND_GRADIENT[1] );
            
            GluUtil.drawGradientRect( canvas, PSVG_GRADIENT, true, 0, 0, getWidth(), getHeight() );
            
            // Each child is drawn through a save and translate into its cell using the same grid
            // as the touch mapping; in landscape index i goes to column i % 2 and row i / 2.
            for ( int i = 0; i < count; i++ ) {
                
                canvas.save();
                if ( GluUtil.isPortraitMode() ) {
                    
                    canvas.translate( 0, getPSVViewHeight() *i );
                    
                } else {
                    
                    canvas.translate( i % 2 == 1 ? getPSVViewWidth() : 0,
                                      ( i / 2 ) * getPSVViewHeight() );
                    
                }
                
                View view = getChildAt( i );
                view.draw( canvas );
                
                canvas.restore();
                
            }
         
            
            // Bottom corner y is the group's height minus the text area height, and both bottom
            // corners are drawn at that row.
            int myHeight = getHeight( ) -m_textArea.getHeight( );
            
            GluUtil.drawRoundEdge( canvas, m_dialogEdgePaint, 0, myHeight -1, GluUtil.ANCHOR_BOTTOM | GluUtil.ANCHOR_LEFT );
            GluUtil.drawRoundEdge( canvas, m_dialogEdgePaint, getWidth( ) -1, myHeight -1, GluUtil.ANCHOR_BOTTOM | GluUtil.ANCHOR_RIGHT );
            
            // Schedules a redraw every 15 ms, keeping the children's state and the corner edges
            // refreshed continuously.
            postInvalidateDelayed( 15 );
            
        }
        
        
    }
    
}
