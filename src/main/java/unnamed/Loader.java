/*
 * Reads samples from an extractor input into the output sink given to setSink.
 */
package unnamed;

import java.io.IOException;

interface Loader {
    void open();

    void setSink(ExtractorOutput output);

    boolean readSample(ExtractorInput input) throws IOException, InterruptedException;
}
