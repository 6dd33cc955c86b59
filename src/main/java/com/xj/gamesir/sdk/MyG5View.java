/*
 * Draws a square test panel: a grey background, four circles, white marker squares at the four
 * edge midpoints, an optional yellow highlight on one marker, and red dots for added points,
 * optionally joined by lines. onSizeChanged derives all geometry from the width, and onDraw builds
 * the marker rectangles on first use after each size change. drawPoint and drawArea change state
 * and request a redraw with postInvalidate. onMeasure keeps the view square, which the drawing
 * relies on when it uses centerX for vertical positions.
 */
package com.xj.gamesir.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.xj.gamesir.sdk.bluetooth.ble.Gamesir;

import java.util.ArrayList;

public class MyG5View extends View {

    private ArrayList<Point> points = new ArrayList<Point>();
    private Paint paint ;
    private int bigRadius = 10 ;
    private int  smallRadius = 5 ;
    public boolean  isLine = false;// 是否画线
    public boolean isPoint = true ;// 是否画点
    private Context context;

    class Point {
        int x,y ;
        public Point(int x, int y) {
            this.x = x ;
            this. y = y ;
        }
    }

    /**
     * Maps a raw reading centred on 128 to about -1..1, snaps values beyond ±0.98 to ±1, and
     * returns 0 for values within ±0.02. Example: 255 gives 127/128 = 0.992, snapped to 1; 130
     * gives 0.0156, returned as 0.
     */
    private  float  normalizeAxis( int rawvalue ) {
        float value = (rawvalue - 128.0f) / 128;
        if (value < -0.98d) {
            value = -1.0f;
        }
        if (value > 0.98d) {
            value = 1.0f;
        }
        if (value <= -0.02d || value >= 0.02d) {
            return value;
        }
        return 0;
    }

    public MyG5View(Context context) {
        super(context);
        this.context = context ;
        paint = new Paint() ;
        paint.setAntiAlias(true);
    }

    public MyG5View(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint() ;
        paint.setAntiAlias(true);
    }

