// Stands in for J2V8's com.eclipsesource.v8.JavaCallback (a Java function that scripts call).
package com.eclipsesource.v8;

public interface JavaCallback {

    Object invoke(V8Object receiver, V8Array parameters);
}
