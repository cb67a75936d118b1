/*
 * Builds the content pipeline by hand from the same parts the app wires together, against a
 * content server started for each test. It checks listing, installing, updating, removing and
 * failed downloads of packages. setUp writes the environment URL to preferences, builds the parts,
 * installs the bundled defaults, and registers the manager as listener of the connection,
 * downloader and unzipper. Listener callbacks append to thread-safe lists, which tests poll with
 * await. A disconnect is what fetches a fresh package list, and most tests then assert the
 * database records and files on disk.
 */
package nl.peldevel.servicetoolapp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.peldevel.servicetoolapp.access.events.ServiceSettings;
import nl.peldevel.servicetoolapp.content.network.ContentServerConnection;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.context.AndroidContextHolder;
import nl.peldevel.servicetoolapp.util.database.ContentDatabase;
import nl.peldevel.servicetoolapp.util.download.HttpsContentDownloader;
import nl.peldevel.servicetoolapp.util.firmware.model.Installation.InstallState;
import nl.peldevel.servicetoolapp.util.firmware.model.LocalizedValue;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.AndroidLogger;
import nl.peldevel.servicetoolapp.util.preferences.PreferencesStore;
import nl.peldevel.servicetoolapp.util.storage.AndroidStorage;
import nl.peldevel.servicetoolapp.util.unzip.UnzipperImpl;
import nl.peldevel.stubs.contentserver.ContentServer;

