// Stands in for the NewPipe extractor library (org.schabi.newpipe.extractor), which no registry here serves:
// only what the app calls. It reads watch data from the YouTube stand-in server (stubs/youtube).
package org.schabi.newpipe.extractor.exceptions;

/**
 * The fetched page could not be read.
 */
public class ExtractionException extends Exception {
    /**
     * Only this constructor here; the extractor's also takes a message.
     */
    public ExtractionException(Throwable cause) {
        super(cause);
    }
}
