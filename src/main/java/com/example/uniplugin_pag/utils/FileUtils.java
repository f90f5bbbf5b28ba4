/*
 * Provides one helper that makes sure a file and its missing parent folders exist before use.
 */
package com.example.uniplugin_pag.utils;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the PAG plug-in.
 */
public class FileUtils {

    /**
     * Makes sure a file exists at filePath, creating its parent folders and the file when missing;
     * false when the path is a folder or cannot be created.
     */
    public static boolean createOrExistsFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            // An existing folder at the path returns false rather than being replaced.
            return file.isFile();
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try {
            // createNewFile returns false if the file appeared between the exists check and this
            // call.
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
