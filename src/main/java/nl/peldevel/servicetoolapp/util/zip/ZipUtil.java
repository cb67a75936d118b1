package nl.peldevel.servicetoolapp.util.zip;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Packs the contents of a directory (its files and sub-directories, not the directory itself)
 * into a new zip file.
 */
public class ZipUtil {

    public static void createZip(String outDir, String zipName, String srcDir) throws ZipException {
        zip(outDir, zipName, srcDir, null);
    }

    /**
     * With a password, the entries are AES encrypted. An existing zip of the same name is
     * replaced, and outDir is created when it does not exist.
     */
    public static void zip(String outDir, String zipName, String srcDir, String password) throws ZipException {
        File source = new File(srcDir);
        File[] children = source.listFiles();
        if (children == null) {
            throw new ZipException(String.format("Not a directory: %s", srcDir));
        }

        File target = new File(outDir, zipName);
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
            throw new ZipException(String.format("Unable to create %s", outDir));
        }
        if (target.exists() && !target.delete()) {
            throw new ZipException(String.format("Unable to replace %s", target));
        }

        ZipParameters parameters = new ZipParameters();
        if (password != null) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
        }

        try (ZipFile zipFile = password != null ? new ZipFile(target, password.toCharArray()) : new ZipFile(target)) {
            for (File child : children) {
                if (child.isDirectory()) {
                    zipFile.addFolder(child, parameters);
                } else {
                    zipFile.addFile(child, parameters);
                }
            }
        } catch (ZipException e) {
            throw e;
        } catch (IOException e) {
            throw new ZipException(e);
        }
    }
}
