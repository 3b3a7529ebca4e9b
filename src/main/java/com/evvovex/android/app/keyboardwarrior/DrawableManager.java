package com.evvovex.android.app.keyboardwarrior;

/**
 * Made once in MyApplication.onCreate and kept in sDrawableManager. Nothing calls it, so it holds
 * nothing.
 */
public class DrawableManager {

}
