/*
 * A ListView whose onMeasure replaces the parent's height limit with AT_MOST Integer.MAX_VALUE >>
 * 2, so the list measures tall enough to lay out every row.
 */
package ixdavel.com.naturalchat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class FixedHeightListView extends ListView {

    public FixedHeightListView(Context context, AttributeSet arg1) {
        super(context, arg1);

    }

    public FixedHeightListView(Context context) {
        super(context);

    }

    public FixedHeightListView(Context context, AttributeSet arg1, int arg2) {
        super(context, arg1, arg2);

    }

    // Measure with an unbounded height so all rows are laid out
    @Override
    public void onMeasure( int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the mode in the two top bits, so the size must fit in 30 bits.
        // Shifting MAX_VALUE right by 2 fits, while the full value would corrupt the mode.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
