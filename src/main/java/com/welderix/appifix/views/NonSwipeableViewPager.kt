/*
 * Both touch hooks return false, so the pager never intercepts or consumes a gesture. Its pages'
 * own views still get touches, and unhandled ones pass on to the parent.
 */
package com.welderix.appifix.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager that ignores swipes, so pages change only through setCurrentItem.
 */
class NonSwipeableViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    override fun onTouchEvent(ev: MotionEvent?): Boolean = false

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = false
}
