/* Stand-in for the maker's com.telteno.common library (not published): only what this project calls. */
package com.telteno.common.lang;

public class CheckedExceptionWrapper extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CheckedExceptionWrapper(Throwable cause) {
        super(cause);
    }

    public <X extends Throwable> void rethrowIfIs(Class<X> type) throws X {
        if (type.isInstance(getCause())) {
            throw type.cast(getCause());
        }
    }
}
