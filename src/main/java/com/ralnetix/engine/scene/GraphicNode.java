package com.ralnetix.engine.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.app.scene.Node;

/**
 * SALGraphic: one shape drawn with android.graphics.Canvas into the node's own bitmap texture.
 * Rects, round rects and arcs are placed by the node's position (an arc's position is its centre);
 * polygons and lines put the node at the top-left of their points' bounds.
 */
public class GraphicNode extends Node {
    private static final int NONE = 0, RECT = 1, ROUND_RECT = 2, ARC = 3, POLYGON = 4, LINES = 5;

    private int shape = NONE;
    private int color;
    private int shapeWidth, shapeHeight;
    private int radius, lineWidth;
    private int startAngle, endAngle;
    private float[] points;

    public void drawRect(int width, int height, int color) {
        shape = RECT;
        shapeWidth = width;
        shapeHeight = height;
        setFillColor(color);
    }

    /** lineWidth 0 fills the round rect; a positive width strokes its outline. */
    public void drawRoundRect(int width, int height, int radius, int lineWidth, int color) {
        shape = ROUND_RECT;
        shapeWidth = width;
        shapeHeight = height;
        this.radius = radius;
        this.lineWidth = lineWidth;
        setFillColor(color);
    }

    /** A filled sector from start to end degrees, clockwise from 3 o'clock; 0 to 360 is a disc. */
    public void drawArc(int radius, int start, int end, int color) {
        shape = ARC;
        this.radius = radius;
        startAngle = start;
        endAngle = end;
        shapeWidth = shapeHeight = radius * 2;
        setAnchor(0.5f, 0.5f);
        setFillColor(color);
    }

    /** A filled polygon through the points x0, y0, x1, y1, ... (canvas units). */
    public void drawPolygon(float[] points, int color) {
        shape = POLYGON;
        setPoints(points);
        setFillColor(color);
    }

    /** A one-unit wide line through the points x0, y0, x1, y1, ...; a single point is a dot. */
    public void drawLines(float[] points, int color) {
        shape = LINES;
        setPoints(points);
        shapeWidth++;
        shapeHeight++;
        setFillColor(color);
    }

    private void setPoints(float[] values) {
        int count = values.length / 2;
        float minX = values[0], minY = values[1], maxX = minX, maxY = minY;
        for (int i = 1; i < count; i++) {
            minX = Math.min(minX, values[i * 2]);
            maxX = Math.max(maxX, values[i * 2]);
            minY = Math.min(minY, values[i * 2 + 1]);
            maxY = Math.max(maxY, values[i * 2 + 1]);
        }
        points = new float[count * 2];
        for (int i = 0; i < count; i++) {
            points[i * 2] = values[i * 2] - minX;
            points[i * 2 + 1] = values[i * 2 + 1] - minY;
        }
        setPosition(minX, minY);
        shapeWidth = (int) Math.ceil(maxX - minX);
        shapeHeight = (int) Math.ceil(maxY - minY);
    }

    /** color is ARGB (SALColor); the shape is drawn again with it. */
    public void setFillColor(int color) {
        this.color = color;
        render();
    }

    private void render() {
        setSize(Math.max(0, shapeWidth), Math.max(0, shapeHeight));
        if (shape == NONE || shapeWidth <= 0 || shapeHeight <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(shapeWidth, shapeHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        if (shape == RECT) {
            canvas.drawRect(0, 0, shapeWidth, shapeHeight, paint);
        } else if (shape == ROUND_RECT) {
            float inset = lineWidth / 2f;
            if (lineWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(lineWidth);
            }
            canvas.drawRoundRect(new RectF(inset, inset, shapeWidth - inset, shapeHeight - inset), radius, radius, paint);
        } else if (shape == ARC) {
            canvas.drawArc(new RectF(0, 0, shapeWidth, shapeHeight), startAngle, endAngle - startAngle, true, paint);
        } else if (shape == POLYGON) {
            Path path = new Path();
            path.moveTo(points[0], points[1]);
            for (int i = 2; i < points.length; i += 2) {
                path.lineTo(points[i], points[i + 1]);
            }
            path.close();
            canvas.drawPath(path, paint);
        } else if (points.length == 2) {
            canvas.drawRect(points[0], points[1], points[0] + 1, points[1] + 1, paint);
        } else {
            // half a unit in, so a one-unit line covers whole pixels
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            Path path = new Path();
            path.moveTo(points[0] + 0.5f, points[1] + 0.5f);
            for (int i = 2; i < points.length; i += 2) {
                path.lineTo(points[i] + 0.5f, points[i + 1] + 0.5f);
            }
            canvas.drawPath(path, paint);
        }
        showBitmap(bitmap);
    }
}
