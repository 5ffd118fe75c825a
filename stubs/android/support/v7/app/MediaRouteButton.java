// Stand-in for the support library's MediaRouteButton (mediarouter-v7 is not served): a plain
// button that CastButtonFactory wires to the Cast stand-in.
package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MediaRouteButton extends Button {

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
