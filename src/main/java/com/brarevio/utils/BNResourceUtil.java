package com.brarevio.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BNResourceUtil {
    //copy asset to app's file folder
    //if source file name is empty, create folder and copy all files of the asset folder
    //if src file name is not empty, then create folder and copy only that file
    //if keepExisting is set, files that already exist are not copied again
    static public String copyFilesFromAssets(Context context, String sourceFolder, String sourceFile, boolean keepExisting) {
        // Empty string is the failure result, a copy that throws included.
        String folderName = "";
        AssetManager assetMgr = context.getAssets();
        if (null == assetMgr)
            return "";

        try {
            File filesDir = context.getFilesDir();
            if (null == filesDir)
                return "";

            // Destination is the app files dir plus sourceFolder, e.g. files dir + "/fonts" for
            // sourceFolder "fonts".
            folderName = filesDir.getAbsolutePath() + "/" + sourceFolder;
            File f = new File(folderName);
            if (!f.exists()) { //create folder
                if (!f.mkdirs()) {
                    return "";
                }
            }

            String[] filesList = assetMgr.list(sourceFolder);
            if (null == filesList)
                return "";

            for (String element : filesList) {
                if (sourceFile.isEmpty() || element.equals(sourceFile)) {
                    String filePath = folderName + "/" + element;
                    File destFile = new File(filePath);
                    if (!destFile.exists() || !keepExisting) {
                        // Asset paths are relative to the asset root, so the folder prefix is
                        // required here.
                        // Both streams are closed when a read or write throws too.
                        try (InputStream srcElement = assetMgr.open(sourceFolder + "/" + element);
                             OutputStream destElement = new FileOutputStream(destFile)) {
                            byte buffer[] = new byte[4096];
                            int length;
                            while ((length = srcElement.read(buffer)) > 0)
                                destElement.write(buffer, 0, length);
                        }
                    }
                    if (!sourceFile.isEmpty()) { // 只有copy文件时返回路径
                        return folderName;
                    }
                }
            }

        } catch (IOException e) {
            // An IOException stops the remaining copies and is logged.
            Log.v("copy asset file", e.getMessage());
            return "";
        }
        // If sourceFile matches no entry, the folder is still returned though nothing was copied.
        return folderName;
    }

}
