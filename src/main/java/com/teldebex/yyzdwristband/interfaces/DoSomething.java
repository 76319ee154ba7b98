/*
 * Callback interface with a single no-argument, no-result method.
 */
package com.teldebex.yyzdwristband.interfaces;

public interface DoSomething {
    void doSomething();
}
