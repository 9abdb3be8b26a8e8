package com.apptimize;

import java.util.Random;

/**
 * The server addresses, as the app's settings give them.
 */
public class Settings {
    private final String[] serverUrls;

    public Settings(String... serverUrls) {
        this.serverUrls = serverUrls;
    }

    String pickUrl(Random random) {
        // Picks uniformly at random. An empty list makes nextInt throw IllegalArgumentException.
        return serverUrls[random.nextInt(serverUrls.length)];
    }
}
