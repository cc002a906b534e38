package org.jivesoftware.smack.c;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for one answer option of a quiz message:
 * its text, the label shown on its button, and whether it can still be chosen.
 */
public class n {
    private final String text;
    private String label;
    private boolean enabled = true;

    public n(String text) {
        this.text = text;
    }

    public void a(String label) {
        this.label = label;
    }

    public String b() {
        return text;
    }

    public String c() {
        return label;
    }

    public boolean d() {
        return enabled;
    }
}
