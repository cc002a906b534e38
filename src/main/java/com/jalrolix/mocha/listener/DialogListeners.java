/*
 * Holds several callback interfaces as nested types: three no-argument actions with two text
 * inputs, a count, a close, a confirm and cancel pair, and a marker interface with no methods.
 */
package com.jalrolix.mocha.listener;

public class DialogListeners {

    public interface DialogActionListener {
        void onFirst();
        void onSecond();
        void onThird();
        void onText(String name);
        void onTextAt(String name, int position, String phone);
    }

    public interface DialogCountListener {
        void onCount(int count);
    }

    public interface DialogCloseListener {
        void onClose();
    }

    public interface DialogConfirmListener {
        void onConfirm();
        void onCancel();
    }

    public interface EmptyListener {
    }
}
