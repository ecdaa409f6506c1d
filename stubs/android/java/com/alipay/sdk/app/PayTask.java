/*
 * Stand-in, not the payment SDK: the app's build has no billing service, so this class of the same
 * name answers every payment as not paid ("6001", cancelled by the user). Only a test's own call of
 * setAnswerForTest gives another answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static Map<String, String> answer;

    public PayTask(Activity activity) {
    }

    public static void setAnswerForTest(Map<String, String> a) {
        answer = a;
    }

    /**
     * Blocks like the real call would; run it off the main thread.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        // Ignores orderInfo; the real SDK shows its payment screen.
        if (answer != null) return new HashMap<>(answer);
        Map<String, String> m = new HashMap<>();
        m.put("resultStatus", "6001");
        m.put("result", "");
        m.put("memo", "用户中途取消");
        return m;
    }
}
