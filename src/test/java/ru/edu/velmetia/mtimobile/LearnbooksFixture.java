/*
 * Builds book 1's archive in memory, serves it from an HTTPS MockWebServer, and writes rows into
 * the download database so that a book looks as a finished or partial download leaves it. The TLS
 * context comes from a key pair that keytool makes once per JVM; archiveServer installs it as the
 * default HTTPS socket factory and shutdown puts the previous factory back. archiveServer must run
 * before url, list or placeDownload, since they read the server's port from a static field. root
 * is under the current application's external files folder, so it changes with each test's
 * application.
 */
package ru.edu.velmetia.mtimobile;

import android.content.ContentValues;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import ru.edu.velmetia.mtimobile.downloadmanager.DownloadDataBase;

/**
 * What the textbook tests share: book 1's archive (content.json and two chapters at its root), the
 * book list the server sends, an HTTPS server of archives that honours Range, and a book placed as
 * a finished download leaves it.
 */
final class LearnbooksFixture {

    /**
     * Chapter 72 comes before 71 here but has weight 2 against 1, and book 11 is the only book,
     * which the contents tests rely on.
     */
    static final String CONTENT = "{\"id\":1,\"name\":\"Микроэкономика\",\"modified\":200,\"books\":[{\"id\":11,"
            + "\"name\":\"Спрос и предложение\",\"weight\":1,\"chapters\":["
            + "{\"id\":72,\"name\":\"Равновесие\",\"weight\":2,\"modified\":5},"
            + "{\"id\":71,\"name\":\"Спрос\",\"weight\":1,\"modified\":5}]}]}";

    private LearnbooksFixture() {
    }

    /** A new application comes with each test; the app's singletons still hold the last one. */
    static byte[] bookZip() throws IOException {
        // The entries sit at the archive's root; chapter 71's page links to chapter 72 with the
        // reader link that the link test follows.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        entry(zip, "content.json", CONTENT);
        entry(zip, "71.html", "<html><head></head><body><p>Спрос</p>"
                + "<a href=\"mtimobile:///reader?lbid=1&id=72\">Далее</a></body></html>");
        entry(zip, "72.html", "<html><head></head><body><p>Равновесие</p></body></html>");
        // Closing writes the archive's central directory; without it the bytes would not open as a
        // zip.
        zip.close();
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }

