/*
 * Keeps the engine's settings widgets, lays out their controls, draws them and turns touches into
 * new values. Each create method appends to m_widgets and returns the new position, which serves
 * as the widget's id in the later option, text and report calls. Both paint() and touchReceived()
 * run layoutControls() first, so the control rectangles follow the current width and widget count.
 * A touch belongs to m_pressedWidget, which is chosen on ACTION_DOWN and cleared on ACTION_UP or
 * ACTION_CANCEL.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.Vector;

/**
 * The settings widgets on the first Global Nav tab, made by the engine (GluJNICallback.gnsEvent 9
 * to 15) and stacked one per cell of GlobalNav.SETTINGS_CELL_HEIGHT below the top margin, each
 * with its label on the left and its control on the right. A change made by the player is
 * reported to the engine with GluJNI.gnsCallbackEvent(widget index, new value, null): a switch's
 * value is 1 (on) or 0, a slider's 0 to SLIDER_MAX, a selector's the index of the chosen option,
 * and a button's 1.
 */
public class GNSWidgetCollection
{
    /**
     * Set by the constructor, so it refers to the collection built last.
     */
    public static GNSWidgetCollection instance = null;

    /** Inset of the labels from the left edge, and of the controls from the right edge. */
    public static int SETTINGS_INSIDE_MARGIN = 8;

    /**
     * Type codes. paint() draws the button background for any type that is neither a switch nor a
     * slider.
     */
    public static final int WIDGET_SELECTOR = 0;
    public static final int WIDGET_SLIDER   = 1;
    public static final int WIDGET_BUTTON   = 2;
    public static final int WIDGET_SWITCH   = 3;

    public static final int SLIDER_MAX = 100;

    public static class GNSWidget
    {
        /**
         * One of the WIDGET_* codes.
         */
        public int m_type;
        public String m_label;
        /**
         * A switch holds 0 or 1, a slider 0 to SLIDER_MAX, and a selector the index of its shown
         * option.
         */
        public int m_value;
        public Vector<String> m_texts = new Vector<String>();    // selector options, or button text lines
        /**
         * Control bounds in canvas coordinates, rewritten by each layoutControls() call.
         */
        public Rect m_control = new Rect();
        /**
         * True while the touching finger is over this control; it picks the highlight images for
         * switches.
         */
        public boolean m_pressed = false;

        public GNSWidget(int type, String label, int value)
        {
            m_type = type;
            m_label = label;
            m_value = value;
        }
    }

    /**
     * A widget's index in this vector is the number reported to the engine. No shown method
     * removes widgets, so the indices stay fixed.
     */
    public Vector<GNSWidget> m_widgets = new Vector<GNSWidget>();
    public int m_width;
    public int m_topMargin;
    public Paint m_labelPaint = null;
    public Paint m_trackPaint = null;
    /**
     * The widget that owns the current touch, or null when no touch began on a control.
     */
    private GNSWidget m_pressedWidget = null;

    public GNSWidgetCollection(int width, int topMargin)
    {
        instance = this;
        m_width = width;
        m_topMargin = topMargin;
        // Replaces the static margin, which is shared by every collection, so the initial value of
        // 8 holds only until the first collection is built.
        SETTINGS_INSIDE_MARGIN = GlobalNav.SWITCH_CELL_LEFT_OFFSET;

        m_labelPaint = new Paint();
        m_labelPaint.setAntiAlias(true);
        m_labelPaint.setTextSize(GlobalNavMainView.FONT_SIZE);
        m_labelPaint.setColor(0xff000000);
        m_labelPaint.setTextAlign(Paint.Align.LEFT);

        m_trackPaint = new Paint(m_labelPaint);
        m_trackPaint.setColor(0xff808080);
        m_trackPaint.setStrokeWidth(GluUtil.factorRelativeToG1(4));
    }

    private int addWidget(GNSWidget widget)
    {
        m_widgets.addElement(widget);
        return m_widgets.size() - 1;
    }

    public int createSelectorWidget(String label)
    {
        // Starts at option 0 unless setSelectorDefaultOption() is called.
        return addWidget(new GNSWidget(WIDGET_SELECTOR, label, 0));
    }

    public int createSliderWidget(String label, int value)
    {
        return addWidget(new GNSWidget(WIDGET_SLIDER, label, value));
    }

    public int createButtonWidget(String label)
    {
        return addWidget(new GNSWidget(WIDGET_BUTTON, label, 0));
    }

