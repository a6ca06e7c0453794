/*
 * Queries a remote version endpoint once per call to checkForUpdates and keeps the reply's fields
 * for later reads through the getters. The call is synchronous: it sends a GET request carrying
 * the running version, parses a JSON object from a 200 reply, compares versions and logs the
 * outcome. Fields are only assigned, never reset, so a later call keeps earlier values for any key
 * the new reply omits. Until a check succeeds, the getters return null or false, except
 * getCurrentVersion.
 */
package de.rennetia.essentialsplus.core.update;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.logging.Level;

public class UpdateChecker {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final String UPDATE_URL = "https://plugins.example/Plugins/EssentialsPlus/version.php";

    private final String currentVersion;
    /**
     * Set only when the reply's version differs from currentVersion.
     */
    private boolean updateAvailable = false;
    private String latestVersion;
    private boolean updateRequired = false;
    private String message;
    private String downloadUrl;
    private String changelog;
    private String minimumVersion;

    public UpdateChecker(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    /**
     * Führt den Update-Check synchron durch
     */
    public void checkForUpdates() {
        try {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Checking for updates...");

            // The system property essentialsplus.updateUrl replaces the default endpoint; the
            // version is appended unencoded as a query parameter.
            String urlString = System.getProperty("essentialsplus.updateUrl", UPDATE_URL) + "?version=" + currentVersion;
            @SuppressWarnings("null")
            URL url = URI.create(urlString).toURL();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", "EssentialsPlus-UpdateChecker/" + currentVersion);

            // This call sends the request; connect or read timeouts throw here and land in the
            // catch block.
            int responseCode = connection.getResponseCode();

            // Only status 200 is parsed; any other code, including redirects not followed
            // automatically, is just logged.
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;

                // readLine drops line breaks, so a multi-line JSON body is joined into one string,
                // which JSON tolerates.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                JsonObject jsonObject = JsonParser.parseString(response.toString()).getAsJsonObject();

                // version is the one mandatory key: if it is absent, get returns null and the
                // resulting NullPointerException is caught below, leaving every field unchanged.
                latestVersion = jsonObject.get("version").getAsString();
                
                if (jsonObject.has("updateRequired")) {
                    updateRequired = jsonObject.get("updateRequired").getAsBoolean();
                }
                
                if (jsonObject.has("message")) {
                    message = jsonObject.get("message").getAsString();
                }
                
                if (jsonObject.has("downloadUrl")) {
                    downloadUrl = jsonObject.get("downloadUrl").getAsString();
                }
                
                if (jsonObject.has("changelog")) {
                    changelog = jsonObject.get("changelog").getAsString();
                }
                
                if (jsonObject.has("minimumVersion")) {
                    minimumVersion = jsonObject.get("minimumVersion").getAsString();
                }

                // Plain string inequality, not a version ordering: current "1.2.0" against latest
                // "1.1.9" still counts as an update.
                if (!currentVersion.equals(latestVersion)) {
                    updateAvailable = true;
                    String logLevel = updateRequired ? "SEVERE" : "WARNING";
                    String requiredText = updateRequired ? " (REQUIRED)" : "";
                    
                    // A required update is logged as SEVERE, an optional one as WARNING.
                    LOGGER.at(updateRequired ? Level.SEVERE : Level.WARNING)
                            .log("[EssentialsPlus] Update available" + requiredText + "! Current: " + currentVersion + " | Latest: " + latestVersion);
                    
                    if (message != null && !message.isEmpty()) {
                        LOGGER.at(Level.INFO).log("[EssentialsPlus] Update message: " + message);
                    }
                } else {
                    LOGGER.at(Level.INFO).log("[EssentialsPlus] You are running the latest version (" + currentVersion + ")");
                }
            } else {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to check for updates. Response code: " + responseCode);
            }

            connection.disconnect();

        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to check for updates: " + e.getMessage());
        }
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }
    
    public boolean isUpdateRequired() {
        return updateRequired;
    }
    
    public String getMessage() {
        return message;
    }
    
    public String getDownloadUrl() {
        return downloadUrl;
    }
    
    public String getChangelog() {
        return changelog;
    }
    
    public String getMinimumVersion() {
        return minimumVersion;
    }
}
