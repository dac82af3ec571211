package amorphous.cost;

import java.io.IOException;
import java.io.OutputStream;

class NullOutputStream extends OutputStream {
    
    @Override
    public void write(int b) throws IOException {
        // Each byte goes on to System.out, so whatever is written here still appears on standard
        // output.
        System.out.write(b);
    }
}
