// Stands in for J2V8's com.eclipsesource.v8.V8Array (a handle on a JS array), backed by Rhino.
package com.eclipsesource.v8;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class V8Array extends V8Object {

    V8Array(V8 runtime, Scriptable array) {
        super(runtime, array);
    }

    public V8Array(V8 v8) {
        this(v8, v8.run(cx -> cx.newArray(v8.scope, 0)));
    }

    public int length() {
        return (int) ((NativeArray) target()).getLength();
    }

    /** Like V8Object.get; a missing index gives undefined. */
    public Object get(int index) {
        return runtime.toJava(jsGet(index));
    }

    /** A number converted as JS's ToInt32; anything else throws. */
    public int getInteger(int index) {
        Object value = jsGet(index);
        if (value instanceof Number) return ScriptRuntime.toInt32(((Number) value).doubleValue());
        throw new IllegalStateException("Value at " + index + " is not a number");
    }

    /** An object (or undefined, or null); anything else throws. */
    public V8Object getObject(int index) {
        Object value = get(index);
        if (value == null || value instanceof V8Object) return (V8Object) value;
        throw new IllegalStateException("Value at " + index + " is not an object");
    }

    public V8Array push(int value) {
        return pushJs(value);
    }

    public V8Array push(double value) {
        return pushJs(value);
    }

    public V8Array push(boolean value) {
        return pushJs(value);
    }

    public V8Array push(String value) {
        return pushJs(value);
    }

    public V8Array push(V8Object value) {
        return pushJs(runtime.toJs(value));
    }

    private Object jsGet(int index) {
        return runtime.run(cx -> ScriptRuntime.getObjectIndex(target(), index, cx));
    }

    private V8Array pushJs(Object jsValue) {
        runtime.run(cx -> ScriptRuntime.setObjectIndex(target(), length(), jsValue, cx));
        return this;
    }
}
