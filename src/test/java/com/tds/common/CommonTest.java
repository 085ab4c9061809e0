/*
 * Robolectric tests of two shared utilities: IoUtils stream and file helpers, and LanguageConfig's
 * mapping from numeric language ids to locale names together with the event it pushes on each
 * change.
 */
package com.tds.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.tds.common.io.IoUtils;
import com.tds.common.language.LanguageConfig;
import com.tds.common.language.event.LanguageEvent;
import com.tds.common.reactive.subject.Subject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    private static ByteArrayInputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    public void ioUtilsCopiesAppendsReadsAndClosesQuietly() throws Exception {
        File file = File.createTempFile("iou", ".txt");
        file.deleteOnExit();
        IoUtils.copyToFile(in("abc"), file);
        // With the flag true, the new bytes are appended, giving "abcdef".
        IoUtils.copyToFileAppend(in("def"), file, true);
        FileInputStream read = new FileInputStream(file);
        assertEquals("abcdef", IoUtils.readToString(read));
        IoUtils.closeQuietly(read);
        IoUtils.copyToFile(in("x"), file);
        // copyToFile replaces the file's content, so one byte remains.
        assertEquals(1, file.length());
        byte[] big = new byte[20000];
        Arrays.fill(big, (byte) 'q');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 20000-byte stream is round-tripped through copyStream and readToString unchanged.
        IoUtils.copyStream(new ByteArrayInputStream(big), out);
        assertEquals(new String(big), IoUtils.readToString(new ByteArrayInputStream(out.toByteArray())));
        IoUtils.closeQuietly(null);
        IOException boom = new IOException("boom");
        // A failing close is swallowed and logged under the tag common_log with the very exception
        // that was thrown.
        IoUtils.closeQuietly((Closeable) () -> {
            throw boom;
        });
        assertSame(boom, ShadowLog.getLogsForTag("common_log").get(0).throwable);
    }

    @Test
    public void languageConfigSwitchesLocaleAndPushesEvents() throws Exception {
        // the subject is private: nothing else observes the push
        List<Integer> pushed = new ArrayList<>();
        // The subscription is attached before any change, so every push made in the loop below is
        // recorded.
        ReflectionHelpers.<Subject<LanguageEvent>>getStaticField(LanguageConfig.class, "languageSubject")
                .subscribe(event -> pushed.add(event.getLanguage()));
        List<String> names = new ArrayList<>();
        // 4, 2 and 7 map to their own locales, while 9, -1 and 0 all give zh_CN; every id, even -1
        // and 0, is still pushed as an event.
        for (int id : new int[]{4, 2, 7, 9, -1, 0}) {
            LanguageConfig.setCurrentLanguage(id);
            names.add(LanguageConfig.getLocaleName());
        }
        assertEquals(Arrays.asList("ja_JP", "en_US", "id_ID", "zh_CN", "zh_CN", "zh_CN"), names);
        assertEquals(Arrays.asList(4, 2, 7, 9, -1, 0), pushed);
    }
}