/**
 * The content path as MainApplication joins it, against the content server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {

    /**
     * Package list for country GB and language en, and the download paths of the two packages it
     * lists. Their names carry the id, df and du of each package.
     */
    private static final String LIST = "/content/ExampleBrand/GB/en";
    private static final String ZIP_A = "/content/files/BOILER_P3_45_7";
    private static final String ZIP_B = "/content/files/ROOMUNIT_P1_60_2";

    private ContentServer server;
    private Context context;
    private ContentDatabase database;
    private LanguageManager languages;
    private ContentManager manager;
    /**
     * Copy-on-write lists because listener callbacks may append from other threads while the test
     * thread reads. loaded keeps every package list, in arrival order.
     */
    private final List<List<LocalizedValue>> loaded = new CopyOnWriteArrayList<>();
    /**
     * onParameterChanged is counted as a failed package here; the failure tests expect the failing
     * package to appear in this list.
     */
    private final List<LocalizedValue> failed = new CopyOnWriteArrayList<>();
    /**
     * Open, close and error are recorded as "open", "update" and "none". The update test looks for
     * "update".
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private final List<String> finished = new CopyOnWriteArrayList<>();
    /**
     * Every max value reported; the last entry is the final progress.
     */
    private final List<Double> progress = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Started afresh per test, so changes made with put or remove never leak into another
        // test.
        server = ContentServer.fromProject().start();
        context = RuntimeEnvironment.getApplication();
        // The environment setting points the app at the stand-in.
        context.getSharedPreferences("user.level.preferences", Context.MODE_PRIVATE).edit()
                .putString("environment.url", server.getUrl())
                .putString("environment.certificate", "client.p12").commit();

        AndroidLogger logger = new AndroidLogger();
        AndroidStorage storage = new AndroidStorage(context);
        languages = new LanguageManager(logger, storage, new PreferencesStore(context));
        BrandingConfig branding = new BrandingConfig(storage, logger);
        ServiceSettings settings = new ServiceSettings(context, branding);
        ContentServerConnection connection = new ContentServerConnection(context, new PreferencesStore(context), logger);
        database = new ContentDatabase(context);
        HttpsContentDownloader downloader = new HttpsContentDownloader(context, logger);
        UnzipperImpl unzipper = new UnzipperImpl(storage, context, logger);
        manager = new ContentManager(connection, database, downloader, unzipper, storage, languages, branding, logger, settings, new AndroidContextHolder(context));
        // Installs the configurations bundled in the assets before the listeners are wired, so the
        // first-start test only reads the results.
        manager.ensureDefaultConfigs();
        connection.setListener(manager);
        downloader.setListener(manager);
        unzipper.setListener(manager);
        // Parsed after the defaults are installed, so the bundled language texts are available
        // from the start.
        languages.parseLanguageFiles();

        manager.addValueListener(new ValueListener() {
            public void onLoadStarted() { }
            public void onParametersLoaded(List<LocalizedValue> parameters) { loaded.add(parameters); }
            public void onParameterChanged(LocalizedValue parameter) { failed.add(parameter); }
            public void onLoadFinished() { finished.add("finished"); }
            public void onMinChanged(double min) { }
            public void onMaxChanged(double max) { progress.add(max); }
        });
        manager.addStateListener(new StateListener() {
            public void onOpen() { states.add("open"); }
            public void onClose() { states.add("update"); }
            public void onError() { states.add("none"); }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstStartInstallsTheBundledConfigurationsFromTheAssets() {
        // The bundled configuration is recorded as installed, and its files are copied into the
        // files directory.
        assertEquals(InstallState.INSTALLED, database.getDeviceConfig("BOILER_P3").getState());
        assertTrue(new File(context.getFilesDir(), "assets_deviceconfigurations_BOILER_P3_BOILER_P3_commandos.xml").isFile());
        for (String name : new String[] {"DevicesConfiguration.xml", "BrandDevicesConfiguration.xml", "OBDConfiguration.xml"}) {
            assertTrue(name, new File(context.getFilesDir(), name).length() > 0);
        }
        assertEquals("English", languages.getCurrentLanguage().getLanguageName());
        assertEquals("Content", languages.getText("5013"));
        assertEquals("1.2", languages.getObdVersion());
        // Bundled configurations do not count as installed packages.
        assertFalse(manager.hasInstalledPackages());
    }

    @Test
    public void listsThePackagesOfTheCountryAndLanguage() throws Exception {
        // Disconnecting triggers the fetch of a new package list.
        manager.disconnect();

        await(() -> !loaded.isEmpty());
        List<LocalizedValue> packages = loaded.get(0);
        assertEquals(2, packages.size());
        LocalizedValue a = find(packages, "BOILER_P3");
        assertEquals("Example Boiler", a.getDeviceName());
        assertEquals("45", a.getDf());
        assertEquals("7", a.getDu());
        // The listed size must equal the length of the zip the server actually serves.
        assertEquals(server.get(ZIP_A).length, a.getSize().intValue());
        assertEquals(InstallState.NOT_INSTALLED, a.getState());
        // The listing is also stored in the database under language en and country GB.
        assertEquals(2, database.getPackagesForLocale("en", "GB").size());
    }

    @Test
    public void aCountryWithoutContentEndsTheLoadWithoutPackages() throws Exception {
        // The request path carries the country, and for DE the server has no list. The load still
        // finishes but never reports packages.
        languages.setCountry("DE");
        manager.disconnect();

        await(() -> !finished.isEmpty());
        assertTrue(loaded.isEmpty());
        assertTrue(server.getRequests().contains("/content/ExampleBrand/DE/en"));
    }

    @Test
    public void downloadsUnzipsRecordsAPackageAndServesTheDownloadedTexts() throws Exception {
        // Before any sync, the text comes from the bundled language file, version 1.0.
        assertEquals("1.0", languages.getText("1"));
        List<LocalizedValue> packages = listPackages();

        manager.setParameters(Arrays.asList(find(packages, "BOILER_P3")));

        LocalizedValue installed = awaitState("BOILER_P3", "45", "7", InstallState.INSTALLED);
        // A package's files sit under its recorded file name followed by "." and the path inside
        // the zip.
        File manual = new File(installed.getFileName() + ".manual.pdf");
        assertTrue(manual.getPath(), manual.isFile());
        // ISO-8859-1 maps each byte to one char, so the "%PDF" file header can be compared as
        // text.
        assertTrue(new String(Files.readAllBytes(manual.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        assertTrue(new File(installed.getFileName() + ".ft_tree.xml").isFile());
        assertTrue(manager.hasInstalledPackages());
        assertEquals(installed, manager.createParameter("BOILER_P3", "45", "7"));

        // The same sync brought the server's language file (version 1.1), which wins over the asset.
        await(() -> database.getLanguage("en") != null && database.getLanguage("en").getState() == InstallState.INSTALLED);
        // Parsed again because the downloaded language file is only read on a new parse.
        languages.parseLanguageFiles();
        assertEquals("1.1", languages.getText("1"));
        assertEquals("Content", languages.getText("5013"));

        // ... and the newer device configurations and OBD translations replaced the bundled ones.
        await(() -> database.getDeviceConfig("ROOMUNIT_P1").getState() == InstallState.INSTALLED
                && database.getDeviceConfig("ROOMUNIT_P1").getLastModifiedDate().startsWith("2024")
                && database.getObdLanguage("en-GB") != null && database.getObdLanguage("en-GB").getState() == InstallState.INSTALLED);
        assertTrue(new File(context.getFilesDir(), database.getDeviceConfig("ROOMUNIT_P1").getFileName() + "_ROOMUNIT_P1_datapoints.xml").isFile());
        languages.parseObdFiles();
        assertEquals("2.3", languages.getObdVersion());
        assertEquals("Flow temperature", languages.getObdText("flow.temp_long"));
    }

    @Test
    public void anEnvironmentChangeDownloadsTheDeletedLanguagesAgain() throws Exception {
        // The waits that follow depend on this call to start the sync that downloads the
        // languages.
        manager.isConnected();
        await(() -> database.getLanguage("en") != null && database.getLanguage("en").getState() == InstallState.INSTALLED
                && database.getObdLanguage("en-GB") != null && database.getObdLanguage("en-GB").getState() == InstallState.INSTALLED);
        File language = new File(context.getFilesDir(), database.getLanguage("en").getLocation());
        assertTrue(language.isFile());

        manager.onEnvironmentChanged();
        // The environment change deletes the language file before returning, so the check can come
        // right after the call.
        assertFalse(language.exists());
        // The next sync finds the same dates on the server and still brings the files back.
        manager.isConnected();
        await(() -> language.isFile() && database.getLanguage("en").getState() == InstallState.INSTALLED);
    }

    @Test
    public void flagsANewerPackageAsUpdateAndInstallsItOverTheOld() throws Exception {
        install("BOILER_P3");
        // Path of the demo file of the installed package, kept to check its content after the
        // update.
        File demo = new File(database.getPackage("BOILER_P3", "45", "7", "en", "GB").getFileName() + ".demo.bin");
        byte[] newer = zipOf("demo.bin", "newer simulated data");
        server.put(ZIP_A, newer);
        // The list entry of BOILER_P3 gets the new zip's size and a later date. If the old text
        // does not match exactly, nothing is replaced and the wait below times out.
        server.put(LIST, new String(server.get(LIST), StandardCharsets.UTF_8)
                .replace("\"size\":1326,\"lastModifiedDate\":\"2024-05-01T12:00:00+0000\"",
                        "\"size\":" + newer.length + ",\"lastModifiedDate\":\"2024-06-01T12:00:00+0000\"")
                .getBytes(StandardCharsets.UTF_8));

        // Lists of the install's own sync may still arrive; the one after the newer list carries the flag.
        manager.disconnect();
        // Only the latest list is checked, since lists from the install's own sync may still
        // arrive first.
        await(() -> find(loaded.get(loaded.size() - 1), "BOILER_P3").isUpdateAvailable());
        List<LocalizedValue> packages = loaded.get(loaded.size() - 1);
        LocalizedValue a = find(packages, "BOILER_P3");
        assertFalse(find(packages, "ROOMUNIT_P1").isUpdateAvailable());
        assertTrue(states.contains("update"));

        manager.setParameters(Arrays.asList(a));
        // The update flag clears once the newer zip is installed over the old one.
        await(() -> !database.getPackage("BOILER_P3", "45", "7", "en", "GB").isUpdateAvailable());
        assertEquals(InstallState.INSTALLED, database.getPackage("BOILER_P3", "45", "7", "en", "GB").getState());
        assertEquals("newer simulated data", new String(Files.readAllBytes(demo.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void installsAPackageWhoseZipListsItsFolders() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // A directory entry with no data comes before the file inside it, so the unzipper has
            // to handle listed folders.
            zip.putNextEntry(new ZipEntry("images/"));
            zip.putNextEntry(new ZipEntry("images/boiler.png"));
            zip.write(new byte[] {1, 2, 3});
        }
        server.put(ZIP_A, bytes.toByteArray());
        server.put(LIST, new String(server.get(LIST), StandardCharsets.UTF_8)
                .replace("\"size\":1326,", "\"size\":" + bytes.size() + ",").getBytes(StandardCharsets.UTF_8));

        install("BOILER_P3");
        assertTrue(new File(database.getPackage("BOILER_P3", "45", "7", "en", "GB").getFileName() + ".images/boiler.png").isFile());
    }

    @Test
    public void removesADeselectedPackageFromDiskAndRecords() throws Exception {
        install("BOILER_P3");
        File folder = new File(database.getPackage("BOILER_P3", "45", "7", "en", "GB").getFileName());
        assertTrue(folder.isDirectory());

        // An empty selection removes the installed package; the assertions below rely on the
        // removal finishing before this call returns.
        manager.setParameters(new ArrayList<>());

        assertFalse(folder.exists());
        assertEquals(InstallState.NOT_INSTALLED, database.getPackage("BOILER_P3", "45", "7", "en", "GB").getState());
        assertFalse(manager.hasInstalledPackages());
    }

    @Test
    public void aFailedDownloadLeavesTheInstalledContentAsItWas() throws Exception {
        install("BOILER_P3");
        LocalizedValue a = database.getPackage("BOILER_P3", "45", "7", "en", "GB");

        // With its zip gone, the second package's download fails, while the first stays selected.
        server.remove(ZIP_B);
        LocalizedValue b = find(listPackages(), "ROOMUNIT_P1");
        manager.setParameters(Arrays.asList(a, b));
        await(() -> !failed.isEmpty());
        assertEquals("ROOMUNIT_P1", failed.get(0).getId());
        assertEquals(InstallState.NOT_INSTALLED, database.getPackage("ROOMUNIT_P1", "60", "2", "en", "GB").getState());

        // Retried: a zip cut short fails while unpacking.
        byte[] zip = ContentServer.zip(new File("stubs/content/www/content/files/ROOMUNIT_P1_60_2.zip.d"));
        server.put(ZIP_B, Arrays.copyOf(zip, zip.length / 2));
        manager.addParameter(b);
        await(() -> failed.size() > 1);
        assertEquals(InstallState.NOT_INSTALLED, database.getPackage("ROOMUNIT_P1", "60", "2", "en", "GB").getState());
        // Given up: the download is complete with what is installed.
        manager.removeParameter(b);
        assertEquals(100.0, progress.get(progress.size() - 1), 0.0);

        LocalizedValue after = database.getPackage("BOILER_P3", "45", "7", "en", "GB");
        assertEquals(InstallState.INSTALLED, after.getState());
        // The earlier package keeps the same file name and files through both failures.
        assertEquals(a.getFileName(), after.getFileName());
        assertTrue(new File(after.getFileName() + ".manual.pdf").isFile());
    }

    /**
     * Lists the packages, selects only the given id, and waits until the database records it as
     * installed.
     */
    private void install(String id) throws Exception {
        LocalizedValue value = find(listPackages(), id);
        manager.setParameters(Arrays.asList(value));
        awaitState(value.getId(), value.getDf(), value.getDu(), InstallState.INSTALLED);
    }

    /**
     * Counts the lists heard so far, so it returns a list fetched after this call and not an
     * earlier one.
     */
    private List<LocalizedValue> listPackages() throws Exception {
        int before = loaded.size();
        manager.disconnect();
        await(() -> loaded.size() > before);
        return loaded.get(loaded.size() - 1);
    }

    /**
     * getPackage can be null until the package is recorded, so the wait treats null as not yet.
     */
    private LocalizedValue awaitState(String id, String df, String du, InstallState state) throws Exception {
        await(() -> {
            LocalizedValue value = database.getPackage(id, df, du, "en", "GB");
            return value != null && value.getState() == state;
        });
        return database.getPackage(id, df, du, "en", "GB");
    }

    private static LocalizedValue find(List<LocalizedValue> packages, String id) {
        for (LocalizedValue value : packages) {
            if (value.getId().equals(id)) {
                return value;
            }
        }
        // A missing id fails the test at once instead of returning null.
        throw new AssertionError("no package " + id);
    }

    /**
     * Writes one text file into a new temporary folder and zips that folder.
     */
    private static byte[] zipOf(String name, String text) throws Exception {
        File folder = Files.createTempDirectory("zip").toFile();
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return ContentServer.zip(folder);
    }

    /**
     * Polls every 50 ms and fails after 20 s. Unlike the device test, it does not idle the main
     * looper.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
