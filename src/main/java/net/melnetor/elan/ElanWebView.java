/*
 * A WebView that, on each touch event it gets, asks its parent views not to intercept the gesture,
 * then handles it as usual, so an enclosing scrolling container does not take drags meant for the
 * page.
 */
package net.melnetor.elan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class ElanWebView extends WebView {
    public ElanWebView( Context context )
    {
        super( context );
    }

    public ElanWebView( Context context, AttributeSet attrs )
    {
        this( context, attrs, 0 );
    }

    public ElanWebView( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        requestDisallowInterceptTouchEvent( true );
        return super.onTouchEvent( event );
    }
}
