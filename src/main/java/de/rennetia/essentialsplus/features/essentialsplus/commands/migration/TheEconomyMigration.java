/*
 * Imports player balances from TheEconomy's Balances.json as User objects. The mod has no warps or
 * homes, so those readers return empty lists and only the user count from the base class's migrate
 * carries data. Gson binds the JSON to two private classes whose fields map to the file's
 * capitalised keys. Each entry is then checked, its name and balance normalised, and bad entries
 * are skipped with a warning.
 */
package de.rennetia.essentialsplus.features.essentialsplus.commands.migration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.features.player.home.Home;
import de.rennetia.essentialsplus.features.teleportation.warp.Warp;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Migration implementation for TheEconomy.
 */
public class TheEconomyMigration extends ModMigration {

    public static final String MOD_NAME = "TheEconomy";
    /**
     * Must match the folder MigrateCommand resolves for TheEconomy.
     */
    public static final String MOD_DIR = "../universe/EconomySystem";

    private static final Gson GSON = new GsonBuilder().create();
    private static final String BALANCES_FILE = "Balances.json";

    public TheEconomyMigration() {
        super(MOD_DIR, MOD_NAME);
    }

    @Override
    public List<Warp> migrateWarps() {
        // TheEconomy doesn't have warps
        LOGGER.at(Level.INFO).log("[EssentialsPlus] TheEconomy does not support warps - skipping warp migration");
        return new ArrayList<>();
    }

    @Override
    public List<Home> migrateHomes() {
        // TheEconomy doesn't have homes
        LOGGER.at(Level.INFO).log("[EssentialsPlus] TheEconomy does not support homes - skipping home migration");
        return new ArrayList<>();
    }

    @Override
    public List<User> migrateUsers() throws Exception {
        File balancesFile = new File(migrationSourceDir, BALANCES_FILE);
        // A missing file is not an error; the user count is simply zero.
        if (!balancesFile.exists()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] No Balances.json found for TheEconomy migration");
            return new ArrayList<>();
        }

        List<User> migratedUsers = new ArrayList<>();
        try (FileReader reader = new FileReader(balancesFile)) {
            Type type = new TypeToken<TheEconomyBalancesRoot>() {}.getType();
            TheEconomyBalancesRoot root = GSON.fromJson(reader, type);
            // Covers an empty file, for which Gson returns null, as well as a missing "Values" key
            // and an empty array.
            if (root == null || root.values == null || root.values.isEmpty()) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] No balances found in TheEconomy Balances.json");
                return migratedUsers;
            }

            for (TheEconomyBalanceEntry entry : root.values) {
                // Entries without a UUID are skipped silently, with no warning.
                if (entry == null || entry.uuid == null || entry.uuid.isBlank()) {
                    continue;
                }

                // Per-entry try: one malformed entry is logged and skipped while the others still
                // migrate.
                try {
                    // A malformed string throws IllegalArgumentException, which the first handler
                    // below catches.
                    UUID uuid = UUID.fromString(entry.uuid);
                    String username = resolveUsername(entry.nick, uuid);
                    double balance = sanitizeBalance(entry.balance);

                    User user = new User(uuid, username);
                    user.setBalance(balance);
                    migratedUsers.add(user);

                    LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated TheEconomy balance for " + username + " (" + uuid + "): " + balance);
                } catch (IllegalArgumentException e) {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Invalid player UUID in TheEconomy Balances.json: " + entry.uuid);
                } catch (Exception e) {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to migrate TheEconomy balance entry for UUID '" + entry.uuid + "': " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            // File-level failures such as an unreadable file or malformed JSON are logged and
            // rethrown; ModMigration.migrate then records a user count of 0.
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error reading TheEconomy Balances.json: " + e.getMessage(), e);
            throw e;
        }

        LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated " + migratedUsers.size() + " users from TheEconomy");
        return migratedUsers;
    }

    /**
     * Prefers the trimmed nick. Otherwise it builds "player_" plus the first eight hex digits of
     * the UUID without dashes, e.g. 123e4567-e89b-12d3-a456-426614174000 gives "player_123e4567".
     */
    private static String resolveUsername(String username, UUID uuid) {
        if (username != null && !username.isBlank()) {
            return username.trim();
        }

        String compactUuid = uuid.toString().replace("-", "");
        return "player_" + compactUuid.substring(0, Math.min(8, compactUuid.length()));
    }

    /**
     * Null, NaN and infinite values become 0, and negatives are clamped to 0; e.g. -5.0 gives 0.0
     * and 12.5 stays 12.5.
     */
    private static double sanitizeBalance(Double balance) {
        if (balance == null || !Double.isFinite(balance)) {
            return 0.0d;
        }
        return balance < 0 ? 0.0d : balance;
    }

    /**
     * Mirrors the file's top level, an object holding a "Values" array.
     */
    private static final class TheEconomyBalancesRoot {
        @SerializedName("Values")
        List<TheEconomyBalanceEntry> values;
    }

    /**
     * One balance record. Double rather than double, so a missing key reads as null and is turned
     * into 0 by sanitizeBalance.
     */
    private static final class TheEconomyBalanceEntry {
        @SerializedName("UUID")
        String uuid;
        @SerializedName("Nick")
        String nick;
        @SerializedName("Balance")
        Double balance;
        @SerializedName("Cash")
        Double cash;
    }
}
