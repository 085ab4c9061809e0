// Stands in for J2V8's com.eclipsesource.v8.V8Object (a handle on a JS object), backed by Rhino.
package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

/**
 * Wraps one Rhino object. The runtime's undefined value is a V8Object whose object is null. Two
 * handles are equal when they name the same JS object, as in J2V8.
 */
public class V8Object {

    V8 runtime;
    Scriptable obj;

    V8Object() {
    }

    V8Object(V8 runtime, Scriptable obj) {
        this.runtime = runtime;
        this.obj = obj;
    }

    public V8Object(V8 v8) {
        this(v8, v8.run(cx -> cx.newObject(v8.scope)));
    }

    public V8 getRuntime() {
        return runtime;
    }

    public boolean isUndefined() {
        return this == runtime.undefined;
    }

    /** Integer, Double, String, Boolean, null, V8Array, V8Function, V8Object, or undefined. */
    public Object get(String key) {
        return runtime.run(cx -> runtime.toJava(ScriptRuntime.getObjectElem(target(), key, cx)));
    }

    public String getString(String key) {
        Object value = get(key);
        if (value instanceof String) return (String) value;
        throw new IllegalStateException("Value of '" + key + "' is not a string");
    }

    /** The object's own enumerable property names, like Object.keys. */
    public String[] getKeys() {
        return runtime.run(cx -> {
            Object[] ids = target().getIds();
            String[] keys = new String[ids.length];
            for (int i = 0; i < ids.length; i++) keys[i] = String.valueOf(ids[i]);
            return keys;
        });
    }

    public V8Object add(String key, int value) {
        return put(key, value);
    }

    public V8Object add(String key, double value) {
        return put(key, value);
    }

    public V8Object add(String key, boolean value) {
        return put(key, value);
    }

    public V8Object add(String key, String value) {
        return put(key, value);
    }

    public V8Object add(String key, V8Object value) {
        return put(key, runtime.toJs(value));
    }

    public V8Object addNull(String key) {
        return put(key, null);
    }

    /** Makes a JS function property that calls back into Java; on the runtime it is global. */
    public V8Object registerJavaMethod(JavaCallback callback, String name) {
        return putMethod(name, new JavaMethod(runtime, name, callback, null));
    }

    public V8Object registerJavaMethod(JavaVoidCallback callback, String name) {
        return putMethod(name, new JavaMethod(runtime, name, null, callback));
    }

    /** Gives up this handle; the JS object lives on while a script or another object holds it. */
    public void release() {
        if (!isUndefined()) obj = null;
    }

    /** JS's String(value): an array gives its elements joined with ",". */
    @Override
    public String toString() {
        return runtime.run(cx -> ScriptRuntime.toString(obj == null ? Undefined.instance : obj));
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof V8Object && ((V8Object) that).runtime == runtime
                && ((V8Object) that).obj == obj;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(obj);
    }

    Scriptable target() {
        if (obj == null) throw new UnsupportedOperationException(isUndefined() ? "undefined" : "released");
        return obj;
    }

    private V8Object put(String key, Object jsValue) {
        runtime.run(cx -> ScriptRuntime.setObjectElem(target(), key, jsValue, cx));
        return this;
    }

    private V8Object putMethod(String name, JavaMethod method) {
        runtime.run(cx -> {
            ScriptRuntime.setFunctionProtoAndParent(method, cx, runtime.scope);
            return ScriptRuntime.setObjectElem(target(), name, method, cx);
        });
        return this;
    }

    /** The JS side of a registered Java callback. */
    private static final class JavaMethod extends BaseFunction {

        private final V8 runtime;
        private final String name;
        private final JavaCallback callback;
        private final JavaVoidCallback voidCallback;

        JavaMethod(V8 runtime, String name, JavaCallback callback, JavaVoidCallback voidCallback) {
            this.runtime = runtime;
            this.name = name;
            this.callback = callback;
            this.voidCallback = voidCallback;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Object self = runtime.toJava(thisObj);
            V8Object receiver = self instanceof V8Object ? (V8Object) self : runtime;
            V8Array parameters = new V8Array(runtime, cx.newArray(runtime.scope, args.clone()));
            try {
                if (voidCallback != null) {
                    voidCallback.invoke(receiver, parameters);
                    return Undefined.instance;
                }
                return runtime.toJs(callback.invoke(receiver, parameters));
            } catch (RuntimeException e) {
                if (e instanceof RhinoException || runtime.terminating) throw e;
                // A Java exception becomes a JS exception: script try/catch sees it, and uncaught
                // it leaves the script as this WrappedException.
                throw new WrappedException(e);
            }
        }

        @Override
        public String getFunctionName() {
            return name;
        }
    }
}
