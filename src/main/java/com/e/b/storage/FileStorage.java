/*
 * Saves and loads one object per app-private file using Java serialization. loadObject returns
 * whatever was written, so callers cast the result, and saved objects must be Serializable.
 */
package com.e.b.storage;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileStorage {

    /**
     * MODE_PRIVATE replaces any earlier contents of the file.
     */
    public static void saveObject(Context context, String fileName, Object object) throws IOException {
        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        ObjectOutputStream os = new ObjectOutputStream(fos);
        os.writeObject(object);
        os.close();
        fos.close();
    }

    /**
     * A missing file throws from openFileInput before the try block is reached.
     */
    public static Object loadObject(Context context, String fileName) throws IOException, ClassNotFoundException {
        FileInputStream fis = context.openFileInput(fileName);
        try {
            ObjectInputStream is = new ObjectInputStream(fis);
            return is.readObject();
        } finally {
            fis.close();
        }
    }
}
