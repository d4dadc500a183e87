package com.nortazo.wowvideoapp;

import android.app.Application;
import android.app.Instrumentation;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.android.internal.RoboMonitoringInstrumentation;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.File;
import java.security.Security;

import javax.inject.Named;

import stubs.keystore.AndroidKeyStoreProvider;

/**
 * Robolectric as the app's host, doing three parts a device does and Robolectric leaves out: a device
 * gives every app a native library directory before the Application starts (SoLoader.init, called in
 * WOWVideoApplication.onCreate, reads ApplicationInfo.nativeLibraryDir), has its Android key store ready
 * (DefaultKeyProvider wraps the videos' key with it; here the stand-in in stubs/java), and it creates the
 * content providers that the manifest declares (Picasso's among them).
 */
public class HostTestRunner extends RobolectricTestRunner {
    public HostTestRunner(Class<?> testClass) throws InitializationError {
        // Binding the environment spec makes every sandbox build HostEnvironment instead of
        // Robolectric's default environment, so the steps below run before each test's application
        // starts.
        super(testClass, defaultInjector()
                .bind(AndroidSandbox.TestEnvironmentSpec.class, new AndroidSandbox.TestEnvironmentSpec(HostEnvironment.class))
                .build());
    }

    public static class HostEnvironment extends AndroidTestEnvironment {
        public HostEnvironment(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
                               ShadowProvider[] shadowProviders, TestEnvironmentLifecyclePlugin[] lifecyclePlugins) {
            super(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins);
            // as a device does, create the content providers that the manifest declares
            setInstallContentProviders(true);
        }

        /**
         * The application's onCreate is reached through this instrumentation, so the setup below
         * precedes every test's application start.
         */
        @Override
        protected Instrumentation pickInstrumentation() {
            return new RoboMonitoringInstrumentation() {
                @Override
                public void callApplicationOnCreate(Application app) {
                    // SoLoader.init in Application.onCreate reads nativeLibraryDir, so the
                    // directory must exist before super.callApplicationOnCreate runs.
                    File libs = new File(app.getApplicationInfo().dataDir, "lib");
                    libs.mkdirs();
                    app.getApplicationInfo().nativeLibraryDir = libs.getAbsolutePath();
                    // a new process: a key store of its own, from this sandbox's classes
                    Security.removeProvider(AndroidKeyStoreProvider.NAME);
                    Security.addProvider(new AndroidKeyStoreProvider());
                    // Called last, so onCreate already sees both the library directory and the key
                    // store.
                    super.callApplicationOnCreate(app);
                }
            };
        }
    }
}
