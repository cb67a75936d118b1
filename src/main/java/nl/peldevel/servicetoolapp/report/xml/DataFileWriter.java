/*
 * Contract for writing a data file from header metadata and a list of blob containers to an output
 * file.
 */
package nl.peldevel.servicetoolapp.report.xml;

import java.io.File;
import java.util.List;

import nl.peldevel.servicetoolapp.model.BlobContainer;
import nl.peldevel.servicetoolapp.model.Item;

public interface DataFileWriter {

    void write(Item metaData, List<BlobContainer> data, File output);
}
