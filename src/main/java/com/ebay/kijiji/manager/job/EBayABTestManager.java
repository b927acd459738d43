/*
 * Assigns the device to one of two job-search variants once and saves the choice through
 * MemoryUtils under AB_TEST_JOB_PARA, so later constructions read it back instead of drawing
 * again. runABTest then routes the caller to TestA or TestB by that stored type.
 */
package com.ebay.kijiji.manager.job;

import com.ebay.kijiji.utils.MemoryUtils;

import java.util.Random;

public class EBayABTestManager {

    private final String AB_TEST_JOB_PARA = "AB_TEST_JOB_PARA";
    private final double ratio = 0.5;
    private final int base = 100;
    private Type type;

    public enum Type {
        JOB_SNB_OLD, JOB_SNB_NEW
    }

    public static interface TestResult {
        public abstract void TestA();
        public abstract void TestB();
    }

    private static EBayABTestManager instance;
    public static EBayABTestManager getInstance() {
        if (instance == null) {
            instance = new EBayABTestManager();
        }
        return instance;
    }

    public EBayABTestManager() {
        configureABTestManager();
    }

    public void configureABTestManager() {

        // Load AB Testing param, if no then generate a new one
        if (MemoryUtils.getObjectData(AB_TEST_JOB_PARA) == null) {
            double ratio_random = new Random().nextInt(base);
            // nextInt(100) yields 0 to 99 and the cut is 50, so 51 to 99 (49 values) give
            // JOB_SNB_OLD and 0 to 50 (51 values) give JOB_SNB_NEW.
            type = ratio_random > ratio*base ? Type.JOB_SNB_OLD : Type.JOB_SNB_NEW;
            MemoryUtils.saveObjectData(AB_TEST_JOB_PARA,type );
        } else {
            // Just load from the memory and determine which parameter to use
            type = (Type) MemoryUtils.getObjectData(AB_TEST_JOB_PARA);
        }
    }

    /**
     * JOB_SNB_OLD calls TestA; any other type calls TestB.
     */
    public void runABTest(TestResult result) {
        if (type.equals(Type.JOB_SNB_OLD)) {
            result.TestA();
        } else {
            result.TestB();
        }
    }

    public Type getCurrentType() {
        return type;
    }

}
