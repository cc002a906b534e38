package org.jivesoftware.smack.c;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for one answer option of a quiz message:
 * its text, the label shown on its button, and whether it can still be chosen.
 */
public class QuizOption {
    private final String text;
    private String label;
    private boolean enabled = true;

    public QuizOption(String text) {
        this.text = text;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getText() {
        return text;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
