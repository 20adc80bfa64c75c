/*
 * Reads one asset file completely into a String: construct it with a Context and an asset name,
 * then call start. start throws IOException if the asset cannot be opened or read.
 */
package com.jalravia.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReadAssetsText {

    private  Context context;
    private  String fileName ="";
    private  InputStream inputStream;

    public ReadAssetsText(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    public String start() throws IOException {

        inputStream=context.getAssets().open(fileName);
        ByteArrayOutputStream    outStream = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int    count = -1;

        try {
            // Copies the data in 4096-byte chunks until read returns 0 or -1; the finally block
            // closes the stream even when a read throws.
            while((count = inputStream.read(data)) > 0)
                outStream.write(data, 0, count);
        } finally {
            inputStream.close();
        }

        return new String(outStream.toByteArray(),"UTF8");

    }
}
