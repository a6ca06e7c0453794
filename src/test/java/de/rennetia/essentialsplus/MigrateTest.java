/*
 * Writes data files and databases in the layouts that other server mods use under mods/, runs
 * /essentialsplus migrate for each layout, and checks the reported counts and then the imported
 * data through teleports, balances and the plugin's own data files. The merge argument decides
 * whether imported entries are added to existing ones, with existing names kept, or replace them.
 * The first test shows that a migration writes a zip backup of the plugin's data folder before it
 * changes anything. Sources come from JSON files, from H2 and SQLite databases filled with sql,
 * and from the economy balance file under universe/.
 */
package de.rennetia.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import com.hypixel.hytale.server.core.universe.Universe;

import standin.Host;

/** /essentialsplus migrate <mod> <merge>: each supported mod's data files, laid out as its migration reads them. */
class MigrateTest extends ServerTest {

    /**
     * Location fields shared by most fixtures, so a teleport to default 10.00 64.00 20.00 shows
     * that an entry was imported from one of them.
     */
    private static final String AT = "\"worldName\": \"default\", \"x\": 10, \"y\": 64, \"z\": 20, \"yaw\": 0, \"pitch\": 0";

    /**
     * Resolves a fixture path inside the server's mods folder, where each migration looks for its
     * source directory.
     */
    private static Path mods(String path) {
        return runDir.resolve("mods").resolve(path);
    }

    /**
     * Creates the parent folders first, because most fixtures sit in nested folders that do not
     * exist yet.
     */
    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Reads one of the plugin's own data files to check what a migration wrote there.
     */
    private static String read(String file) throws IOException {
        return Files.readString(dataFile(file));
    }

    /**
     * Runs the statements in the given order on one connection; the JDBC driver is picked by the
     * URL, so the same helper fills both the H2 and the SQLite files, and try-with-resources
     * closes the statement and the connection.
     */
    private static void sql(String url, String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "sa", ""); Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    /**
     * Covers a merge that keeps an existing home, the backup taken before the first migration, and
     * a later replace.
     */
    @Test
    void homeModsWithBackupFirstMergeAndReplace() throws Exception {
        UUID vera = Host.uuidOf("Vera");
        run("join Vera", "op Vera", "pos Vera 50 64 50", "Vera: /sethome hp");
        awaitFile("homes.json", json -> json.contains("\"hp\"")); // homes.json is saved asynchronously; the backup must see it
        // hp clashes with the home just set at 50 64 50; hp2 is new.
        write(mods("HomesPlus_HomesPlus/homes.json"), "{\"" + vera + "\": {\"hp\": {" + AT + "}, \"hp2\": {" + AT + "}}}");
        write(mods("homemanager-data/homes.json"),
            "{\"homes\": {\"" + vera + "\": {\"hm\": {\"worldName\": \"default\", \"x\": 11, \"y\": 64, \"z\": 21}}}}");
        write(mods("games.player.home_HytHome/homes.json"), "{\"" + vera + "\": {\"hh\": {" + AT + "}}}");

        // Homes: 2 is reported even though hp keeps its own position, as the first teleport shows.
        List<String> out = run("/ess migrate HomesPlus true", "Vera: /home hp", "Vera: /home hp2");
        assertTrue(any(out, "[console] [EssentialsPlus] [HomesPlus Migration] Success - Warps: 0, Homes: 2, Spawns: 0, Kits: 0, Users: 0"), out.toString());
        assertTrue(any(out, "[Vera] teleported to default 50.00 64.00 50.00"), out.toString()); // kept: merge skips existing names
        assertTrue(any(out, "[Vera] teleported to default 10.00 64.00 20.00"), out.toString());
        String made = out.stream().filter(l -> l.contains("Backup created: ")).findFirst().orElseThrow(); // the other tests make backups too
        // 16 is the length of "Backup created: ", so the rest of the line is the zip's file name
        // inside the backup folder.
        Path backup = mods("EssentialsPlus-Backups").resolve(made.substring(made.indexOf("Backup created: ") + 16).trim());
        assertTrue(backup.getFileName().toString().matches("EssentialsPlus-Backup_[-0-9_]+\\.zip"), backup.toString());
        try (ZipFile zip = new ZipFile(backup.toFile())) {
            assertTrue(zip.getEntry("Rennetia_EssentialsPlus/config.json") != null);
            String homes = new String(zip.getInputStream(zip.getEntry("Rennetia_EssentialsPlus/homes.json")).readAllBytes(), StandardCharsets.UTF_8);
            // The backup holds hp but not hp2, so it was taken before the merge wrote any home.
            assertTrue(homes.contains("\"hp\"") && !homes.contains("hp2"), homes);
        }

        // With merge false the homes are replaced by the single one from this source, which has no
        // yaw or pitch; the following merge adds hh on top, and hp, from before the replace, is
        // gone.
        out = run("/ess migrate HomeManager false", "/ess migrate HytHomes true", "Vera: /home hm", "Vera: /home hh", "Vera: /home hp");
        assertTrue(any(out, "[HomeManager Migration] Success - Warps: 0, Homes: 1"), out.toString());
        assertTrue(any(out, "[Vera] teleported to default 11.00 64.00 21.00"), out.toString());
        assertTrue(any(out, "[Vera] teleported to default 10.00 64.00 20.00"), out.toString());
        assertTrue(any(out, "[Vera] [EssentialsPlus] Home hp was not found."), out.toString()); // replaced
        run("quit Vera");
    }

