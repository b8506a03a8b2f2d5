/*
 * Minimal error sink: reportError and printError print stack traces and ignore the tag, while
 * logEvent and logMessage discard their input.
 */
package app.core;

public class ErrorReporter {

    public void reportError(Throwable error) {
        printError(error, Thread.currentThread().getName());

    }

    public void printError(Throwable error, String tag) {
        error.printStackTrace();

    }

    public void logEvent(String tag, String message) {
    }


    public void logMessage(String message) {
    }
}
