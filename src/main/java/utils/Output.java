/*
 * Buffers ints in memory and writes them to the file only on commit.
 */
package utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Collects ints and writes them to a file with ObjectOutputStream on commit.
 */
public class Output {
    private final File file;
    private final ArrayList<Integer> values = new ArrayList<>();

    private Output(File file) {
        this.file = file;
    }

    public static Output obtain(File file) {
        return new Output(file);
    }

    public Output write(int value) {
        values.add(value);
        return this;
    }

    public void commit() {
        // Overwrites the file with an object-stream header followed by each int as four bytes, so
        // it has to be read back with ObjectInputStream.readInt.
        try (FileOutputStream fos = new FileOutputStream(file);
             ObjectOutputStream out = new ObjectOutputStream(fos)) {
            for (int value : values) {
                out.writeInt(value);
            }
        } catch (IOException e) {
            // A failure is only logged and the buffer is kept, so another commit writes all the
            // values again.
            MLog.log(e);
        }
    }
}
