/*
 * Stand-in for the host framework's ErrorCode helper.
 */
package com.inet.error;

/**
 * Error helpers.
 */
public class ErrorCode {

    /**
     * Throws any throwable, checked or not, without declaring it.
     * @param th the throwable
     * @return never returns; declared so that callers can write "throw ErrorCode.throwAny(ex)"
     */
    public static RuntimeException throwAny( Throwable th ) {
        ErrorCode.<RuntimeException> sneaky( th );
        return null;
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> void sneaky( Throwable th ) throws T {
        throw (T)th;
    }
}
