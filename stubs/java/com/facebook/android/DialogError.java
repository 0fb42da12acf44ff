package com.facebook.android;

/** Stand-in for the Facebook service's dialog error (see Facebook). */
public class DialogError extends Throwable
{
    public DialogError(String message) { super(message); }
}
