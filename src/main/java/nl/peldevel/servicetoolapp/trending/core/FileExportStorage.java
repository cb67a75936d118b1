/*
 * Writes export output as files under the app cache. prepareDirectories wipes and recreates an
 * export folder and a separate archive folder. exportReport and exportConfigurations add files to
 * the export folder, and createArchive zips that folder into the archive folder. The calls depend
 * on that order: writes need the export folder to exist, and the archive holds only what was
 * written before it.
 */
package nl.peldevel.servicetoolapp.trending.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;

import nl.peldevel.servicetoolapp.report.xml.DataFileWriter;
import nl.peldevel.servicetoolapp.model.BlobContainer;
import nl.peldevel.servicetoolapp.model.DeviceConfiguration;
import nl.peldevel.servicetoolapp.model.Item;
import nl.peldevel.servicetoolapp.util.files.FileUtils;
import nl.peldevel.servicetoolapp.util.zip.ZipUtil;

public class FileExportStorage implements ExportStorage {

    private final File exportDir;
    private final File archiveDir;

    public FileExportStorage(Context context) {
        // The archive folder is separate from the folder being zipped, so the zip is not written
        // into its own source.
        exportDir = new File(context.getCacheDir(), "export");
        archiveDir = new File(context.getCacheDir(), "export_export");
    }

    @Override
    public File createArchive(String fileName) {
        try {
            // Zips the whole export folder into archiveDir as fileName.zip, so "unit_x" gives
            // unit_x.zip.
            ZipUtil.createZip(archiveDir.getAbsolutePath(), String.format("%s.zip", fileName), exportDir.getAbsolutePath());
            return new File(archiveDir, String.format("%s.zip", fileName));
        } catch (ZipException e) {
            // A zip failure returns null instead of throwing.
            return null;
        }
    }

    @Override
    public boolean prepareDirectories() {
        if (exportDir.exists()) {
            FileUtils.deleteRecursively(exportDir);
        }
        if (archiveDir.exists()) {
            FileUtils.deleteRecursively(archiveDir);
        }
        // Both folders start out empty. Because && short-circuits, archiveDir is not created when
        // exportDir fails, and the method returns false.
        return exportDir.mkdir() && archiveDir.mkdir();
    }

    @Override
    public void exportReport(Item report, List<BlobContainer> reports, String fileName, DataFileWriter reportWriter) {
        // The report goes into exportDir under the given name, and the writer decides the file
        // format.
        reportWriter.write(report, reports, new File(exportDir, fileName));
    }

    @Override
    public void exportConfigurations(List<DeviceConfiguration> configurations) {
        File config = new File(exportDir, "configurations");
        if (config.exists()) {
            FileUtils.deleteRecursively(config);
        }
        // Configurations are staged in a subfolder, zipped into exportDir/configurations.zip, and
        // the subfolder is then removed, so the later archive holds only the zip. If mkdir fails,
        // nothing is written.
        if (config.mkdir()) {
            for (DeviceConfiguration configuration : configurations) {
                try {
                    FileOutputStream outputStream = new FileOutputStream(new File(config, String.format("%s.xml", configuration.getName())));
                    try {
                        // getBytes without arguments uses the platform default charset for the XML
                        // text.
                        outputStream.write(configuration.getContent().getBytes());
                    } finally {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    // A configuration that fails to write is logged and skipped, and the rest are
                    // still written.
                    e.printStackTrace();
                }
            }
            try {
                ZipUtil.createZip(exportDir.getAbsolutePath(), String.format("%s.zip", "configurations"), config.getAbsolutePath());
            } catch (ZipException e) {
                e.printStackTrace();
            }
            FileUtils.deleteRecursively(config);
        }
    }

}
