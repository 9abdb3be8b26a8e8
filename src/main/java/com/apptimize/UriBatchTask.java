/*
 * Task that captures a provider, a URI and a batch number and, when run, passes all three to
 * ContextProvider.loadUri.
 */
package com.apptimize;

import java.net.URI;

class UriBatchTask extends BaseTask {

    final ContextProvider provider;
    final URI uri;
    final int batchNumber;

    UriBatchTask(final ContextProvider provider, final URI uri, final int batchNumber) {
        this.provider = provider;
        this.uri = uri;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        ContextProvider.loadUri(provider, uri, batchNumber);
    }

}
