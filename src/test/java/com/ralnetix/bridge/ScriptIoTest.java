/*
 * Robolectric tests that drive the script bridge's storage, HTTP request, upload, preload, bitmap
 * font and capture calls through ScriptRig, which runs the engine on the test thread and collects
 * what each script reports. Each test starts a rig and points EngineState's game root or save
 * folder at a fresh temporary directory. It then runs script text and draws frames until the
 * expected number of reports has arrived, because asynchronous results only reach the script while
 * frames run. gameRoot and serve are shared helpers, and EngineStateTest reuses serve for its own
 * loopback server.
 */
package com.ralnetix.bridge;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lanvilia.alone.host.GameServer;
import com.ralnetix.engine.core.EngineState;
import com.ralnetix.engine.font.FileFont;
import com.ralnetix.engine.util.AssetRegistry;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScriptIoTest {

    /** A fresh game root with a PNG under each name. */
    static void gameRoot(int size, int color, String... names) throws Exception {
        File dir = Files.createTempDirectory("game").toFile();
        // gameRootPath is a static field, so this folder stays the game root for the rest of the
        // test until something sets the field again.
        EngineState.gameRootPath = dir.getPath();
        // One bitmap, erased to a single colour, is compressed into each named file, so all the
        // files hold identical size-by-size PNGs.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /**
     * Port 0 lets the system pick a free port, which callers read back from
     * getAddress().getPort(). The backlog of 0 takes the default, and the caller must stop the
     * returned server.
     */
    public static HttpServer serve(HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    @Test
    public void storageWritesReadsListsAndRemovesInTheStorageFolder() throws Exception {
        ScriptRig rig = ScriptRig.start(320, 480);
        File dir = Files.createTempDirectory("save").toFile();
        // Storage names become files directly in saveLoadPath. The name 'a/b c' is form-encoded to
        // 'a%2Fb+c', so the slash does not create a subfolder.
        EngineState.saveLoadPath = dir.getPath();
        rig.run("SAL_setStorage('a/b c', 'hello', function () { report('saved'); });");
        assertTrue(new File(dir, "a%2Fb+c").isFile());
        // SAL_getStorageInfo passes the stored names as separate arguments, which names() gathers
        // into one array. After removal, SAL_getStorage reports an empty string and the list
        // reports as empty.
        rig.run("function names() { report([].slice.call(arguments)); } SAL_getStorage('a/b c', report); SAL_getStorageInfo(names);"
                + "SAL_removeStorage('a/b c', function () { SAL_getStorage('a/b c', report); SAL_getStorageInfo(names); });");
        // The reported array comes back through org.json, which escapes the slash as \/ when it is
        // turned into text.
        assertEquals(Arrays.asList("saved", "hello", "[\"a\\/b c\"]", "", "[]"), rig.reports());
        // Cleared so later tests do not write into this temporary folder.
        EngineState.saveLoadPath = "";
    }

    @Test
    public void requestRepliesByTypeUploadPostsAndProtocolAnswers() throws Exception {
        // Synchronized because the handler adds entries on the server's threads while the test
        // thread reads them.
        List<String> uploads = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = serve(ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            // /bin answers three raw bytes and /json a fixed object. Any other path echoes the
            // method, raw query, body and X-T header joined by bars, so a report shows exactly
            // what the bridge sent.
            byte[] reply = path.equals("/bin") ? new byte[] {1, 2, 3} : (path.equals("/json") ? "{\"a\":1,\"s\":\"x\",\"f\":0.1,\"l\":[1700000000000,2]}"
                    : ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery() + "|" + body + "|"
                    + ex.getRequestHeaders().getFirst("X-T")).getBytes(StandardCharsets.UTF_8);
            if (path.equals("/up")) uploads.add(ex.getRequestMethod() + " " + body);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        try {
            // the protocol is the scheme of the app's server setting, here the stand-in's http URL
            GameServer.startShared();
            ScriptRig rig = ScriptRig.start(320, 480);
            rig.run("var base = 'http://127.0.0.1:" + server.getAddress().getPort() + "';"
                    + "function say(s, d) { report(s + ' ' + d); }"
                    + "SAL_request(base + '/up', 'POST', 'text'); SAL_uploadImage(base + '/up', {img: 'n'}, 'post');"
                    + "SAL_request(base + '/echo', 'POST', 'text', say, {k: 'v w'}, {'X-T': 'h'});"
                    + "SAL_request(base + '/echo?q=1', 'get', 'text', say, {k: 'v'});"
                    + "SAL_request(base + '/json', 'get', 'json', function (s, d) { say(s, d.a + d.s + ' ' + d.f + ' ' + d.l); });"
                    + "SAL_request(base + '/bin', 'get', 'raw', function (s, b) { var u = new Uint8Array(b); say(s, [u[0], u[1], u[2], u.length].join('.')); });"
                    + "SAL_request('missing.bin', 'get', '', function (s, b) { say(s, b.byteLength); });"
                    + "SAL_request('js/main.js', 'get', 'text', function (s, d) { say(s, d.indexOf('startRun') >= 0); });"
                    + "SAL_uploadImage(base + '/up', {img: 'abc'}, 'post', function () { report('uploaded'); });"
                    + "report(SAL_getHTTPProtocol());");
            // Replies arrive in whatever order the requests finish, which is why the eight reports
            // are sorted before comparing.
            rig.framesUntil(8, 5000);
            List<String> got = rig.reports();
            got.sort(null);
            assertEquals(Arrays.asList("-1 0", "200 1.2.3.3", "200 1x 0.1 1700000000000,2", "200 GET|q=1&k=v||null", "200 POST|null|k=v+w|h", "200 true",
                    "http", "uploaded"), got);
            // a request and an upload without a completion function end quietly
            for (int i = 0; i < 600 && uploads.size() < 3; i++) rig.framesUntil(99, 5);
            // About 100 ms more of frames gives anything those quiet calls hand back to the script
            // a chance to run before the errors check.
            rig.framesUntil(99, 100);
            uploads.sort(null);
            assertEquals(Arrays.asList("POST ", "POST img=abc", "POST img=n"), uploads);
            assertTrue(rig.errors.isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void preloadReportsProgressAndMarksNamesLoaded() throws Exception {
        ScriptRig rig = ScriptRig.start(320, 480);
        gameRoot(8, Color.BLUE, "p1.png", "p2.png", "b.png");
        // has is SAL_checkSRCPreloaded bound to the root. Preload progress steps once per name,
        // the missing one included, and reaches 1, reported in ten-thousandths. The button loads
        // b.png on its own. The update function waits for both, then clears itself so the final
        // array is reported only once.
        rig.run("var root = SAL_getCanvas(0, 0, 320, 480), done, has = SAL_checkSRCPreloaded.bind(null, root);"
                + "SAL_preload(root, ['p1.png', 'nope.png', 'p2.png'], function (p) { done = p == 1; report(Math.round(p * 10000)); });"
                + "SAL_addElement(root, SALButton('b.png', 'b.png', '')); SAL_globalUpdate(root, function () {"
                + " if (done && has('b.png')) { SAL_globalUpdate(root, null); report([has('p1.png'), has('p2.png'), has('nope.png')]); } });");
        rig.framesUntil(4, 3000);
        assertEquals(Arrays.asList("3333", "6666", "10000", "[true,true,false]"), rig.reports());
    }

    @Test
    public void bitmapFontLoadsAndBecomesDefaultForNewText() throws Exception {
        ScriptRig rig = ScriptRig.start(320, 480);
        gameRoot(16, Color.WHITE, "font.png");
        // A glyph record gives its key, atlas page and rectangle. The call with -9 as its root
        // returns -1 at once, which is why '-1' is reported before the atlas callback.
        rig.run("var root = SAL_getCanvas(0, 0, 320, 480);"
                + "var f = SAL_setBitmapFont(root, [{key: 'A', page: 0, x: 0, y: 0, width: 8, height: 10},"
                + " {key: 'B', page: 0, x: 8, y: 0, width: 6, height: 12}], ['font.png'], function () { report('atlas'); });"
                + "report(SAL_setBitmapFont(-9, [], ['font.png']));"
                + "SAL_switchFont(root, f); var t = SALText('AAB');");
        rig.framesUntil(2, 3000);
        // 'AAB' measures 8 + 8 + 6 = 22 wide and as tall as the tallest glyph, 12. The .ttf font
        // is never written to the game root, yet its callback still fires, and switching to it
        // leaves EngineState with a FileFont and no atlas font.
        rig.run("report(SAL_getTextSize(t));"
                + "var ff = SAL_setBitmapFont(root, [], ['none.ttf'], function () { report('file'); }); SAL_switchFont(root, ff);");
        rig.framesUntil(4, 3000);
        assertEquals(Arrays.asList("-1", "atlas", "[22,12]", "file"), rig.reports());
        assertNull(EngineState.atlasFont);
        assertTrue(EngineState.fileFont instanceof FileFont);
    }

    @Test
    public void captureDrawsNodesIntoStoredJpeg() throws Exception {
        ScriptRig rig = ScriptRig.start(320, 480);
        gameRoot(40, Color.RED, "red.png");
        // A width above zero shows the sprite's image has loaded, so the capture waits for it. The
        // -3 in the node list names no element, and the capture still succeeds at the requested 32
        // x 48.
        rig.run("var root = SAL_getCanvas(0, 0, 320, 480); var s = SALSprite('red.png'); SAL_addElement(root, s);"
                + "SAL_globalUpdate(root, function () { if (SAL_getElementWidth(s) > 0) { SAL_globalUpdate(root, null);"
                + " report(SAL_getCapture([s, -3], 32, 48, 'shot')); } });");
        rig.framesUntil(1, 3000);
        String key = rig.reports().get(0);
        // The returned key embeds the given name 'shot' and carries a ?v= query.
        assertTrue(key, key.startsWith("Capshot?v="));
        byte[] jpeg = AssetRegistry.getInstance().readBytes(key);
        // JPEG data always begins with the start-of-image marker bytes FF D8.
        assertTrue((jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8);
        Bitmap shot = AssetRegistry.getInstance().loadBitmap(key);
        assertEquals(Arrays.asList(32, 48), Arrays.asList(shot.getWidth(), shot.getHeight()));
    }
}
