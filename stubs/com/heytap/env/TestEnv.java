// Stand-in for the test-environment helper of the cloud-config SDK (outside code, not served): the
// test config server's address (a setting) and the test hardcode resources on the class path.
package com.heytap.env;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class TestEnv {
    public static String configUrl = System.getProperty("cloudconfig.test.url", "http://localhost:8081");

    public static String cloudConfigUrl() {
        return configUrl;
    }

    public static InputStream cloudConfigResource(String name) throws FileNotFoundException {
        InputStream in = TestEnv.class.getClassLoader().getResourceAsStream("test/" + name);
        if (in == null) {
            throw new FileNotFoundException(name);
        }
        return in;
    }
}
