/*
 * Reads both keys once from the raw map when it is built and returns them unchanged; a missing key
 * leaves its field null.
 */
package syrono.com.tulu;

import java.util.Map;

/**
 * The pay SDK's answer: "resultStatus" ("9000" is paid) and "result".
 */
public class PayResult {
    private final String resultStatus;
    private final String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