    public int createSwitchWidget(String label, boolean on)
    {
        return addWidget(new GNSWidget(WIDGET_SWITCH, label, on ? 1 : 0));
    }

    public void addSelectorOption(int index, String option)
    {
        // index must come from a create call; elementAt() throws for an index out of range.
        m_widgets.elementAt(index).m_texts.addElement(option);
    }

    /**
     * The option added last becomes the selected one.
     */
    public void setSelectorDefaultOption(int index)
    {
        GNSWidget selector = m_widgets.elementAt(index);
        // Meant to be called right after adding the default option: after options A and B are
        // added, the value becomes 1, so B is shown.
        selector.m_value = selector.m_texts.size() - 1;
    }

    public void doButtonAddText(int index, String text)
    {
        m_widgets.elementAt(index).m_texts.addElement(text);
    }

    public boolean shouldPaint()
    {
        return m_widgets.size() > 0;
    }

    public int calculateHeight()
    {
        return m_widgets.size() * GlobalNav.SETTINGS_CELL_HEIGHT;
    }

    public void setCollectionWidth(int width)
    {
        m_width = width;
    }

    /**
     * Places each control, right-aligned and centred in its cell.
     */
    private void layoutControls()
    {
        // Right edge of every control: the rounded-rectangle padding plus the width, less the
        // inside margin.
        final int right = GlobalNavMainView.ROUND_RECT_PADDING + m_width - SETTINGS_INSIDE_MARGIN;

        for (int i = 0; i < m_widgets.size(); i++)
        {
            GNSWidget widget = m_widgets.elementAt(i);
            // Sliders and selectors use the slider size. Buttons keep the slider width and change
            // only the height.
            int w = GlobalNav.SETTINGS_MUSIC_SLIDER_WIDTH;
            int h = GlobalNav.SETTINGS_MUSIC_SLIDER_HEIGHT;

            if (widget.m_type == WIDGET_SWITCH)
            {
                w = GlobalNav.SETTINGS_SOUND_SWITCH_WIDTH;
                h = GlobalNav.SETTINGS_SOUND_SWITCH_HEIGHT;
            }
            else if (widget.m_type == WIDGET_BUTTON)
            {
                h = GlobalNav.BUTTON_CELL_BUTTON_HEIGHT;
            }

            // Centres the control in its cell. For a cell height of 60 and a control height of 40,
            // the control starts 10 below the cell top.
            int top = m_topMargin + i * GlobalNav.SETTINGS_CELL_HEIGHT + ((GlobalNav.SETTINGS_CELL_HEIGHT - h) >> 1);
            widget.m_control.set(right - w, top, right, top + h);
        }
    }

    public void paint(Canvas canvas)
    {
        layoutControls();

        for (int i = 0; i < m_widgets.size(); i++)
        {
            GNSWidget widget = m_widgets.elementAt(i);
            Rect r = widget.m_control;

            // The label baseline sits half of (switch cell height + text size) below the switch
            // cell's top offset, which roughly centres the text vertically.
            int labelY = m_topMargin + i * GlobalNav.SETTINGS_CELL_HEIGHT + GlobalNav.SWITCH_CELL_TOP_OFFSET
                       + ((GlobalNav.SWITCH_CELL_HEIGHT + (int) m_labelPaint.getTextSize()) >> 1);
            canvas.drawText(widget.m_label, GlobalNavMainView.ROUND_RECT_PADDING + SETTINGS_INSIDE_MARGIN, labelY, m_labelPaint);

            if (widget.m_type == WIDGET_SWITCH)
            {
                int image;
                if (widget.m_value == 1)
                {
                    image = widget.m_pressed ? R.drawable.gns_switch_on_highlight : R.drawable.gns_switch_on;
                }
                else
                {
                    image = widget.m_pressed ? R.drawable.gns_switch_off_highlight : R.drawable.gns_switch_off;
                }
                GluUtil.drawImage(canvas, GluUtil.getDrawable(image), r.left, r.top, r.right, r.bottom);
            }
            else if (widget.m_type == WIDGET_SLIDER)
            {
                Drawable knob = GluUtil.getDrawable(R.drawable.gns_slider);
                // Scales the knob to the control height and keeps its aspect. An intrinsic size of
                // 30x40 on a 20-high control gives a width of 15.
                int knobW = knob.getIntrinsicWidth() * r.height() / knob.getIntrinsicHeight();
                // Maps the value onto the track, less one knob width. For a 200-wide track and a
                // 15-wide knob, a value of 50 gives left + 92, and 100 puts the knob flush with
                // the right end.
                int x = r.left + widget.m_value * (r.width() - knobW) / SLIDER_MAX;
                canvas.drawLine(r.left, r.centerY(), r.right, r.centerY(), m_trackPaint);
                GluUtil.drawImage(canvas, knob, x, r.top, x + knobW, r.bottom);
            }
            else
            {
                GluUtil.drawImage(canvas, GluUtil.getDrawable(R.drawable.gns_button_bg), r.left, r.top, r.right, r.bottom);
                // The paint is shared with the labels, so centring is switched off again after the
                // text is drawn.
                m_labelPaint.setTextAlign(Paint.Align.CENTER);
                if (widget.m_type == WIDGET_SELECTOR)
                {
                    if (widget.m_value < widget.m_texts.size())
                    {
                        // Adding a third of the text size to the centre line roughly centres the
                        // glyphs vertically.
                        canvas.drawText(widget.m_texts.elementAt(widget.m_value), r.centerX(), r.centerY() + (m_labelPaint.getTextSize() / 3), m_labelPaint);
                    }
                }
                else
                {
                    // Centres a block of lines around the control's middle. Two lines at size 20
                    // put the first baseline at centreY - 10 + 6.7.
                    float lineY = r.centerY() - (widget.m_texts.size() - 1) * m_labelPaint.getTextSize() / 2 + m_labelPaint.getTextSize() / 3;
                    for (int j = 0; j < widget.m_texts.size(); j++)
                    {
                        canvas.drawText(widget.m_texts.elementAt(j), r.centerX(), lineY + j * m_labelPaint.getTextSize(), m_labelPaint);
                    }
                }
                m_labelPaint.setTextAlign(Paint.Align.LEFT);
            }
        }
    }

