// Stand-in for the Crittercism crash-reporting SDK: no such service here. Keeps each handled
// exception it is given in memory (getHandledExceptions()) and sends nothing.
package com.crittercism.app;

import java.util.ArrayList;
import java.util.List;

public class Crittercism {
    private static final List<Throwable> HANDLED = new ArrayList<>();

    public static void logHandledException(Throwable exception) {
        synchronized (HANDLED) {
            HANDLED.add(exception);
        }
    }

    public static List<Throwable> getHandledExceptions() {
        synchronized (HANDLED) {
            return new ArrayList<>(HANDLED);
        }
    }
}
