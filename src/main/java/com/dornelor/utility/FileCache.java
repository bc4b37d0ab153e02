package com.dornelor.utility;

import android.os.Environment;

import java.io.File;

/**
 * Where downloaded recordings are saved: the app's folder in the public DCIM directory.
 */
public class FileCache {

    private static final String FOLDER_NAME = "SelsaTia";

    public FileCache() {
    }

    /**
     * Creates the folder if needed and returns the file of that name in it.
     */
    public File getDCIMFile(String name) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), FOLDER_NAME);
        if (!dir.exists()) {
            // Missing parent folders are created too; the returned file itself is not created.
            dir.mkdirs();
        }
        return new File(dir, name);
    }
}
