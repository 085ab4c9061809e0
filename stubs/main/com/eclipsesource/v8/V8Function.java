// Stands in for J2V8's com.eclipsesource.v8.V8Function (a handle on a JS function), backed by Rhino.
package com.eclipsesource.v8;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class V8Function extends V8Object {

    V8Function(V8 runtime, Scriptable function) {
        super(runtime, function);
    }

    /**
     * Calls with this = receiver (a null or undefined receiver gives the global object) and the
     * array's elements as the arguments. The result is converted as V8Object.get does.
     */
    public Object call(V8Object receiver, V8Array parameters) {
        return runtime.run(cx -> {
            Scriptable self = receiver == null || receiver.isUndefined() ? runtime.scope : receiver.target();
            Object[] args = ScriptRuntime.emptyArgs;
            if (parameters != null) {
                args = new Object[parameters.length()];
                for (int i = 0; i < args.length; i++) {
                    Object value = ScriptableObject.getProperty(parameters.target(), i);
                    args[i] = value == Scriptable.NOT_FOUND ? Undefined.instance : value;
                }
            }
            return runtime.toJava(((Function) target()).call(cx, runtime.scope, self, args));
        });
    }
}
