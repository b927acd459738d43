// Stand-in for the Google Play services analytics SDK: no such service here. Describes an exception
// as "Type (@Class:method:line) {thread}", from its root cause and the first stack frame in the
// app's package (or the given extra packages), else the top frame.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser {
    private final List<String> packages = new ArrayList<>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        packages.add(context.getPackageName());
        if (additionalPackages != null) {
            packages.addAll(additionalPackages);
        }
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        StackTraceElement[] trace = cause.getStackTrace();
        if (trace.length > 0) {
            StackTraceElement frame = trace[0];
            for (StackTraceElement element : trace) {
                if (inPackages(element.getClassName())) {
                    frame = element;
                    break;
                }
            }
            String className = frame.getClassName();
            description.append(" (@").append(className.substring(className.lastIndexOf('.') + 1))
                    .append(':').append(frame.getMethodName()).append(':').append(frame.getLineNumber()).append(')');
        }
        if (threadName != null) {
            description.append(" {").append(threadName).append('}');
        }
        return description.toString();
    }

    private boolean inPackages(String className) {
        for (String p : packages) {
            if (className.startsWith(p + ".")) {
                return true;
            }
        }
        return false;
    }
}
