package com.facebook.android;

/** Stand-in for the Facebook service's error (see Facebook); the stand-in never raises one. */
public class FacebookError extends Throwable
{
}
