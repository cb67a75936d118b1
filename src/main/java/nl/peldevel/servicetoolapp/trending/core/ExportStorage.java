/*
 * Export target for trend data: prepare fresh directories, write report files and device
 * configurations into them, then bundle everything into one archive file.
 */
package nl.peldevel.servicetoolapp.trending.core;

import java.io.File;
import java.util.List;

import nl.peldevel.servicetoolapp.report.xml.DataFileWriter;
import nl.peldevel.servicetoolapp.model.BlobContainer;
import nl.peldevel.servicetoolapp.model.DeviceConfiguration;
import nl.peldevel.servicetoolapp.model.Item;

public interface ExportStorage {

    /**
     * TrendingManager treats a null result as a failed export.
     */
    File createArchive(String fileName);

    boolean prepareDirectories();

    void exportReport(Item report, List<BlobContainer> discovery, String fileName, DataFileWriter reportWriter);

    void exportConfigurations(List<DeviceConfiguration> configurations);

}