    /**
     * Checks the refusals for an unknown mod name, a missing merge argument and a missing source
     * directory, then imports two warp layouts, one naming its worlds and one giving each world's
     * UUID.
     */
    @Test
    void warpModsAndMistakes() throws Exception {
        run("world nether");
        // The second warp layout refers to a world by UUID, so the test reads it from the world
        // just created.
        UUID nether = Universe.get().getWorld("nether").getWorldConfig().getUuid();
        List<String> out = run("/ess migrate Foo true", "/ess migrate KGWarps", "/ess migrate KGWarps true");
        // Only the start of the supported-mods list is checked.
        assertTrue(any(out, "[console] [EssentialsPlus] Invalid mod name. Supported mods: Hyssentials,"), out.toString());
        assertTrue(any(out, "[console] Usage: /essentialsplus migrate <mod> <merge>"), out.toString());
        assertTrue(any(out, "[console] [EssentialsPlus] Migration failed: Source directory not found"), out.toString());

        write(mods("KG_WarpSystem/warps.json"), "{\"kg\": {" + AT + "}, \"kg2\": {" + AT.replace("default", "nether") + "}}");
        write(mods("KuksoHyWarps/warps.json"), "{\"Warps\": {\"kw\": {\"Name\": \"kw\", \"WorldUuid\": \"" + nether
            + "\", \"X\": 1, \"Y\": 64, \"Z\": 2, \"Yaw\": 0, \"Pitch\": 0}}}");
        // The mod name is matched without case, and the success line carries its own label rather
        // than the typed name.
        out = run("/ess migrate kgwarps true", "/ess migrate KuksoHyWarps true", "join Walt", "op Walt",
            "Walt: /warp kg", "Walt: /warp kg2", "Walt: /warp kw", "quit Walt");
        assertTrue(any(out, "[WarpSystem Migration] Success - Warps: 2"), out.toString());
        assertTrue(any(out, "[KuksoHyWarps Migration] Success - Warps: 1"), out.toString());
        assertTrue(any(out, "[Walt] teleported to default 10.00 64.00 20.00"), out.toString());
        // kg2 lands in the nether world named in its fixture.
        assertTrue(any(out, "[Walt] teleported to nether 10.00 64.00 20.00"), out.toString());
        assertTrue(any(out, "[Walt] teleported to nether 1.00 64.00 2.00"), out.toString());
    }

