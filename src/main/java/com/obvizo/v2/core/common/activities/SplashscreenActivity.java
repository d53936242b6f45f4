package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The launcher, also opened from the media notification.
 */
public class SplashscreenActivity extends Activity
{
}
