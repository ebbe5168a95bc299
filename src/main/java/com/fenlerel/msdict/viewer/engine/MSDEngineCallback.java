/*
 * Notifications the engine sends back to its client: completed operations, search text, loaded
 * images and documents, list changes, missing documents, dictionary changes, and network activity
 * start and end.
 */
package com.fenlerel.msdict.viewer.engine;

import com.fenlerel.asnView.MSVDocumentNode;

import java.io.InputStream;

public interface MSDEngineCallback
{
	public abstract void operationCompleted();

    public abstract void setSearchText(String text);

    public abstract void imageLoaded(String name, InputStream is);

    public abstract void loadDocument(String name, MSVDocumentNode document, String anchor);

    public abstract void scrollList(int pos);

    public abstract void listUpdated();

    public abstract void documentNotFound(String name);

    public void dictionaryChanged();

	public void networkOperationStarted();

	public void networkOperationFinnished();
}