    /**
     * Three more layouts: homes keyed by player UUID; one file per player with a "world" field
     * plus a spawn file; and nested warps, homes and player stats.
     */
    @Test
    void hyssentialsEssentialsCoreAndHyCommands() throws Exception {
        UUID xia = Host.uuidOf("Xia");
        write(mods("com.modauthor_Hyssentials/warps.json"), "{\"hw\": {" + AT + "}}");
        // The "nobody" key is no UUID, and Homes: 1 shows that only the real player's home is
        // counted.
        write(mods("com.modauthor_Hyssentials/homes.json"), "{\"" + xia + "\": {\"hyh\": {" + AT + "}}, \"nobody\": {\"x\": {" + AT + "}}}");
        String ec = "\"world\": \"default\", \"x\": 5, \"y\": 64, \"z\": 6, \"yaw\": 0, \"pitch\": 0";
        write(mods("com.modauthor_Essentials/warps.json"), "{\"ew\": {" + ec + "}}");
        write(mods("com.modauthor_Essentials/players/" + xia + ".json"), "{\"homes\": {\"eh\": {" + ec + "}}}");
        write(mods("com.modauthor_Essentials/spawn.json"), "{" + ec + "}");
        write(mods("HyCommands/hycommands.json"), "{\"warps\": {\"locations\": {\"hcw\": {" + AT + "}}}}");
        write(mods("HyCommands/user_homes.json"), "{\"profiles\": {\"" + xia + "\": {\"homes\": {\"hch\": {" + AT + "}}}}}");
        // The stats timestamps turn into the user's first-join time, as the check on the users
        // file below shows.
        write(mods("HyCommands/player_stats.json"), "{\"statsById\": {\"" + xia + "\": {\"username\": \"Xia\", \"firstSeenMs\": 1000, \"lastSeenMs\": 2000}}}");

        List<String> out = run("/ess migrate Hyssentials true", "/ess migrate EssentialsCore true", "/ess migrate HyCommands true");
        assertTrue(any(out, "[Hyssentials Migration] Success - Warps: 1, Homes: 1, Spawns: 0"), out.toString());
        assertTrue(any(out, "[EssentialsCore Migration] Success - Warps: 1, Homes: 1, Spawns: 1"), out.toString());
        assertTrue(any(out, "[HyCommands Migration] Success - Warps: 1, Homes: 1, Spawns: 0, Kits: 0, Users: 1"), out.toString());
        // The spawn comes from the second source; its x of 5 is written as 5.0.
        assertTrue(read("spawns.json").contains("\"x\": 5.0"), read("spawns.json"));
        assertTrue(read("users/" + xia + ".json").contains("\"firstJoinTimestamp\": 1000"), read("users/" + xia + ".json"));

        out = run("join Xia", "op Xia", "Xia: /warp hw", "Xia: /warp ew", "Xia: /warp hcw", "Xia: /home hyh", "Xia: /home eh", "Xia: /home hch", "quit Xia");
        // hw, hcw, hyh and hch all use AT, so four teleports land at 10 64 20; ew and eh use ec
        // and give the other two.
        assertEquals(4, out.stream().filter(l -> l.equals("[Xia] teleported to default 10.00 64.00 20.00")).count(), out.toString());
        assertEquals(2, out.stream().filter(l -> l.equals("[Xia] teleported to default 5.00 64.00 6.00")).count(), out.toString());
    }

