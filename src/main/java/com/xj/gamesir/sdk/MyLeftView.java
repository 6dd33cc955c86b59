/*
 * Variant of MyView whose drawPoint takes values from -1 to 1, converts them to pixels with the
 * inherited scale, adds a point to the inherited list and requests a redraw.
 */
package com.xj.gamesir.sdk;

import android.content.Context;
import android.util.AttributeSet;

public class MyLeftView extends MyView {
    public MyLeftView(Context context) {
        super(context);
    }

    public MyLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyLeftView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void drawPoint ( float x, float y ) {
        // 画画点
        // 计算坐标
        int x1 = (int)( (x + 1) * 512.0f / 1024.0f * scale * 2);
        int y1 = (int)( (y + 1) * 512.0f / 1024.0f * scale * 2);

        // Example: x -1 gives 0, x 0 gives scale, and x 1 gives twice scale.
        Point point = new Point(x1,y1) ;
        list.add(point);

        // 确保刷新
        postInvalidate();
    }
}