    public MyG5View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context ;
        paint = new Paint() ;
        paint.setAntiAlias(true);
    }

    /**
     * Drops all points but keeps the current highlight.
     */
    public void clear () {
        points.clear() ;
        postInvalidate(); // 刷新各个按键状态
    }
    private int highlightIndex = -1;
    // 根据按键类型，绘画对应区域
    public void drawArea( int id ) {
        // Index 0 is bottom, 1 is right, 2 is left and 3 is top, as in getRectF; any other value,
        // including -1, draws no highlight.
        highlightIndex = id ;
        postInvalidate();
    }

    // 添加点位并重绘
    public void drawPoint (int x,int y) {
        // Scales from a 0..512 range to the view width. Example: size 300 and x 256 give 150.
        // Stored points keep this pixel position if the size changes later.
        int xx = (int) ( (x/512f) * size );
        int yy = (int) ( (y/512f) * size);
        Point point = new Point(xx,yy) ;
        points.add(point);
        postInvalidate();
    }

    // 重新绘制点位
    public void drawPoint (int xv,int yv, int keyid) {
        float xs;
        float ys;

        // The translated values are treated as units of one sixth of the view, and the switch
        // below shifts them into the area for keyid.
        float[] xys = Gamesir.translatePoint(xv, yv, keyid);
        xs = xys[0];
        ys = xys[1];

        // 按区域偏移（单位为控件大小的 1/6）
        switch (keyid) {
            // (3,3) is the centre. Key 0 shifts by (3,5), toward the bottom; 1 by (5,3), right; 2
            // by (1,3), left; 3 by (3,1), top. Any other keyid returns without adding a point.
            case 0: {
                xs = xs + 3;
                ys = ys + 5;
                break;
            }
            case 1: {
                xs = xs + 5;
                ys = ys + 3;
                break;
            }
            case 2: {
                xs = xs + 1;
                ys = ys + 3;
                break;
            }
            case 3: {
                xs = xs + 3;
                ys = ys + 1;
                break;
            }
            default: {
                return;
            }
        }
        // Integer division: size 300 gives 50 px per unit, and size 305 also gives 50. Example: xs
        // of 3.4 becomes 170 px.
        int tw = size / 6  ;
        int th = size / 6;
        int xw = (int) ( tw * xs );
        int yh = (int) ( th * ys );
        Point pt = new Point( xw, yh ) ;
        // 线画点
        points.add(pt);
        postInvalidate();
    }

    /**
     * Rectangles are null until the first draw after a size change.
     */
    public RectF getRectF( int index ) {
        if ( index == 0 ) {
            return  bottomRect ;
        }

        if ( index == 1 ) {
            return rightRect  ;
        }

        if ( index == 2 ) {
            return leftRect ;
        }

        if ( index == 3 ) {
            return topRect ;
        }
        return  null ;
    }

    private String backgroundColor = "#888888" ;
    private String circleColor = "#6E6E6E"  ;
    private int size ; // 控件大小

    private int centerX,centerY ,radius;
    private float markerSize ; // 标记大小
    private RectF bottomRect,rightRect,leftRect,topRect ; // 记录区域

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 恢复画笔（画布）
        paint.setStrokeWidth(1);
        // Style, colour and stroke are reset first, because the point drawing at the end leaves
        // red fill and a thin stroke on the shared paint.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor( Color.parseColor( backgroundColor ) );
        Rect rect = new Rect();
        rect.left = 0 ;
        rect.right = size;
        rect.top = 0;
        rect.bottom = size;
        canvas.drawRect(rect, paint);


        // 绘画圈圈标记
        paint.setColor(Color.parseColor(circleColor));//画圆设置颜色
        // Alpha is set after setColor because setColor replaces it. Each circle has a radius of a
        // quarter of the width and spans from the centre to one edge.
        paint.setAlpha(200);
        //left circle
        canvas.drawCircle( centerX / 2 , centerY, radius, paint); // 画圆
        //right circle
        canvas.drawCircle( centerX + centerX / 2 , centerY, radius, paint); // 画圆
        //top circle
        canvas.drawCircle(centerX,centerY/2,radius,paint); // 画圆
        //bottom circle
        canvas.drawCircle(centerX,centerY + centerY/2,radius,paint); // 画圆

        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
        // 绘画标记物
        if ( bottomRect == null ) {
            // Each marker is a square of side markerSize centred on an edge midpoint and is reused
            // until onSizeChanged clears it.
            bottomRect = new RectF( centerX - markerSize / 2, size - markerSize ,  centerX + markerSize / 2 , size );
        }

        if ( rightRect == null ) {
            // Vertical placement uses centerX, which equals centerY because onMeasure makes the
            // view square.
            rightRect = new RectF( size - markerSize, centerX - markerSize / 2, size, centerX +  markerSize / 2  );
        }

        if ( leftRect == null ) {
            leftRect = new RectF( 0, centerX - markerSize / 2, markerSize, centerX +  markerSize / 2  );
        }

        if ( topRect == null ) {
            topRect = new RectF( centerX - markerSize / 2, 0, centerX + markerSize / 2, markerSize );
        }

        // 开始画图
        canvas.drawRect( bottomRect, paint );
        canvas.drawRect( rightRect, paint );
        canvas.drawRect( leftRect, paint );
        canvas.drawRect( topRect, paint );

        if ( highlightIndex != -1 ) {
            // 改变颜色
            RectF currentRect = getRectF( highlightIndex );
            if ( currentRect != null ) {
                paint.setColor(Color.YELLOW);
                canvas.drawRect(currentRect,paint);
            }
        }

        // Lines are drawn only when both isPoint and isLine are true; each line joins a point to
        // the one added before it.
        if ( isPoint ) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);

            for ( int i = 0; i < points.size(); ++i ) {
                Point pt2 = points.get(i);
                canvas.drawCircle( pt2.x, pt2.y,3,paint );
                if ( isLine ) {
                    if (i >= 1) {
                        Point pt1 = points.get(i - 1);
                        paint.setStrokeWidth(0.2f);
                        canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, paint);
                    }
                }
            }
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // EXACTLY adds the padding to the given size, AT_MOST takes the limit as it is, and
        // UNSPECIFIED leaves 0. The height spec is ignored, and the view measures width by width.
        int widthModel = MeasureSpec.getMode(widthMeasureSpec);
        int widthVal = MeasureSpec.getSize(widthMeasureSpec);
        int width = 0;
        switch (widthModel) {
            case MeasureSpec.EXACTLY:
                width = widthVal + getPaddingLeft() + getPaddingRight();
                break;
            case MeasureSpec.AT_MOST:
                width = widthVal;
                break;
            case MeasureSpec.UNSPECIFIED:
                break;
        }
        setMeasuredDimension(width,width);
    }
    /**
     * 控件大小发生改变时回调该方法
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Example: w 400 gives a centre of 200, a radius of 100 and a markerSize of 200 × 0.707 =
        // 141.4.
        this.centerX = w / 2;
        this.centerY = h / 2;
        this.radius = w / 4;
        this.size = w ;
        // 计算标记物
        markerSize = (float)( centerX * 0.707 ) ;
        // The markers are placed again at the next draw, for the new size.
        bottomRect = rightRect = leftRect = topRect = null;
        Log.i("pointview100",markerSize +"--"+markerSize);
    }

    public void setIsLine( boolean line ) {
        isLine = line ;
    }

    public void setIsPoint( boolean point ) {
        isPoint = point ;
    }
}