    /**
     * Reads one mod three ways: from JSON files, then from an H2 and from a SQLite database,
     * chosen by storageType in its config.json and each using its own table prefix.
     */
    @Test
    void eliteEssentialsFromJsonH2AndSqlite() throws Exception {
        UUID yan = Host.uuidOf("Yan");
        Path elite = mods("EliteEssentials");
        String loc = "\"location\": {\"world\": \"default\", \"x\": 7, \"y\": 64, \"z\": 8, \"yaw\": 0, \"pitch\": 0}";
        write(elite.resolve("warps.json"), "{\"ejw\": {" + loc + "}}");
        write(elite.resolve("players/" + yan + ".json"), "{\"uuid\": \"" + yan + "\", \"name\": \"Yan\", \"nickname\": \"Yanni\","
            + " \"wallet\": 40, \"playTime\": 60, \"homes\": {\"ejh\": {" + loc + "}}, \"ipHistory\": [{\"ip\": \"10.0.0.9\", \"lastUsed\": 5}]}");
        write(elite.resolve("spawn.json"), "{\"default\": [{\"world\": \"default\", \"primary\": true, \"x\": 7, \"y\": 64, \"z\": 8}]}");
        // The second kit item has quantity 0; the source still counts as one kit.
        write(elite.resolve("kits.json"), "[{\"id\": \"starter\", \"cooldown\": 60, \"items\": [{\"itemId\": \"Rock_Stone\", \"quantity\": 5,"
            + " \"section\": \"hotbar\", \"slot\": 0}, {\"itemId\": \"Rock_Stone\", \"quantity\": 0, \"section\": \"hotbar\", \"slot\": 1}]}]");
        List<String> out = run("/ess migrate EliteEssentials true");
        assertTrue(any(out, "[EliteEssentials Migration] Success - Warps: 1, Homes: 1, Spawns: 1, Kits: 1, Users: 1"), out.toString());
        String user = read("users/" + yan + ".json");
        // A wallet of 40 becomes a balance of 40.0, and the nickname and the IP history are copied
        // into the user file.
        assertTrue(user.contains("\"balance\": 40.0") && user.contains("\"nickname\": \"Yanni\"") && user.contains("10.0.0.9"), user);
        assertTrue(read("kits/starter.json").contains("Rock_Stone"), read("kits/starter.json"));

        // Table templates; %s takes the prefix that the config written below declares as
        // tablePrefix.
        String[] tables = {"CREATE TABLE %swarps (name VARCHAR(32), world VARCHAR(32), x DOUBLE, y DOUBLE, z DOUBLE, yaw REAL, pitch REAL)",
            "CREATE TABLE %shomes (uuid VARCHAR(36), name VARCHAR(32), world VARCHAR(32), x DOUBLE, y DOUBLE, z DOUBLE)",
            "CREATE TABLE %splayers (uuid VARCHAR(36), name VARCHAR(32), wallet DOUBLE, play_time BIGINT)",
            "CREATE TABLE %sip_history (uuid VARCHAR(36), ip VARCHAR(40), last_used BIGINT)"};
        // Row templates; the second %s gives warp names, home names and an IP that differ per
        // database, so later checks can tell which database an entry came from.
        String[] rows = {"INSERT INTO %swarps VALUES ('%s', 'default', 3, 64, 4, 0, 0)",
            "INSERT INTO %shomes VALUES ('" + yan + "', '%s', 'default', 3, 64, 4)",
            "INSERT INTO %splayers VALUES ('" + yan + "', 'Yan', 2, 30)",
            "INSERT INTO %sip_history VALUES ('" + yan + "', '%s', 9)"};
        // Each array holds the storage type, the JDBC URL, the table prefix and a short tag used
        // in entry names.
        for (String[] db : new String[][] {{"h2", "jdbc:h2:file:" + elite.resolve("eliteessentials").toAbsolutePath(), "ee_", "h2"},
                {"sqlite", "jdbc:sqlite:" + elite.resolve("eliteessentials.db").toAbsolutePath(), "srv_", "sq"}}) {
            String p = db[2];
            sql(db[1], String.format(tables[0], p), String.format(tables[1], p), String.format(tables[2], p), String.format(tables[3], p),
                String.format(rows[0], p, db[3] + "w"), String.format(rows[1], p, db[3] + "h"), String.format(rows[2], p),
                String.format(rows[3], p, db[3] + ".1.1.1"));
            // The config points the next migration at the database just filled; the prefix sits
            // under the mysql key for both types.
            write(elite.resolve("config.json"), "{\"storage\": {\"storageType\": \"" + db[0] + "\", \"mysql\": {\"tablePrefix\": \"" + p + "\"}}}");
            out = run("/ess migrate EliteEssentials true");
            assertTrue(any(out, "[EliteEssentials Migration] Success - Warps: 1, Homes: 1, Spawns: 1, Kits: 1, Users: 1"), out.toString());
        }
        // Over the three runs balance and playtime add up: 40 + 2 + 2 = 44, and 60 + 30 + 30 = 120
        // is stored as 120000; the IPs from both databases are both kept.
        user = read("users/" + yan + ".json");
        assertTrue(user.contains("\"balance\": 44.0") && user.contains("\"playtime\": 120000") && user.contains("h2.1.1.1")
            && user.contains("sq.1.1.1"), user);
        out = run("join Yan", "op Yan", "Yan: /warp ejw", "Yan: /warp h2w", "Yan: /warp sqw", "Yan: /home ejh", "Yan: /home h2h", "Yan: /home sqh", "quit Yan");
        // ejw and ejh come from the JSON files at 7 64 8; the four database entries all sit at 3
        // 64 4.
        assertEquals(2, out.stream().filter(l -> l.equals("[Yan] teleported to default 7.00 64.00 8.00")).count(), out.toString());
        assertEquals(4, out.stream().filter(l -> l.equals("[Yan] teleported to default 3.00 64.00 4.00")).count(), out.toString());
    }

