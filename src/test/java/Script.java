import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Script bytes in the engine's format: little-endian shorts, strings as a byte length and UTF-8. */
final class Script {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Script op(int... values) {
        for (int v : values) {
            // Low byte first: 300 is written 2C 01, and -1 as FF FF.
            out.write(v & 0xFF);
            out.write(v >> 8 & 0xFF);
        }
        return this;
    }

    Script text(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        // The length counts bytes, not characters: 字 counts 3.
        op(b.length);
        out.write(b, 0, b.length);
        return this;
    }

    byte[] bytes() {
        return out.toByteArray();
    }
}
