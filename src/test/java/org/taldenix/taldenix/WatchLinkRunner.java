package org.taldenix.taldenix;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs phone and watch in one Robolectric application: Robolectric 4.18 reads one resource table per run, from
 * com/android/tools/test_config.properties (the phone's); this runner gives it watch_test_config.properties
 * instead, whose table (target/watch-link.ap_, tools/aapt.py) is the phone's plus the watch's resources, at the
 * ids of both apps' R classes.
 */
public class WatchLinkRunner extends RobolectricTestRunner {

    public WatchLinkRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        try (InputStream in = WatchLinkRunner.class.getResourceAsStream("watch_test_config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }
}
