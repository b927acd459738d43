/*
 * Wraps one path jobqueue JobManager built from the application context and hands it out through
 * the static getInstance, which creates the wrapper on first call and reuses it after. The job
 * library's log output goes to the Android log under the JOBS tag.
 */
package com.ebay.kijiji.manager.job;

import android.util.Log;

import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.utils.UIUtils;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;

public class EBayJobManager {

    private static EBayJobManager instance;

    private JobManager jobManager;

    private void configureJobManager() {

        // Create a way to inject loggers.
        CustomLogger customLogger = new CustomLogger() {
            private static final String TAG = "JOBS";

            @Override
            public boolean isDebugEnabled() {
                // The library asks this before debug logging, so d lines appear only while UIUtils
                // reports debug mode.
                return UIUtils.isDebugMode();
            }

            @Override
            public void d(String text, Object... args) {
                Log.d(TAG, String.format(text, args));
            }

            @Override
            public void e(Throwable t, String text, Object... args) {
                Log.e(TAG, String.format(text, args), t);
            }

            @Override
            public void e(String text, Object... args) {
                Log.e(TAG, String.format(text, args));
            }
        };

        // Configure the jobManager
        Configuration configuration = new Configuration.Builder(EBayApplication.context)
                .customLogger(customLogger)
                .minConsumerCount(1)//always keep at least one consumer alive
                .maxConsumerCount(3)//up to 3 consumers at a time
                .loadFactor(3)//3 jobs per consumer
                .consumerKeepAlive(120)//wait 2 minute
                .build();

        // EBayApplication.context must already be set here, since both the builder and JobManager
        // read it; consumerKeepAlive is in seconds, so 120 is the two minutes noted above.
        jobManager = new JobManager(EBayApplication.context, configuration);
    }

    private JobManager getJobManager() {
        return jobManager;
    }

    /**
     * Returns the JobManager, not the wrapper; the first caller pays for building it.
     */
    public static JobManager getInstance() {
        if (instance == null) {
            instance = new EBayJobManager();
        }
        return instance.getJobManager();
    }

    public EBayJobManager() {
        configureJobManager();
    }

}
