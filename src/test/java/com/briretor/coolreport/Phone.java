/*
 * Test helpers that drive the app under Robolectric. waitFor polls a condition, alternately
 * running due main-looper tasks and sleeping so the app's worker threads can post back, and fails
 * after 20 seconds; nextScreen builds on it. signIn installs a fresh in-memory key store provider
 * before opening LoginActivity. The provider's Generator and Store share the static KEYS map, so a
 * key generated under an alias can later be loaded by that alias.
 */
package com.briretor.coolreport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.briretor.coolreport.services.GeolocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** What the tests ask of the phone: waiting for the app's background work and its screens. */
final class Phone {

    private Phone() {
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is fixed in real time before the first check, so a condition that is
        // already true returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the main-thread tasks due within the next 20 ms of looper time; the sleep then
            // gives background threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever is already queued once the condition holds, so the caller sees the main
        // thread settled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another screen, and returns that screen's intent. */
    static Intent nextScreen(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so the lambda stores it in
        // next[0]; an array is used because a lambda can only capture effectively final locals.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts GeolocationService as the system would, and hands it to whoever binds it. */
    static GeolocationService geolocationService() {
        Application app = RuntimeEnvironment.getApplication();
        // The binder from onBind(null) is registered for the component, so a bindService call for
        // GeolocationService receives this instance's binder.
        GeolocationService service = Robolectric.setupService(GeolocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GeolocationService.class), service.onBind(null));
        return service;
    }

    /** Types the account into LoginActivity and taps sign in. */
    static LoginActivity signIn(String email, String password, boolean keepLoggedIn) {
        // Removal is needed because addProvider keeps an already installed provider of the same
        // name and returns -1. The new provider also empties KEYS, so each sign-in starts without
        // keys.
        Security.removeProvider(KeyStoreProvider.NAME);
        Security.addProvider(new KeyStoreProvider());
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((CheckBox) login.findViewById(R.id.checkBox1)).setChecked(keepLoggedIn);
        // Only clicks; the background sign-in is not awaited, so callers follow with nextScreen or
        // waitFor.
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    /** The phone's AndroidKeyStore, which Robolectric lacks: AES keys kept by alias, apart from the app. */
    public static final class KeyStoreProvider extends Provider {
        static final String NAME = "AndroidKeyStore";
        /**
         * Static because the framework creates separate Store and Generator instances for each
         * getInstance call.
         */
        static final Map<String, Key> KEYS = new HashMap<>();

        KeyStoreProvider() {
            super(NAME, "1", "the phone's key store");
            KEYS.clear();
            // The framework instantiates these class names by reflection, so both classes must be
            // public, static and have no-argument constructors.
            put("KeyStore." + NAME, Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static final class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override
            protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                // Only the alias is used; key size and purposes are ignored, and a spec of another
                // type throws ClassCastException.
                alias = ((android.security.keystore.KeyGenParameterSpec) spec).getKeystoreAlias();
            }

            @Override
            protected void engineInit(SecureRandom random) {
                throw new UnsupportedOperationException();
            }

            @Override
            protected void engineInit(int size, SecureRandom random) {
                throw new UnsupportedOperationException();
            }

            @Override
            protected SecretKey engineGenerateKey() {
                // Always a 256-bit key, whatever size the spec asked for.
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                // Generating again under an alias replaces its earlier key.
                KEYS.put(alias, key);
                return key;
            }
        }

        public static final class Store extends KeyStoreSpi {
            @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            @Override public int engineSize() { return KEYS.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            /**
             * No-ops: keys live only in KEYS, so load(null) succeeds and nothing is saved.
             */
            @Override public void engineLoad(java.io.InputStream in, char[] password) { }
            @Override public void engineStore(java.io.OutputStream out, char[] password) { }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            /**
             * Keys enter only through Generator; importing is refused.
             */
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
                throw new UnsupportedOperationException();
            }
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
                throw new UnsupportedOperationException();
            }
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
                throw new UnsupportedOperationException();
            }
        }
    }
}
