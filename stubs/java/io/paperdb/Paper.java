/*
 * Stand-in for the Paper storage library (io.paperdb), which no registry serves: only the calls
 * the app makes. Each key is kept in its own file under the app's files folder, serialised with
 * Kryo, so that what is put survives a restart of the app.
 */
package io.paperdb;

import android.content.Context;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Paper {
    private static final Kryo kryo = new Kryo();
    private static File dir;

    static {
        kryo.setRegistrationRequired(false);
    }

    public static void init(Context context) {
        dir = new File(context.getFilesDir(), "io.paperdb");
        dir.mkdirs();
    }

    public static synchronized void put(String key, Object value) {
        try (Output output = new Output(new FileOutputStream(new File(dir, key + ".pt")))) {
            kryo.writeClassAndObject(output, value);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + key, e);
        }
    }

    /**
     * The stored value, or defaultValue when nothing was put under the key.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(String key, Object defaultValue) {
        File file = new File(dir, key + ".pt");
        if (!file.exists())
            return (T) defaultValue;
        try (Input input = new Input(new FileInputStream(file))) {
            return (T) kryo.readClassAndObject(input);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + key, e);
        }
    }
}