    private int sliderValueAt(GNSWidget slider, int x)
    {
        // Math.max(1, ...) avoids dividing by zero for an empty rectangle, and the clamp keeps a
        // finger past either end at 0 or SLIDER_MAX. With left 100 and width 200, x = 150 gives
        // 25.
        int value = (x - slider.m_control.left) * SLIDER_MAX / Math.max(1, slider.m_control.width());
        return Math.max(0, Math.min(SLIDER_MAX, value));
    }

    /**
     * A touch that starts on a control belongs to it until the finger is lifted. A switch flips, a
     * selector moves to its next option and a button is pressed when the finger is lifted over
     * the control; a slider follows the finger and reports where it is let go. Returns true when a
     * widget took the touch.
     */
    public boolean touchReceived(int action, int x, int y)
    {
        // Runs the layout here too, because a touch can arrive before any paint has placed the
        // controls.
        layoutControls();

        if (action == MotionEvent.ACTION_DOWN)
        {
            // When controls overlap, the last match wins. When nothing matches, the touch stays
            // ignored until the next ACTION_DOWN.
            m_pressedWidget = null;
            for (int i = 0; i < m_widgets.size(); i++)
            {
                if (GluUtil.isInRect(m_widgets.elementAt(i).m_control, x, y))
                {
                    m_pressedWidget = m_widgets.elementAt(i);
                }
            }
        }

        GNSWidget widget = m_pressedWidget;
        if (widget == null)
        {
            return false;
        }

        widget.m_pressed = GluUtil.isInRect(widget.m_control, x, y);

        if (widget.m_type == WIDGET_SLIDER)
        {
            // The slider follows the finger on every event, even outside its rectangle, since
            // sliderValueAt() clamps the value.
            widget.m_value = sliderValueAt(widget, x);
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            // A slider reports wherever it is released. The other widget types report only when
            // the finger is lifted over the control, and ACTION_CANCEL reports nothing.
            if (action == MotionEvent.ACTION_UP && (widget.m_pressed || widget.m_type == WIDGET_SLIDER))
            {
                if (widget.m_type == WIDGET_SWITCH)
                {
                    widget.m_value = 1 - widget.m_value;
                }
                else if (widget.m_type == WIDGET_SELECTOR && widget.m_texts.size() > 0)
                {
                    // Wraps around: with 3 options, the value goes from 2 to 0.
                    widget.m_value = (widget.m_value + 1) % widget.m_texts.size();
                }
                GluJNI.gnsCallbackEvent(m_widgets.indexOf(widget), widget.m_type == WIDGET_BUTTON ? 1 : widget.m_value, null);
            }
            // Clears the highlight and the ownership whether or not a value was reported.
            widget.m_pressed = false;
            m_pressedWidget = null;
        }
        return true;
    }
}
