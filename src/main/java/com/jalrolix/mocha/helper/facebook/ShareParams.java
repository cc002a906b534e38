package com.jalrolix.mocha.helper.facebook;

import android.os.Bundle;

/**
 * Request parameters and Graph path for a POST under "me/".
 */
public interface ShareParams {
    /**
     * Gets the params for the share.
     *
     * @return The params.
     */
    Bundle getParameters();

    /**
     * Gets the Graph API path.
     *
     * @return The path.
     */
    String getPath();
}
