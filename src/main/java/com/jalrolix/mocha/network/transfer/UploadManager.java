/*
 * Wraps one UploadQueue built on the shared ApplicationController. upload hands non-null requests
 * to it, and uploadFor passes a ChatMessage to its removeRequestsFor.
 */
package com.jalrolix.mocha.network.transfer;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ChatMessage;

public class UploadManager {

    private UploadQueue manager;
    private ApplicationController context;

    public UploadManager() {
        this.context = ApplicationController.getInstance();
        this.manager = new UploadQueue(context);
    }

    public void uploadFor(ChatMessage chatMessage) {
        manager.removeRequestsFor(chatMessage);
    }

    public void upload(UploadRequest request) {
        // A null request fails fast with IllegalArgumentException and never reaches the queue.
        if (request == null) {
            throw new IllegalArgumentException("UploadRequest cannot be null");
        }
        manager.add(request);
    }

}
