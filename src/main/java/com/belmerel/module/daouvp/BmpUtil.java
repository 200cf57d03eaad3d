package com.belmerel.module.daouvp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BmpUtil {

    /**
     * Writes a bitmap as a 1-bit monochrome BMP into the app folder on external storage.
     */
    public static class BitmapConvertor {

        private Context mContext;

        /**
         * Built in field initialisers, before the context is attached, so it is only kept here.
         */
        public BitmapConvertor(Context context)
        {
            mContext = context;
        }

        /**
         * Writes <fileName>.bmp: file header, BITMAPINFOHEADER, a black and white palette, then the
         * rows bottom-up, each padded to four bytes. A pixel darker than half is black (bit 0).
         */
        public void convertBitmap(Bitmap bitmap, String fileName)
        {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int rowBytes = (width + 31) / 32 * 4;
            int offset = 14 + 40 + 8;
            ByteBuffer bmp = ByteBuffer.allocate(offset + rowBytes * height).order(ByteOrder.LITTLE_ENDIAN);

            bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(offset);
            bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 1);
            bmp.putInt(0).putInt(rowBytes * height).putInt(2835).putInt(2835).putInt(2).putInt(0);
            bmp.putInt(0x00000000).putInt(0x00FFFFFF);

            for (int y = height - 1; y >= 0; y--) {
                byte[] row = new byte[rowBytes];
                for (int x = 0; x < width; x++) {
                    int pixel = bitmap.getPixel(x, y);
                    if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) >= 3 * 128)
                        row[x / 8] |= (byte) (0x80 >> (x % 8));
                }
                bmp.put(row);
            }

            File dir = new File(Environment.getExternalStorageDirectory(), "DaouVP");
            if (!dir.exists())
                dir.mkdirs();
            try {
                FileOutputStream fos = new FileOutputStream(new File(dir, fileName + ".bmp"));
                fos.write(bmp.array());
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.i("DaouVP.Wharf", "convertBitmap:" + fileName + ".bmp");
        }
    }
}
