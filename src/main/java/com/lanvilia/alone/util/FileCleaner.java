package com.lanvilia.alone.util;

import java.io.File;

public final class FileCleaner {
    private FileCleaner() {
    }

    /**
     * Deletes the zero-length files directly in the folder, as an interrupted write leaves them. A
     * missing folder is no error.
     */
    public static void clean(String dirPath) {
        if (dirPath == null) {
            return;
        }
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.length() == 0) {
                file.delete();
            }
        }
    }

    /**
     * Renames src to dst; answers whether it moved.
     */
    public static boolean move(String src, String dst) {
        return new File(src).renameTo(new File(dst));
    }
}
