// Stand-in for Vosk's Model (com.alphacephei:vosk-android is not served, and no speech model is):
// it opens a model folder as Vosk's does, with its am/, conf/ and graph/ parts, and holds no
// acoustic model. Only the members that LocalAsrPlugin calls.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {

    public Model(String path) throws IOException {
        File dir = new File(path);
        for (String part : new String[] { "am", "conf", "graph" }) {
            if (!new File(dir, part).isDirectory()) {
                throw new IOException("Failed to create a model");
            }
        }
    }

    @Override
    public void close() {}
}
