// Stands in for J2V8's com.eclipsesource.v8.V8ArrayBuffer (a JS ArrayBuffer), backed by Rhino.
package com.eclipsesource.v8;

import java.nio.ByteBuffer;

import org.mozilla.javascript.typedarrays.NativeArrayBuffer;

/**
 * A JS ArrayBuffer holding the buffer's bytes from index 0 up to its limit. Rhino keeps its own
 * copy, so later writes on either side are not shared.
 */
public class V8ArrayBuffer extends V8Object {

    public V8ArrayBuffer(V8 v8, ByteBuffer byteBuffer) {
        super(v8, v8.run(cx -> {
            int length = byteBuffer.limit();
            NativeArrayBuffer buffer =
                    (NativeArrayBuffer) cx.newObject(v8.scope, "ArrayBuffer", new Object[] { length });
            ByteBuffer source = byteBuffer.duplicate();
            source.clear();
            source.get(buffer.getBuffer(), 0, length);
            return buffer;
        }));
    }
}
