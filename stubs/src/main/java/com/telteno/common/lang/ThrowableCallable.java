/* Stand-in for the maker's com.telteno.common library (not published): only what this project calls. */
package com.telteno.common.lang;

public interface ThrowableCallable<V, Ex extends Throwable> {
    V call() throws Ex;
}
