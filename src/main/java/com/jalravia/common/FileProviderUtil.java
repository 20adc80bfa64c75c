/*
 * Builds a Uri for a file: a content Uri through FileProvider on Android N and later, and a plain
 * file Uri on earlier versions.
 */
package com.jalravia.common;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.jalravia.icare.BaseApplication;

import java.io.File;

public class FileProviderUtil {

    /**
     * The authority is the package name, so the manifest's FileProvider must be declared with
     * exactly this authority.
     */
    public static final String authority = BaseApplication.getContext().getPackageName();

    /**
     * 透過FileProvider取得Uri
     *
     * @param context
     * @param file
     * @return
     */
    public static Uri getUriForFile(@NonNull Context context, @NonNull File file) {

        if (context == null || file == null) {

            throw new NullPointerException();
        }

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            uri = FileProvider.getUriForFile(context, authority, file);
        } else {

            uri = Uri.fromFile(file);
        }
        return uri;
    }
}
