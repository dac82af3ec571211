package amorphous.cost;

import java.io.IOException;
import java.io.OutputStream;

class NullOutputStream extends OutputStream {
    
    @Override
    public void write(int b) throws IOException {
        // Each byte is dropped, so nothing written here appears anywhere.
    }
}
