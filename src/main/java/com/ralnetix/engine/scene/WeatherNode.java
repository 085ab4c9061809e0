package com.ralnetix.engine.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.app.scene.Node;
import com.ralnetix.engine.core.EngineState;

import java.util.Random;

/**
 * SALWeather: falling rain (type 1) or snow (type 2) over the node's box, which is the script's
 * canvas unless a size is set; any other type shows nothing. The particles move every frame and
 * are drawn with android.graphics.Canvas into the node's own bitmap texture.
 */
public class WeatherNode extends Node {
    public static final int NONE = 0, RAIN = 1, SNOW = 2;
    private static final int RAIN_DROPS = 120, SNOW_FLAKES = 80;

    private final Random random = new Random();
    private int weatherType;
    /** x, y, speed (units per second), size of each particle. */
    private float[] px, py, speed, size;
    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long lastTime;

    /** The script's text is the weather type; text that is not a number gives none. */
    public WeatherNode(String script) {
        int type = NONE;
        try {
            type = Integer.parseInt(script.trim());
        } catch (NumberFormatException e) {
            // not a number: no weather
        }
        setWeatherType(type);
    }

    /** Starts the given weather afresh. */
    public void setWeatherType(int type) {
        weatherType = type;
        px = py = speed = size = null;
        lastTime = 0;
        if (texture != null && bitmap != null) {
            bitmap.eraseColor(0);
            showBitmap(bitmap);
        }
        invalidate();
    }

    private void spawn(int i, boolean anywhere) {
        if (weatherType == RAIN) {
            size[i] = 8 + random.nextFloat() * 12;
            speed[i] = height * (1.2f + random.nextFloat() * 0.6f);
        } else {
            size[i] = 2 + random.nextFloat() * 3;
            speed[i] = height * (0.1f + random.nextFloat() * 0.15f);
        }
        px[i] = random.nextFloat() * width;
        py[i] = anywhere ? random.nextFloat() * height : -size[i] * 4;
    }

    @Override
    public void update() {
        super.update();
        if (weatherType != RAIN && weatherType != SNOW) return;
        if (width <= 0 || height <= 0) setSize(EngineState.canvasWidth, EngineState.canvasHeight);
        if (width <= 0 || height <= 0 || !isVisible()) return;

        long now = System.currentTimeMillis();
        float seconds = EngineState.timeBased && lastTime > 0 ? (now - lastTime) / 1000f : 1f / Math.max(1, EngineState.refreshRate);
        lastTime = now;
        if (px == null) {
            int count = weatherType == RAIN ? RAIN_DROPS : SNOW_FLAKES;
            px = new float[count];
            py = new float[count];
            speed = new float[count];
            size = new float[count];
            for (int i = 0; i < count; i++) spawn(i, true);
        }
        for (int i = 0; i < px.length; i++) {
            py[i] += speed[i] * seconds;
            // rain slants a little, snow drifts from side to side
            px[i] += weatherType == RAIN ? speed[i] * seconds * 0.15f : (float) Math.sin(py[i] / 30f) * 30 * seconds;
            if (py[i] > height + size[i] * 4 || px[i] < -size[i] * 2 || px[i] > width + size[i] * 2) spawn(i, false);
        }
        render();
    }

    private void render() {
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            bitmap.eraseColor(0);
        }
        Canvas canvas = new Canvas(bitmap);
        if (weatherType == RAIN) {
            paint.setColor(0x99D0E0FF);
            paint.setStrokeWidth(1.5f);
            for (int i = 0; i < px.length; i++) {
                canvas.drawLine(px[i], py[i], px[i] + size[i] * 0.15f, py[i] + size[i], paint);
            }
        } else {
            paint.setColor(0xDDFFFFFF);
            for (int i = 0; i < px.length; i++) {
                canvas.drawCircle(px[i], py[i], size[i], paint);
            }
        }
        showBitmap(bitmap);
    }

    @Override
    public void dispose() {
        bitmap = null;
        super.dispose();
    }
}
