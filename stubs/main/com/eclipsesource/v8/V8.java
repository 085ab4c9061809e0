// Stands in for J2V8's com.eclipsesource.v8.V8 (a JS runtime); the scripts run on Rhino.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One Rhino scope per runtime. The runtime is also the JS global object. Every operation enters a
 * Rhino Context on the calling thread and leaves it afterwards, so a runtime may be used from any
 * thread (one at a time).
 */
public class V8 extends V8Object {

    /** Interpreted mode (no class generation), ES6 language level, periodic termination checks. */
    private static final ContextFactory FACTORY = new ContextFactory() {

        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setInstructionObserverThreshold(10000);
            return cx;
        }

        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            Object runtime = cx.getThreadLocal(V8.class);
            if (runtime instanceof V8 && ((V8) runtime).terminating) {
                // A plain RuntimeException is not catchable by script try/catch.
                throw new IllegalStateException("JS execution terminated");
            }
        }
    };

    interface Op<T> {
        T run(Context cx);
    }

    private final V8Locker locker = new V8Locker();
    final V8Object undefined = new V8Object(this, null);
    private final AtomicInteger depth = new AtomicInteger();
    volatile boolean terminating;
    private boolean released;
    Scriptable scope;

    private V8() {
        runtime = this;
    }

    public static V8 createV8Runtime() {
        V8 v8 = new V8();
        v8.scope = v8.run(cx -> cx.initStandardObjects());
        v8.obj = v8.scope;
        return v8;
    }

    public V8Locker getLocker() {
        return locker;
    }

    public void executeVoidScript(String script) {
        run(cx -> cx.evaluateString(scope, script, "script", 1, null));
    }

    /** Stops a script that is running on this runtime now; the next call runs normally. */
    public void terminateExecution() {
        if (depth.get() > 0) terminating = true;
    }

    public void release(boolean reportMemoryLeaks) {
        released = true;
        scope = null;
        obj = null;
    }

    /** Runs op inside a Rhino Context entered on the calling thread. */
    <T> T run(Op<T> op) {
        if (released) throw new IllegalStateException("V8 runtime released");
        Context cx = FACTORY.enterContext();
        Object outer = cx.getThreadLocal(V8.class);
        cx.putThreadLocal(V8.class, this);
        depth.incrementAndGet();
        try {
            return op.run(cx);
        } finally {
            if (depth.decrementAndGet() == 0) terminating = false;
            if (outer != null) cx.putThreadLocal(V8.class, outer);
            else cx.removeThreadLocal(V8.class);
            Context.exit();
        }
    }

    /** JS value to J2V8's Java form. */
    Object toJava(Object value) {
        if (value == null) return null;
        if (Undefined.isUndefined(value) || value == Scriptable.NOT_FOUND) return undefined;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            int i = (int) d;
            if (i == d && !(d == 0 && 1 / d < 0)) return i;
            return d;
        }
        if (value instanceof CharSequence) return value.toString();
        if (value == scope) return this;
        if (value instanceof Function) return new V8Function(this, (Scriptable) value);
        if (value instanceof NativeArray) return new V8Array(this, (Scriptable) value);
        if (value instanceof Scriptable) return new V8Object(this, (Scriptable) value);
        return value;
    }

    /** J2V8's Java form to a JS value: the types a JavaCallback may return or push/add take. */
    Object toJs(Object value) {
        if (value == null || value instanceof Integer || value instanceof Double
                || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof V8Object) {
            V8Object object = (V8Object) value;
            return object.isUndefined() ? Undefined.instance : object.obj;
        }
        throw new IllegalArgumentException("Unknown return type: " + value.getClass());
    }
}
