/*
 * Gives the avatar upload the name the settings screen uses; all of its behaviour comes from
 * AvatarUploadTask.
 */
package com.jalrolix.mocha.network.fileTransfer;

import com.jalrolix.mocha.app.ApplicationController;

/**
 * The avatar upload as the settings screen names it: uploads the user's avatar file and records
 * the server's avatar value on the account (see AvatarUploadTask).
 */
public class UploadAvatarAsyncTask extends AvatarUploadTask {

    /**
     * The file path is passed unchanged to AvatarUploadTask.
     */
    public UploadAvatarAsyncTask(ApplicationController app, String filePath) {
        super(app, filePath);
    }
}
