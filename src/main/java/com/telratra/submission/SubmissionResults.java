package com.telratra.submission;

import java.util.HashMap;
import java.util.Map;

/**
 * What a parser's encode or decode gives back: the submission as given, its normalized form, the
 * decoded fields by name, and whether it is valid or why not. A new result is not valid until
 * setValid(true).
 */
public class SubmissionResults {

    private final String submission;
    private final Map<String, Object> parts = new HashMap<String, Object>();
    private String normalized = null;
    private boolean valid = false;
    private String reasonInvalid = null;

    /**
     * The parser that made these results is not kept, since no caller reads it back.
     */
    public SubmissionResults(String submission, SubmissionParser parser) {
        this.submission = submission;
    }

    public String getSubmission() {
        return submission;
    }

    public void add(String name, Object value) {
        parts.put(name, value);
    }

    /**
     * Returns null for a field that was never added.
     */
    public Object get(String name) {
        return parts.get(name);
    }

    public String getNormalized() {
        return normalized;
    }

    public void setNormalized(String normalized) {
        this.normalized = normalized;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean getValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getReasonInvalid() {
        return reasonInvalid;
    }

    public void setReasonInvalid(String reasonInvalid) {
        this.reasonInvalid = reasonInvalid;
    }
}
