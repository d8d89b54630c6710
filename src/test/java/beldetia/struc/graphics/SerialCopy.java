/*
 * Round-trips an object through Java serialization entirely in memory, returning a newly
 * deserialized object.
 */
package beldetia.struc.graphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Writes an object with ObjectOutputStream and reads it back. */
final class SerialCopy {
    static Object of(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        // Closing flushes buffered output, so the byte array read next holds the complete
        // serialized form.
        out.close();
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
}