    static String root() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath() + "/mti-mobile/books/";
    }

    /**
     * The server's book list: two disciplines with books and an empty third one. Only book 1's
     * archive is on the archive server.
     */
    static String list(int modified) {
        // Book 1 is available, in discipline 1, at the given version. Book 2 is unavailable, also
        // in discipline 1. Book 3, in discipline 2, carries grade 5 and version 300. Discipline 3
        // has no books, so the list shows no header for it.
        return TestSupport.envelope("{\"learnbooks\":["
                + book(1, "Микроэкономика", 1, 1, "Экзамен", "", modified, url(1)) + ","
                + book(2, "Макроэкономика", 0, 1, "Зачёт", "", 100, url(2)) + ","
                + book(3, "Гражданское право", 1, 2, "Экзамен", "5", 300, url(3))
                + "],\"disciplinecats\":[{\"id\":1,\"name\":\"Экономика\",\"weight\":1},"
                + "{\"id\":2,\"name\":\"Право\",\"weight\":2},{\"id\":3,\"name\":\"История\",\"weight\":3}]}");
    }

    private static String book(int id, String name, int available, int cat, String control, String grade,
                               int modified, String url) {
        // zip_size 5500000 appears as 5.2 MB: 5500000 / 1048576 = 5.245. The weight equals the id.
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"available\":" + available + ",\"disciplinecat_id\":" + cat
                + ",\"control\":\"" + control + "\",\"grade\":\"" + grade + "\",\"date\":\"2024-05-01\",\"image\":\"\","
                + "\"weight\":" + id + ",\"modified\":" + modified + ",\"zip_size\":5500000,\"client_size\":9000000,"
                + "\"download_url\":\"" + url + "\"}";
    }

    /**
     * Serves the archive over HTTPS at https://localhost:<port>/, from the asked byte on for a Range
     * request (206); other paths are not found (404). DownloadService's connections trust its certificate, a self-signed one that
     * the JDK's keytool makes once.
     */
    static MockWebServer archiveServer(final byte[] archive) throws Exception {
        MockWebServer server = new MockWebServer();
        SSLSocketFactory sockets = tls().getSocketFactory();
        // The server speaks TLS with the fixture's certificate; false means no proxy tunnel is
        // expected.
        server.useHttps(sockets, false);
        // The current default is saved before it is replaced, so shutdown can put it back.
        defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!request.getPath().equals("/book_1.zip")) {
                    return new MockResponse().setResponseCode(404);
                }
                String range = request.getHeader("Range");
                // All non-digits are stripped from an open range: "bytes=100-" gives 100, and
                // bytes 100 to the end are sent with 206. With no Range header the whole archive
                // goes out with 200.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                Buffer body = new Buffer().write(archive, from, archive.length - from);
                return new MockResponse().setResponseCode(range == null ? 200 : 206).setBody(body);
            }
        });
        // Port 0 picks a free port; binding to localhost matches the name in the certificate.
        server.start(InetAddress.getByName("localhost"), 0);
        // Kept for url, which builds every archive url from this server's port.
        archives = server;
        return server;
    }

    /**
     * Built once per JVM by tls() and reused by every archive server.
     */
    private static SSLContext tls;
    private static MockWebServer archives;
    /**
     * The default HTTPS socket factory from before the last archiveServer call.
     */
    private static SSLSocketFactory defaultSockets;

    static void shutdown(MockWebServer server) throws IOException {
        server.shutdown();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets);
    }

    static String url(int id) {
        // Only book 1's path is served; the urls of books 2 and 3 get 404, which the
        // failed-download test relies on.
        return "https://localhost:" + archives.getPort() + "/book_" + id + ".zip";
    }

    /**
     * Synchronized and cached, so keytool runs only on the first call.
     */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File store = File.createTempFile("archives", ".p12");
            // The empty temporary file is removed so keytool creates a new keystore at that path.
            store.delete();
            char[] password = "archives".toCharArray();
            // An RSA key pair with CN and SAN localhost, so host name checks for localhost pass;
            // the store and key passwords are the same as the password used to load them below.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "archives", "-keypass", "archives")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().close();
            // The store is read only after keytool has exited.
            keytool.waitFor();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(new FileInputStream(store), password);
            store.delete();
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            // A trust store that holds only the generated certificate, so connections using this
            // context accept this server.
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("localhost", keys.getCertificate("localhost"));
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trusted);
            tls = SSLContext.getInstance("TLS");
            // The same context gives the server its key and the clients their trust.
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        }
        return tls;
    }

    /** A book as a finished download leaves it: its archive and a row of the given status. */
    static void placeDownload(int id, int modified, int status, byte[] data, String suffix) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // The row's destination never carries the suffix; a suffix such as ".tmp" leaves a partial
        // file beside it, as an unfinished download does.
        String destination = root() + "book_" + id + ".zip";
        new File(root()).mkdirs();
        FileOutputStream out = new FileOutputStream(destination + suffix);
        out.write(data);
        out.close();
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("uri", url(id));
        // downloaded_bytes equals the data written, while download_size is 0; a test that needs a
        // progress value sets the size itself.
        row.put("downloaded_bytes", data.length);
        row.put("download_size", 0);
        row.put("destination", destination);
        row.put("title", "Микроэкономика");
        row.put("modified", modified);
        // In these tests status 1 is downloading, 2 finished, 3 failed and 4 paused.
        row.put("status", status);
        DownloadDataBase.getDB(context).insert("downloads", null, row);
    }
}
