/*
 * Drives the scene API through a script rig and checks what reaches the screen, the script and the
 * touch listeners. The rig runs script strings and frames, and GlRecorder captures each frame's
 * quads, which draw() clears and quad() finds by canvas rect. until() polls frames while images
 * load on a worker. touch() and tap() feed MotionEvents to the InputManager singleton and read the
 * script's log array. A few tests build TextNode, SceneNode, Node, ScalingNode and RefreshableNode
 * directly to check text layout, tween steps and hit tests without the script layer.
 */
package com.app.scene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.engine.core.input.InputManager;
import com.ralnetix.bridge.ScriptRig;
import com.ralnetix.engine.core.ActionStep;
import com.ralnetix.engine.core.EngineState;
import com.ralnetix.engine.font.AtlasFont;
import com.ralnetix.engine.font.Glyph;
import com.ralnetix.engine.model.Effect;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * GlRecorder stands in for GLES20 here, so every frame the rig draws is recorded instead of
 * rendered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlRecorder.class)
public class SceneScriptTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ScriptRig rig;
    /**
     * Shared across tests and bumped before each gesture, so every DOWN opens a gesture with its
     * own down time.
     */
    private static long downTime = 1000;

    @Before
    public void setUp() throws Exception {
        // The 320 x 480 canvas matches the root canvas below and the full-screen quad that weather
        // draws.
        rig = ScriptRig.start(320, 480);
        // Image paths in scripts resolve under the temporary folder, where the PNGs below are
        // written.
        EngineState.gameRootPath = tmp.getRoot().getPath();
        png("red.png", 20, 10, 0xFFFF0000, false);
        png("btn.png", 100, 40, 0xFFFF0000, false);
        png("half.png", 20, 20, 0xFFFF0000, true);
        png("font.png", 16, 12, 0xFFFF0000, false);
        // root and log are script globals; click handlers push to log, and tap() reads and empties
        // it.
        rig.run("var root = SAL_getCanvas(0, 0, 320, 480), log = [];");
    }

    private void png(String name, int w, int h, int color, boolean clearLeft) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // With clearLeft the left w / 2 columns get pixel 0, fully transparent: for half.png, that
        // is x 0 to 9.
        for (int x = 0; clearLeft && x < w / 2; x++) for (int y = 0; y < h; y++) b.setPixel(x, y, 0);
        try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), name))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void until(String cond) throws Exception {
        // Images load on a worker, so this runs up to 300 frames, sleeping 5 ms after each, until
        // the script answers true. If it never does, the assertion names the condition; otherwise
        // one more frame follows.
        for (int i = 0; i < 300 && !rig.ask(cond).equals("true"); i++) { rig.frames(1); Thread.sleep(5); }
        assertEquals(cond, "true", rig.ask(cond));
        rig.frames(1);
    }

    private void draw() {
        // Only the two record lists are cleared, so after the frame they hold exactly what it
        // drew.
        GlRecorder.quads.clear();
        GlRecorder.uniforms.clear();
        rig.frames(1);
    }

    /** The quad drawn last frame with this unrotated rect, or null. */
    private float[] quad(float x, float y, float w, float h) {
        for (float[] q : GlRecorder.quads) {
            // Width is top-right x minus top-left x, and height is bottom-left y minus top-left y,
            // so only unrotated quads match; the first match in draw order wins.
            if (near(q[2], x) && near(q[3], y) && near(q[6] - q[2], w) && near(q[5] - q[3], h)) return q;
        }
        return null;
    }

    private static boolean near(float a, float b) { return Math.abs(a - b) < 0.01f; }

    private void touch(int action, int x, int y) {
        // Each event carries downTime as both down and event time, so the events of one gesture
        // share it.
        InputManager.getInstance().onTouchEvent(MotionEvent.obtain(downTime, downTime, action, x, y, 0));
    }

    private String tap(int x, int y) {
        downTime++;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // One frame lets the queued listeners run in the script before log is read.
        rig.frames(1);
        String result = rig.ask("log.join('|')");
        rig.run("log = []");
        return result;
    }

    @Test
    public void everyElementKindGivesAnIdTheOtherCallsAccept() throws Exception {
        rig.run("var c = SALColor(255, 0, 0); var ids = [SALSprite('red.png'), SALButton('btn.png', 'red.png', 'OK'),"
                + " SALText('hi'), SALContainer(50, 40), SALShowContainer(60, 30), SALGraphic(0, [10, 20, 30, 40], c),"
                + " SALWeather('1'), SALAnimation(JSON.stringify({width: 0, height: 0, loop: 0, frames: [[{picPath: 'red.png',"
                + " posX: 0, posY: 0}], [{picPath: 'red.png', posX: 40, posY: 5}]]}))], a = ids[7];"
                + " ids.forEach(function (id) { SAL_addElement(root, id); }); SAL_setPosition(a, 0, 300);");
        // Sprite, button and animation sizes come from their images, so the test waits for those
        // loads.
        until("SAL_getElementWidth(ids[0]) > 0 && SAL_getElementWidth(ids[1]) > 0 && SAL_getElementWidth(a) > 0");
        // -65536 is 0xFFFF0000 as a signed int, and root holds 8 elements. The sprite and button
        // take red.png's 20 x 10 and btn.png's 100 x 40, and the graphic takes its rect [10, 20,
        // 30, 40].
        assertEquals("[-65536,8,20,10,100,40,[50,40],[60,30],10,20,30,40]", rig.ask("[c, SAL_getElementCount(root),"
                + " SAL_getElementWidth(ids[0]), SAL_getElementHeight(ids[0]), SAL_getElementWidth(ids[1]),"
                + " SAL_getElementHeight(ids[1]), SAL_getContainerSize(ids[3]), SAL_getContainerSize(ids[4]),"
                + " SAL_getElementPosX(ids[5]), SAL_getElementPosY(ids[5]), SAL_getElementWidth(ids[5]), SAL_getElementHeight(ids[5])]"));
        // Weather fills the 320 x 480 canvas. The animation spans both frames: red.png at 0,0 and
        // at 40,5 gives 60 x 15.
        assertEquals("[320,480,60,15,true]", rig.ask("[SAL_getElementWidth(ids[6]), SAL_getElementHeight(ids[6]),"
                + " SAL_getElementWidth(a), SAL_getElementHeight(a), SAL_getTextSize(ids[2])[0] > 0]"));
        draw();
        // The full-canvas quad is the weather, and the 30 x 40 one at 10,20 is the graphic.
        assertNotNull(quad(0, 0, 320, 480));
        assertNotNull(quad(10, 20, 30, 40));
        // played once: it stays on its last frame; play starts it over, stop holds the frame
        assertNotNull(quad(40, 305, 20, 10));
        // At 0,300 plus the frame offset 40,5, the second frame shows and the first doesn't.
        assertNull(quad(0, 300, 20, 10));
        rig.run("SAL_setAnimationPlay(a, true)");
        draw();
        // Each draw advances one frame: play shows frame one, and the next draw shows frame two.
        assertNotNull(quad(0, 300, 20, 10));
        draw();
        assertNotNull(quad(40, 305, 20, 10));
        rig.run("SAL_setAnimationPlay(a, true)");
        draw();
        rig.run("SAL_setAnimationPlay(a, false)");
        draw();
        // Stopped right after play restarted it, the animation still shows frame one.
        assertNotNull(quad(0, 300, 20, 10));
        rig.run("SAL_resetElement(a, {playType: 1}); SAL_setAnimationPlay(a, true)");
        draw();
        draw();
        draw();
        // With playType 1 the third draw after play is back on frame one, so the animation cycles
        // instead of holding its last frame.
        assertNotNull(quad(0, 300, 20, 10));
    }

    @Test
    public void elementsAreAddedOrderedRemovedDestroyedAndReset() throws Exception {
        rig.run("var a = SALSprite('red.png'), k = SALContainer(100, 100), ch = SALSprite('red.png'), t = SALText('one'),"
                + " w = SALWeather('0'), b = SALButton('btn.png', '', 'B');"
                + " [a, k, t, w, b].forEach(function (id) { SAL_addElement(root, id); }); SAL_addElement(k, ch);");
        until("SAL_getElementWidth(a) > 0 && SAL_getElementWidth(b) > 0");
        // Five on root, and k holds ch.
        assertEquals("[5,1]", rig.ask("[SAL_getElementCount(root), SAL_getElementCount(k)]"));
        rig.run("SAL_removeElement(root, a)");
        // A removed element still answers, at position 0, and leaves four on root.
        assertEquals("[4,0]", rig.ask("[SAL_getElementCount(root), SAL_getElementPosX(a)]"));
        rig.run("SAL_addElement(root, a); SAL_destroyElement(k)");
        rig.frames(1);
        // Re-adding a makes five and destroying k makes four; after a frame, k and its child ch
        // both answer -1.
        assertEquals("[4,-1,-1]", rig.ask("[SAL_getElementCount(root), SAL_getElementPosX(k), SAL_getElementPosX(ch)]"));

        draw();
        // Weather '0' draws no full-canvas quad.
        assertNull(quad(0, 0, 320, 480));
        String before = rig.ask("SAL_getTextSize(t)[0]");
        rig.run("SAL_resetElement(a, 'btn.png'); SAL_resetElement(t, 'three three'); SAL_resetElement(w, 2);"
                + " SAL_resetElement(b, ['red.png', '', 'X'])");
        // Reset swaps each element's content: a becomes btn.png, 100 wide, and b's normal image
        // becomes red.png, 20 wide. Weather 2 then fills the canvas.
        until("SAL_getElementWidth(a) == 100 && SAL_getElementWidth(b) == 20");
        assertTrue(Integer.parseInt(rig.ask("SAL_getTextSize(t)[0]")) > Integer.parseInt(before));
        draw();
        assertNotNull(quad(0, 0, 320, 480));
    }

    @Test
    public void drawOrderAndHitOrderFollowSetElementIndex() throws Exception {
        rig.run("var a = SALSprite('red.png'), b = SALSprite('red.png'); SAL_addElement(root, a); SAL_addElement(root, b);"
                + " SAL_setPosition(b, 10, 0); SAL_addClick(a, function () { log.push('a'); });"
                + " SAL_addClick(b, function () { log.push('b'); });");
        until("SAL_getElementWidth(a) > 0 && SAL_getElementWidth(b) > 0");
        draw();
        // Added first, a is drawn first.
        assertTrue(GlRecorder.quads.indexOf(quad(0, 0, 20, 10)) < GlRecorder.quads.indexOf(quad(10, 0, 20, 10)));
        // At 15,5, a (x 0 to 20) and b (x 10 to 30) overlap, and the one drawn last takes the tap.
        assertEquals("b", tap(15, 5));
        // Index 0 moves b to the front of the draw order, so a is now on top and takes the tap.
        rig.run("SAL_setElementIndex(root, b, 0)");
        draw();
        assertTrue(GlRecorder.quads.indexOf(quad(10, 0, 20, 10)) < GlRecorder.quads.indexOf(quad(0, 0, 20, 10)));
        assertEquals("a", tap(15, 5));
    }

    @Test
    public void propertiesAreDrawnAndReadBack() throws Exception {
        rig.run("var s = SALSprite('red.png'), k = SALContainer(100, 100), ch = SALSprite('red.png'); SAL_addElement(root, s);");
        until("SAL_getElementWidth(s) > 0");
        rig.run("SAL_setPosition(s, 50, 60); SAL_setElementSize(s, 40, 30); SAL_setElementScale(s, 2, 3)");
        // Cur size is size times scale: 40 x 2 = 80, 30 x 3 = 90.
        assertEquals("[50,60,40,30,80,90]", rig.ask("[SAL_getElementPosX(s), SAL_getElementPosY(s), SAL_getElementWidth(s),"
                + " SAL_getElementHeight(s), SAL_getElementCurWidth(s), SAL_getElementCurHeight(s)]"));
        draw();
        assertNotNull(quad(50, 60, 80, 90));
        rig.run("SAL_setElementAnchor(s, 0.5, 0.5); SAL_setElementOpacity(s, 0.5)");
        draw();
        // Anchor 0.5 shifts the quad by half its drawn size: 50 - 40 = 10, 60 - 45 = 15. q[1] is
        // the alpha.
        assertEquals(0.5f, quad(10, 15, 80, 90)[1], 0.001f);
        rig.run("SAL_setRotate(s, 90, 0, 0)");
        draw();
        float[] q = GlRecorder.quads.get(0);
        // Rotating 90 about the top-left corner moves the top-right corner from 90,15 to 10,95.
        assertArrayEquals(new float[] {10, 15, 10, 95}, new float[] {q[2], q[3], q[6], q[7]}, 0.01f);
        rig.run("SAL_setRotate(s, 0, -1, -1); SAL_setElementClip(s, 5, 0, 10, 10)");
        draw();
        // The clip is in element units, scaled by 2 x 3: x 10 + 5 x 2 = 20, size 20 x 30. The left
        // u is 5 / 40 = 0.125 of the 40-wide element.
        assertEquals(0.125f, quad(20, 15, 20, 30)[10], 0.001f);
        rig.run("SAL_resetElementClip(s); SAL_setElementMirrorType(s, 1)");
        draw();
        // Mirror type 1 flips u: 1 at the left corner, 0 at the right.
        assertArrayEquals(new float[] {1, 0}, new float[] {quad(10, 15, 80, 90)[10], quad(10, 15, 80, 90)[12]}, 0);
        rig.run("SAL_ninePartDivide(s, [4, 2, 4, 2], 60, 20)");
        draw();
        // Nine-part divide draws nine quads and sets the size to 60 x 20.
        assertEquals(9, GlRecorder.quads.size());
        assertEquals("[60,20]", rig.ask("[SAL_getElementWidth(s), SAL_getElementHeight(s)]"));
        rig.run("SAL_ninePartDivide(s, []); SAL_setElementVisible(s, false)");
        draw();
        assertEquals(0, GlRecorder.quads.size());
        // Clearing the divide returns the width to red.png's 20, not the 40 set earlier; hidden,
        // the sprite draws nothing.
        assertEquals("20", rig.ask("SAL_getElementWidth(s)"));

        rig.run("SAL_setMask(s, 'mask.png', {type: 22, alpha: 0.5})");
        // Child 0 of the scene tree is s, the first element added.
        Node node = (Node) EngineState.sceneTree.getChildAt(0);
        assertEquals("mask.png", ReflectionHelpers.getField(node, "maskImage"));
        // Type 22 maps to multiply blending, and an empty path drops the effect.
        assertEquals(EngineState.BlendMode.BLEND_MULTIPLY, ((Effect) ReflectionHelpers.getField(node, "effect")).blendMode);
        rig.run("SAL_setMask(s, '')");
        assertNull(ReflectionHelpers.getField(node, "effect"));

        // a scaling container's children take its offset, scale and alpha
        rig.run("SAL_addElement(root, k); SAL_addElement(k, ch); SAL_setPosition(ch, 10, 10); SAL_setPosition(k, 100, 200);"
                + " SAL_setElementScale(k, 2, 2); SAL_setElementOpacity(k, 0.5); SAL_setContainerOffset(k, 5, 0)");
        until("SAL_getElementWidth(ch) > 0");
        // Container size stays 100 x 100 while its element size is ch's 20 x 10; the cur width
        // doubles it to 40.
        assertEquals("[[100,100],20,10,40]", rig.ask("[SAL_getContainerSize(k), SAL_getElementWidth(k), SAL_getElementHeight(k),"
                + " SAL_getElementCurWidth(k)]"));
        draw();
        // ch lands at 100 + (10 + 5) x 2 = 130 and 200 + 10 x 2 = 220, drawn 40 x 20 with the
        // container's 0.5 alpha.
        assertEquals(0.5f, quad(130, 220, 40, 20)[1], 0.001f);
    }

    @Test
    public void textAndButtonLabelsTakeColorFontSizeAndBorder() throws Exception {
        rig.run("var ready = false, f = SAL_setBitmapFont(root, [{key: 'a', page: 0, x: 0, y: 0, width: 10, height: 12},"
                + " {key: ' ', page: 0, x: 10, y: 0, width: 5, height: 12}], ['font.png'], function () { ready = true; }, false);"
                + " var t = SALText('aa aa'), p = SALText('x'), b = SALButton('btn.png', '', 'aa'); SAL_addElement(root, t);"
                + " SAL_addElement(root, b); SAL_setPosition(b, 100, 200); SAL_setTextFont(t, f); SAL_setTextFont(b, f);"
                + " SAL_setTextColor(t, SALColor(0, 255, 0)); SAL_setTextColor(b, SALColor(0, 0, 255));"
                + " var s1 = SAL_getTextSize(t); SAL_setTextFontSize(t, 20, 100, 30); var s2 = SAL_getTextSize(t);"
                + " SAL_setTextStyle(t, {style: 1, color: 0, weight: 2}); SAL_setTextFontSize(p, 0, 0, 40);");
        // With 'a' 10 and space 5 wide, 'aa aa' is 45 x 12. After the size call it wraps into two
        // 'aa' lines, 20 x 24. A weight 2 border adds 2 per side, giving 24 x 28.
        assertEquals("[[45,12],[20,24],[24,28]]", rig.ask("[s1, s2, SAL_getTextSize(t)]"));
        // p has no atlas font, so its line is at least the 40 asked for.
        assertTrue(Integer.parseInt(rig.ask("SAL_getTextSize(p)[1]")) >= 40);
        // Child 0 is t, which keeps the colour as an ARGB int: 0xFF00FF00 is opaque green.
        assertEquals(0xFF00FF00, (int) ReflectionHelpers.<Integer>getField(EngineState.sceneTree.getChildAt(0), "color"));
        until("ready && SAL_getElementWidth(b) > 0");
        rig.frames(1);
        draw();
        // the label is centred on the button: (100 - 20) / 2, (40 - 12) / 2
        assertNotNull(quad(140, 214, 20, 12));
        rig.run("SAL_setElementAnchor(b, 0.5, 0.5)");
        rig.frames(1);
        draw();
        // Anchor 0.5 moves the 100 x 40 button by 50, 20, and the label with it: 140 - 50, 214 -
        // 20.
        assertNotNull(quad(90, 194, 20, 12));
        // a comma stays in the text
        assertEquals("true", rig.ask("SAL_getTextSize(SALText('x, y'))[0] > SAL_getTextSize(SALText('x'))[0]"));
    }

    @Test
    public void masksAndEffectsReachOnlyTheirSpritesDrawAndEndAfterTheirCount() throws Exception {
        // Half-transparent white, 10 x 10.
        png("ring.png", 10, 10, 0x80FFFFFF, false);
        rig.run("var a = SALSprite('red.png'), b = SALSprite('red.png'); SAL_addElement(root, a); SAL_addElement(root, b);"
                + " SAL_setPosition(b, 100, 0); SAL_setMask(a, 'ring.png', {type: 24, alpha: 0.7, offsetX: 5, zoomX: 2});");
        until("SAL_getElementWidth(b) > 0");
        draw();
        // the mask loads as images do, on a worker, so it may reach the drawing some frames later
        for (int i = 0; i < 300 && GlRecorder.uniformsOf(quad(0, 0, 20, 10)).get("mask")[0] == 0; i++) { Thread.sleep(5); draw(); }
        float[] qa = quad(0, 0, 20, 10);
        Map<String, float[]> a = GlRecorder.uniformsOf(qa), b = GlRecorder.uniformsOf(quad(100, 0, 20, 10));
        // Only a has a mask texture on unit 1.
        assertTrue(a.get("mask")[0] > 0);
        // Type 24 sets mask mode 2 and blend mode 3 with the given alpha.
        assertArrayEquals(new float[] {2, 3, 0.7f}, new float[] {a.get("uMaskMode")[0], a.get("uBlendMode")[0], a.get("uBlendAlpha")[0]}, 0.001f);
        // the mask moved 5 units right and twice as wide as the 20-unit sprite; zoomY 0 counts as 1
        assertArrayEquals(new float[] {-0.125f, 0, 0.375f, 1}, Arrays.copyOfRange(qa, 14, 18), 0.001f);
        // GlRecorder keeps earlier values, so b's zeros show these uniforms are set again for b's
        // own draw.
        assertArrayEquals(new float[] {0, 0, 0}, new float[] {b.get("mask")[0], b.get("uMaskMode")[0], b.get("uBlendAlpha")[0]}, 0);
        // a hue effect that runs its 2-frame duration twice; a bare mask on the other sprite
        rig.run("SAL_setMask(a, '', {type: 19, hue: 90, duration: 2, deltaTime: 1, durationCount: 2}); SAL_setMask(b, 'ring.png');");
        // a new texture is uploaded at the end of a frame, as image textures are
        rig.frames(1);
        draw();
        a = GlRecorder.uniformsOf(quad(0, 0, 20, 10));
        b = GlRecorder.uniformsOf(quad(100, 0, 20, 10));
        // Hue 90 degrees reaches the shader as π / 2 radians. With no image a's mask mode is 0,
        // while b's bare mask gives mode 1 and no hue.
        assertArrayEquals(new float[] {0, (float) Math.PI / 2}, new float[] {a.get("uMaskMode")[0], a.get("uHue")[0]}, 0.001f);
        assertArrayEquals(new float[] {1, 0}, new float[] {b.get("uMaskMode")[0], b.get("uHue")[0]}, 0);
        draw();
        assertEquals((float) Math.PI / 2, GlRecorder.uniformsOf(quad(0, 0, 20, 10)).get("uHue")[0], 0.001f);
        draw();
        // By the fourth frame since the effect was set, the hue is gone.
        assertEquals(0, GlRecorder.uniformsOf(quad(0, 0, 20, 10)).get("uHue")[0], 0);
        // scale doubles the quad about its centre
        rig.run("SAL_setMask(b, '', {type: 15, strength: 2});");
        draw();
        // b, 20 x 10 at 100,0, doubles to 40 x 20 about its centre 110,5: 110 - 20 = 90, 5 - 10 =
        // -5.
        assertNotNull(quad(90, -5, 40, 20));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void atlasTextTakesItsColourAndBorder() throws Exception {
        png("white.png", 16, 12, 0xFFFFFFFF, false);
        rig.run("var ready = false, f = SAL_setBitmapFont(root, [{key: 'a', page: 0, x: 0, y: 0, width: 10, height: 12}],"
                + " ['white.png'], function () { ready = true; }, false), t = SALText('a'); SAL_addElement(root, t);"
                + " SAL_setTextFont(t, f); SAL_setTextColor(t, SALColor(0, 255, 0));"
                + " SAL_setTextStyle(t, {style: 1, color: SALColor(0, 0, 255), weight: 2});");
        until("ready");
        Bitmap text = ((Node) EngineState.sceneTree.getChildAt(0)).getTexture().bitmap;
        // The 10-wide glyph plus a 2-pixel border on each side gives 14.
        assertEquals(14, text.getWidth());
        // the glyph in the text colour, drawn over its border, which shows round it
        assertEquals(0xFF00FF00, text.getPixel(7, 8));
        // Pixels 0,0 and 13,15 lie in the border only; the height is 12 + 2 x 2 = 16.
        assertEquals(0xFF0000FF, text.getPixel(0, 0));
        assertEquals(0xFF0000FF, text.getPixel(13, 15));
    }

    @Test
    public void textWrapsAtTheBoundsWidth() {
        HashMap<String, Glyph> glyphs = new HashMap<>();
        // Glyph takes page, x, y, width and height, as the script's font records do.
        glyphs.put("a", new Glyph((byte) 0, (short) 0, (short) 0, (byte) 10, (byte) 12));
        glyphs.put(" ", new Glyph((byte) 0, (short) 10, (short) 0, (byte) 5, (byte) 12));
        TextNode t = new TextNode(false, false);
        t.setFont(new AtlasFont(glyphs));
        t.setText("aa aa aa");
        // 20 + 5 + 20 + 5 + 20 = 70 wide, on one 12-high line.
        assertArrayEquals(new int[] {70, 12}, t.getTextSize());
        t.setTextBounds(30, 0);
        // At 30 no 'aa aa' pair fits, since it is 45 wide, so there are three 20-wide lines, 36
        // high.
        assertArrayEquals(new int[] {20, 36}, t.getTextSize());
        // a word wider than the bounds breaks inside; a newline always breaks
        t.setText("aaaa aa");
        // 'aaaa' is 40 wide, so it breaks after 30, and the text takes three lines.
        assertArrayEquals(new int[] {30, 36}, t.getTextSize());
        t.setText("a\naa");
        t.setPadding(1, 2);
        // Two lines make 20 x 24; padding 1 on each side horizontally and 2 vertically gives 22 x
        // 28.
        assertArrayEquals(new int[] {22, 28}, t.getTextSize());
    }

    @Test
    public void actionsTweenAndCallBackOnce() throws Exception {
        rig.run("var s = SALSprite('red.png'), done = 0; SAL_addElement(root, s); function end() { done++; }");
        until("SAL_getElementWidth(s) > 0");
        rig.run("SAL_runAction(s, SALAction({type: 'zoom', duration: 500, targetX: 2, targetY: 2}), end)");
        // Frame mode steps a tween over duration x 60 / 1000 frames: 500 ms is 30, so 15 frames
        // put the width near 20 + 10 = 30.
        rig.frames(15);
        String mid = rig.ask("[SAL_getElementCurWidth(s), done]");
        assertTrue(mid, mid.equals("[29,0]") || mid.equals("[30,0]"));
        rig.frames(16);
        // After 31 frames the width is 40 and end has run once.
        assertEquals("[40,1]", rig.ask("[SAL_getElementCurWidth(s), done]"));
        rig.run("SAL_runAction(s, SALAction({type: 'group', actions: [SALAction({type: 'zoom', duration: 100, targetX: 3,"
                + " targetY: 3}), SALAction({type: 'fade', duration: 100, opacity: 0.5})]}), end)");
        rig.frames(7);
        draw();
        // Group members run together: zoom to 3 gives 60 and fade gives alpha 0.5, within seven
        // frames of the six-frame 100 ms steps; end has run once more.
        assertEquals("[60,2]", rig.ask("[SAL_getElementCurWidth(s), done]"));
        assertEquals(0.5f, quad(0, 0, 60, 30)[1], 0.001f);

        rig.run("SAL_runAction(s, SALAction({type: 'rotate', duration: 100, angle: 90, loop: true}), end)");
        rig.frames(20);
        draw();
        float[] q1 = GlRecorder.quads.get(0);
        draw();
        // A looping rotation keeps moving the top-left corner between frames.
        assertFalse(near(q1[2], GlRecorder.quads.get(0)[2]));
        rig.run("SAL_stopElementAction(s)");
        draw();
        q1 = GlRecorder.quads.get(0);
        rig.frames(5);
        draw();
        // Once stopped, the corner stays still, and end, still at 2, never ran for the loop.
        assertTrue(near(q1[2], GlRecorder.quads.get(0)[2]));
        assertEquals("2", rig.ask("done"));

        EngineState.timeBased = true;
        // Time-based mode steps by the clock, so the test waits on done rather than a frame count;
        // zooming back to 1 gives 20.
        rig.run("SAL_setRotate(s, 0, -1, -1); SAL_runAction(s, SALAction({type: 'zoom', duration: 100, targetX: 1, targetY: 1}), end)");
        until("done == 3");
        assertEquals("20", rig.ask("SAL_getElementCurWidth(s)"));
    }

    private static ActionStep step(String json, ActionStep... steps) throws Exception {
        JSONObject data = new JSONObject(json);
        // Nested steps go under 'actions', as with script groups.
        if (steps.length > 0) data.put("actions", steps);
        return new ActionStep(data);
    }

    @Test
    public void tweensStepPerFrameAndSequencesRunInOrder() throws Exception {
        SceneNode n = new SceneNode();
        n.applyAction(step("{type: 1, duration: 100, targetX: 2, targetY: 4}"), null);
        n.update();
        // Type 1 scales. 100 ms is six updates, so one step adds (2 - 1) / 6 to x and (4 - 1) / 6
        // = 0.5 to y.
        assertEquals(1 + 1 / 6f, n.getScaleX(), 0.001f);
        assertEquals(1.5f, n.getScaleY(), 0.001f);
        for (int i = 0; i < 5; i++) n.update();
        assertEquals(2f, n.getScaleX(), 0);
        assertEquals(4f, n.getScaleY(), 0);
        // The sixth update lands exactly on the target and ends the action.
        assertFalse(n.isAnimating());

        n.applyAction(step("{type: 5}", step("{type: 3, duration: 100, opacity: 0.4}"), step("{type: 0, duration: 100, targetX: 60}")), result -> { });
        for (int i = 0; i < 6; i++) n.update();
        assertEquals(0.4f, n.getAlpha(), 0.001f);
        // Type 5 runs its steps in order: the fade takes the first six updates, and the move
        // hasn't started yet.
        assertEquals(0f, n.getX(), 0);
        // The callback goes into pendingCallbacks only once the whole sequence ends.
        assertFalse(EngineState.pendingCallbacks.contains(n));
        n.update();
        // The move's first step is 60 / 6 = 10.
        assertEquals(10f, n.getX(), 0);
        for (int i = 0; i < 5; i++) n.update();
        assertEquals(60f, n.getX(), 0);
        assertFalse(n.isAnimating());
        assertTrue(EngineState.pendingCallbacks.contains(n));

        // the animated position follows a timed move from its start
        EngineState.timeBased = true;
        n.applyAction(step("{type: 0, duration: 1000, targetX: 1060}"), null);
        // The animated position starts from where the move begins, 60.
        assertEquals(60f, n.getAnimX(), 0);
        n.update();
        Thread.sleep(50);
        n.update();
        assertTrue(n.getX() > 60);
        assertEquals(n.getX(), n.getAnimX(), 1);
    }

    @Test
    public void hitTestsFollowRotationAnchorAndParents() {
        Node n = new Node();
        n.setSize(100, 20);
        n.setRotation(90, -1, -1);
        // The numbers fit a turn about the centre 50,10, which makes the 100 x 20 box cover x 40
        // to 60 and y -40 to 60.
        assertTrue(n.hitTest(50, 50));
        assertFalse(n.hitTest(90, 10));
        n.setRotation(90, 0, 0);
        // Turned about the top-left corner, it covers x -20 to 0 and y 0 to 100.
        assertTrue(n.hitTest(-10, 50));
        assertFalse(n.hitTest(50, 50));
        n.setRotation(0, -1, -1);
        n.setPosition(200, 200);
        n.setScale(2, 2);
        n.setAnchor(0.5f, 0.5f);
        // Scale 2 gives 200 x 40, and anchor 0.5 centres it on 200,200: x 100 to 300, y 180 to
        // 220.
        assertTrue(n.hitTest(110, 190));
        assertFalse(n.hitTest(99, 200));

        ScalingNode p = new ScalingNode();
        p.setPosition(50, 50);
        p.setScale(2, 2);
        p.setOffset(10, 0);
        Node c = new Node();
        c.setSize(10, 10);
        c.setPosition(5, 5);
        p.addChild(c);
        assertTrue(c.hitTest(90, 70));
        assertFalse(c.hitTest(79, 70));
        // World rect: 50 + (5 + 10) x 2 = 80, 50 + 5 x 2 = 60, size 10 x 2 = 20.
        assertArrayEquals(new float[] {80, 60, 20, 20}, java.util.Arrays.copyOf(c.getWorldRect(), 4), 0);
        RefreshableNode r = new RefreshableNode(50, 50);
        r.setOffset(0, -30);
        r.addChild(c);
        c.setPosition(0, 40);
        // Offset -30 moves c from y 40 to 10, so it covers y 10 to 20; unshifted, 45 would have
        // hit it.
        assertTrue(c.hitTest(5, 15));
        assertFalse(c.hitTest(5, 45));
    }

    @Test
    public void touchesReachTheListenersOfTheTopmostNode() throws Exception {
        rig.run("var s = SALSprite('red.png', function () { log.push('onClick'); }, function () { log.push('onUp'); }),"
                + " me = {n: 'me'}, f = {}; SAL_setPosition(s, 100, 100); SAL_addElement(root, s);"
                + " ['Click', 'TouchDown', 'TouchUp', 'TouchMove', 'TouchCancel'].forEach(function (k) {"
                + " f[k] = function (p, x, y) { log.push(k + ' ' + this.n + ' ' + p.v + ' ' + x + ',' + y); };"
                + " this['SAL_add' + k](s, f[k], me, {v: 7}); });");
        until("SAL_getElementWidth(s) > 0");
        downTime++;
        touch(MotionEvent.ACTION_DOWN, 105, 105);
        touch(MotionEvent.ACTION_MOVE, 108, 106);
        touch(MotionEvent.ACTION_UP, 108, 106);
        rig.frames(1);
        // Listeners get the param and then x, y, with this bound to me. The sprite's own up and
        // click callbacks follow the matching listeners.
        assertEquals("TouchDown me 7 105,105|TouchMove me 7 108,106|TouchUp me 7 108,106|onUp|Click me 7 108,106|onClick",
                rig.ask("log.join('|')"));
        rig.run("log = []");
        downTime++;
        touch(MotionEvent.ACTION_DOWN, 105, 105);
        touch(MotionEvent.ACTION_CANCEL, 105, 105);
        rig.frames(1);
        // Cancel ends the gesture with no up or click.
        assertEquals("TouchDown me 7 105,105|TouchCancel me 7 105,105", rig.ask("log.join('|')"));
        rig.run("log = []; ['Click', 'TouchDown', 'TouchUp'].forEach(function (k) { this['SAL_remove' + k](s, f[k]); })");
        // With the listeners gone only the sprite's own callbacks remain; x 99 is just left of the
        // sprite at 100.
        assertEquals("onUp|onClick", tap(105, 105));
        assertEquals("", tap(99, 105));

        // a blocking node on top stops the touch; a node with mouse disabled takes none
        rig.run("var u = SALSprite('btn.png'); SAL_addElement(root, u); SAL_setPosition(u, 90, 90)");
        until("SAL_getElementWidth(u) > 0");
        // u, 100 x 40 at 90,90, covers s but lets the touch through until it blocks.
        assertEquals("onUp|onClick", tap(105, 105));
        rig.run("SAL_setElementBlockTouch(u, true)");
        assertEquals("", tap(105, 105));
        rig.run("SAL_setElementBlockTouch(u, false); SAL_setElementMouseEnable(s, false)");
        // With mouse disabled, s takes nothing even though u no longer blocks.
        assertEquals("", tap(105, 105));

        // transparency filtering: the left half of half.png is clear
        rig.run("var h = SALButton('half.png', '', ''); SAL_addElement(root, h); SAL_setPosition(h, 0, 300);"
                + " SAL_addClick(h, function () { log.push('h'); })");
        until("SAL_getElementWidth(h) > 0");
        assertEquals("h", tap(3, 305));
        rig.run("SAL_setTransparencyFiltering(h, true)");
        // Filtering skips clear pixels: x 3 is in the clear half, and x 15 isn't.
        assertEquals("", tap(3, 305));
        assertEquals("h", tap(15, 305));
        rig.run("SAL_setElementAnchor(h, 0.5, 0.5)");
        // Anchor 0.5 shifts the 20 x 20 button to x -10, so a tap at x 5 reads image x 15, which
        // is opaque.
        assertEquals("h", tap(5, 305));

        // a pressed button of fixed size keeps its size with the focus texture
        rig.run("var f = SALButton('btn.png', 'red.png', ''); SAL_addElement(root, f); SAL_setPosition(f, 200, 0);"
                + " SAL_ninePartDivide(f, [4, 2, 4, 2], 60, 20); SAL_addClick(f, function () { })");
        until("SAL_getElementWidth(f) > 0");
        downTime++;
        touch(MotionEvent.ACTION_DOWN, 205, 5);
        rig.frames(1);
        // Pressed, the button shows red.png, 20 x 10, yet stays 60 x 20.
        assertEquals("[60,20]", rig.ask("[SAL_getElementWidth(f), SAL_getElementHeight(f)]"));
    }
}
