package com.ralnetix.bridge;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameLoopTest {

    @Test
    public void errorReachesPlatformAndNextFrameRuns() throws Exception {
        ScriptRig rig = ScriptRig.start(640, 960);
        rig.run("var root = SAL_getCanvas(0, 0, 320, 480); var n = 0; SAL_globalUpdate(root, function () { n++; if (n == 1) throw new Error('boom');"
                + " SAL_sendMessage(JSON.stringify({report: n})); });");
        rig.frames(3);
        assertEquals(1, rig.errors.size());
        assertEquals(2, rig.messages.get(0).getInt("report"));
    }
}
