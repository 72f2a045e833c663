/*
 * Robolectric tests of certificate handling and TLS. They cover the certificate password set from
 * the settings panel, what happens when the certificate cannot be written, handshakes through the
 * socket factory that TlsSocketFactoryProvider builds, and certificate files picked through a URI.
 * settings() starts the host and returns the panel shown by SettingsActivity. handshake proves
 * which certificate a factory serves by connecting a client that trusts nothing else.
 */
package com.github.sysaza.androidipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.github.sysaza.androidipcamera.activities.SettingsActivity;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import unnamed.CertificateGenerator;
import unnamed.SecureStore;
import unnamed.StreamUtils;
import unnamed.TlsServerSocketFactory;
import unnamed.TlsSocketFactoryProvider;

@RunWith(RobolectricTestRunner.class)
public class TlsTest {
    private final AppHost host = new AppHost();

    private SettingsActivity.SettingsPanel settings() {
        host.start();
        // setup() takes the activity through create, start and resume, so its fragment is attached
        // before the lookup.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        host.idle(0);
        // The cast assumes the fragment in the content view is the SettingsPanel.
        return (SettingsActivity.SettingsPanel)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static KeyStore open(File file, String password) throws Exception {
        // load fails with an exception when the password does not open the PKCS12 file, so a wrong
        // password surfaces here.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }

    /** A TLS handshake with a client on 127.0.0.1 that trusts only the certificate in trusted; returns its protocol. */
    private static String handshake(TlsServerSocketFactory factory, KeyStore trusted) throws Exception {
        // Port 0 lets the system pick a free port, and the socket listens only on loopback.
        try (ServerSocket server = factory.createServerSocket(0, InetAddress.getLoopbackAddress(), 0)) {
            // The server side runs on the common pool: it writes 42 and returns the byte the
            // client sends back. Any exception returns -1 so that the assertion below fails
            // instead of hanging.
            CompletableFuture<Integer> served = CompletableFuture.supplyAsync(() -> {
                try (Socket client = server.accept()) {
                    client.getOutputStream().write(42);
                    return client.getInputStream().read();
                } catch (Exception e) {
                    return -1;
                }
            });
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are given, so the client presents no certificate. The handshake
            // fails unless the server's certificate chains to an entry in trusted. A plain
            // SSLSocket does no hostname check, so the certificate need not name 127.0.0.1.
            context.init(null, trust.getTrustManagers(), null);
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory()
                    .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                // With a 10 s read timeout a stalled handshake fails the test instead of blocking
                // it.
                socket.setSoTimeout(10000);
                // The first read starts the handshake, so a certificate that is not trusted throws
                // here.
                assertEquals(42, socket.getInputStream().read());
                socket.getOutputStream().write(7);
                assertEquals(7, (int) served.get(10, TimeUnit.SECONDS));
                // Returns the negotiated protocol name, for example "TLSv1.3".
                return socket.getSession().getProtocol();
            }
        }
    }

    @Test
    public void theCertificatePasswordSetInSettingsMakesACertificateThatOpensOnlyWithIt() throws Exception {
        SettingsActivity.SettingsPanel panel = settings();
        Context context = panel.requireContext();
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(context);
        // A stale content path is stored first so the test can check that setting a password
        // clears it.
        plain.edit().putString("certificate_path", "content://old/certificate.p12").commit();
        SecureStore store = new SecureStore(context);
        EditTextPreference password = panel.findPreference("certificate_password");
        File certificate = new File(context.getFilesDir(), "personal_certificate.p12");

        // false means the preference does not store the value itself; the listener stores it in
        // SecureStore instead.
        assertFalse(password.callChangeListener("Cert-Pass1"));
        // The work runs off the test thread, so this polls up to 300 × 100 ms, about 30 s, until
        // the password is stored and the old path is removed.
        for (int i = 0; i < 300 && (!"Cert-Pass1".equals(store.read("secure_cert_password", null)) || plain.contains("certificate_path")); i++) Thread.sleep(100);
        assertEquals("Cert-Pass1", store.read("secure_cert_password", null));
        assertNull(plain.getString("certificate_path", null));
        // The password must not appear anywhere in the plain preferences.
        assertFalse(plain.getAll().containsValue("Cert-Pass1"));
        assertTrue(StreamUtils.isValidKeyStore(certificate, "Cert-Pass1"));
        assertFalse(StreamUtils.isValidKeyStore(certificate, "Cert-Pass2"));

        // A certificate that cannot be written: the old one and its password stay, a toast tells.
        assertTrue(new File(context.getFilesDir(), "personal_certificate.p12.new").mkdir());
        password.callChangeListener("Cert-Pass2");
        // Idling the main looper on each turn lets the failure toast, which is posted there,
        // actually show.
        for (int i = 0; i < 300 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(100);
            host.idle(0);
        }
        assertEquals("Failed to generate certificate", ShadowToast.getTextOfLatestToast());
        // After the failure both the stored password and the existing certificate still match the
        // first password.
        assertEquals("Cert-Pass1", store.read("secure_cert_password", null));
        assertTrue(StreamUtils.isValidKeyStore(certificate, "Cert-Pass1"));
    }

    @Test
    public void theServersTlsSocketsCompleteAHandshakeWithTheGeneratedCertificate() throws Exception {
        Context context = host.app;
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(context);
        // The callback ignores each line it receives and returns null.
        TlsServerSocketFactory factory = TlsSocketFactoryProvider.createTlsSocketFactory(context, line -> null);
        String password = new SecureStore(context).read("secure_cert_password", null);
        // Building the factory leaves a 32-character password in SecureStore, and that password
        // opens the served file.
        assertEquals(32, password.length());
        KeyStore served = open(new File(context.getFilesDir(), "personal_certificate.p12"), password);
        // With no tls_version set, the handshake negotiates TLS 1.3.
        assertEquals("TLSv1.3", handshake(factory, served));

        plain.edit().putString("tls_version", "1.2").commit();
        // Only factories built after the preference change use "1.2"; the earlier factory is not
        // reused here.
        assertEquals("TLSv1.2", handshake(TlsSocketFactoryProvider.createTlsSocketFactory(context, line -> null), served));

        plain.edit().putBoolean("tls_enabled", false).commit();
        // With TLS disabled the provider returns null instead of a factory.
        assertNull(TlsSocketFactoryProvider.createTlsSocketFactory(context, line -> null));
    }

    @Test
    public void aChosenCertificateFileReplacesTheServedOne() throws Exception {
        SettingsActivity.SettingsPanel panel = settings();
        Context context = panel.requireContext();
        // The password is stored first and both files are made with it, so the provider can open
        // whichever file is picked.
        new SecureStore(context).write("secure_cert_password", "Chosen-1");
        File[] chosen = new File[2];
        // Two separate files are picked one after the other, so the second pass checks that a
        // later pick replaces the earlier one.
        for (int i = 0; i < 2; i++) {
            chosen[i] = new File(context.getCacheDir(), "chosen" + i + ".p12");
            Files.copy(CertificateGenerator.generateCertificate(context, "Chosen-1").toPath(), chosen[i].toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        ShadowActivity activity = shadowOf(panel.requireActivity());
        for (File file : chosen) {
            // The click starts a document picker for a result; receiveResult answers it with this
            // file's URI, as if the user had chosen it.
            panel.findPreference("certificate_path").performClick();
            Intent request = activity.getNextStartedActivityForResult().intent;
            activity.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            // The client trusts only the picked file, so the handshake succeeds only if that file
            // is the one served.
            handshake(TlsSocketFactoryProvider.createTlsSocketFactory(context, line -> null), open(file, "Chosen-1"));
        }
    }

    @Test
    public void aChosenCertificateWhoseCopyBrokeOffIsCopiedAgainNextTime() throws Exception {
        Context context = host.app;
        new SecureStore(context).write("secure_cert_password", "Chosen-1");
        File chosen = CertificateGenerator.generateCertificate(context, "Chosen-1");
        byte[] bytes = Files.readAllBytes(chosen.toPath());
        Uri uri = Uri.parse("content://picked/certificate.p12");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("certificate_path", uri.toString()).commit();
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        // This stream serves the first 100 bytes and then throws, like a provider that disappears
        // in the middle of a copy.
        resolver.registerInputStream(uri, new InputStream() {
            private int sent;

            @Override
            public int read() throws IOException {
                if (sent == 100) throw new IOException("provider went away");
                // Masking with 0xFF returns 0–255, because a negative byte value would break the
                // read() contract; -1 means end of stream.
                return bytes[sent++] & 0xFF;
            }
        });
        // The interrupted copy makes the provider throw instead of building a factory from a
        // partial file.
        assertThrows(IOException.class, () -> TlsSocketFactoryProvider.createTlsSocketFactory(context, line -> null));

        // A complete stream for the same URI makes the next factory copy the file again and serve
        // the chosen certificate.
        resolver.registerInputStream(uri, new ByteArrayInputStream(bytes));
        handshake(TlsSocketFactoryProvider.createTlsSocketFactory(context, line -> null), open(chosen, "Chosen-1"));
    }
}
