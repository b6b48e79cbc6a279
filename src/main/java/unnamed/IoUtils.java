package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.collections.ArraysKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;

/**
 * Stream and array functions of the Kotlin standard library.
 */
public final class IoUtils {
    // Copies everything left in the input to the output; returns the byte count. Neither stream
    // is closed.
    public static long copyTo(InputStream in, OutputStream out) throws IOException {
        return ByteStreamsKt.copyTo(in, out, ConstantsKt.DEFAULT_BUFFER_SIZE);
    }

    // Everything left in the input.
    public static byte[] readBytes(InputStream in) throws IOException {
        return ByteStreamsKt.readBytes(in);
    }

    // Throws IndexOutOfBoundsException when end is past length, as copyOfRange does.
    public static void checkRangeEnd(int end, int length) {
        ArraysKt.copyOfRangeToIndexCheck(end, length);
    }
}