    /**
     * Imports players stored as JSON text in SQLite rows, then a balance file, and checks that the
     * amounts add to the player's existing balance.
     */
    @Test
    void hyEssentialsXFromSqliteAndTheEconomyBalances() throws Exception {
        UUID zed = Host.uuidOf("Zed");
        UUID world = Universe.get().getDefaultWorld().getWorldConfig().getUuid();
        // The player starts at 10, so the final sum shows that each import adds to the balance
        // instead of overwriting it.
        joinWithBalance("Zed", 10);
        Files.createDirectories(mods("HyEssentialsX"));
        // The home gives its world by worldId, the default world's UUID read above, while the warp
        // uses AT with a world name.
        sql("jdbc:sqlite:" + mods("HyEssentialsX/hyessentialsx.db").toAbsolutePath(),
            "CREATE TABLE hex_players (uuid TEXT, json TEXT)", "CREATE TABLE hex_warps (name TEXT, json TEXT)",
            "INSERT INTO hex_players VALUES ('" + zed + "', '{\"lastKnownName\": \"Zed\", \"balance\": 5, \"homes\": {\"xh\": {\"name\": \"xh\","
                + " \"worldId\": \"" + world + "\", \"x\": 1, \"y\": 64, \"z\": 9, \"yaw\": 0, \"pitch\": 0}}}')",
            "INSERT INTO hex_warps VALUES ('xw', '{\"name\": \"xw\", " + AT + "}')");
        // The second entry has no name and a negative balance, yet Users: 2 shows that it is still
        // imported.
        write(runDir.resolve("universe/EconomySystem/Balances.json"), "{\"Values\": [{\"UUID\": \"" + zed + "\", \"Nick\": \"Zed\", \"Balance\": 100.5},"
            + " {\"UUID\": \"" + UUID.nameUUIDFromBytes(new byte[] {1}) + "\", \"Balance\": -3}]}");

        List<String> out = run("/ess migrate HyEssentialsX true", "/ess migrate TheEconomy true", "op Zed", "Zed: /home xh", "Zed: /warp xw");
        assertTrue(any(out, "[HyEssentialsX Migration] Success - Warps: 1, Homes: 1, Spawns: 0, Kits: 0, Users: 1"), out.toString());
        assertTrue(any(out, "[TheEconomy Migration] Success - Warps: 0, Homes: 0, Spawns: 0, Kits: 0, Users: 2"), out.toString());
        assertTrue(any(out, "[Zed] teleported to default 1.00 64.00 9.00"), out.toString());
        assertTrue(any(out, "[Zed] teleported to default 10.00 64.00 20.00"), out.toString());
        assertFalse(any(out, "Migration failed"), out.toString());
        // The test waits for the balance reply by its text; 10 + 5 + 100.5 gives 115.50.
        out = runUntil("[Zed] [EssentialsPlus] Your balance:", "Zed: /money");
        assertTrue(any(out, "[Zed] [EssentialsPlus] Your balance: 115.50$"), out.toString());
        run("quit Zed");
    }
}
