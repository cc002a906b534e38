/*
 * Base for rows in the source and type follow lists. It adds bindSource so that a row is filled
 * from a SourceType together with the application, which gives access to resources and managers.
 */
package com.jalrolix.mocha.onmedia.holder;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.onmedia.SourceType;
import com.jalrolix.mocha.holder.BaseHolder;

public abstract class SourceTypeHolder extends BaseHolder {

    public abstract void bindSource(SourceType type, ApplicationController app);
}
