/*
 * Every method body is empty, so the class draws and handles nothing. Only the constructor acts,
 * storing the newest object in the static instance field.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

// STUB
public class GluPaypal implements View.OnClickListener
{
	public static GluPaypal instance = null;

	public GluPaypal()
	{
		instance = this;
	}

	public void initButton(View view)
	{

	}

	public void onTouchEvent(final MotionEvent event)

	{

	}

	@Override
	public void onClick(View v)
	{

	}

	public void onDraw(Canvas c)
	{
	}
}
