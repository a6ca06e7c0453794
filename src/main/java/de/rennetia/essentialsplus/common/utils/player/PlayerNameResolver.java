package de.rennetia.essentialsplus.common.utils.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.user.UserManager;
import de.rennetia.essentialsplus.features.player.nick.NickManager;

import java.util.UUID;

/**
 * Utility-Klasse zum Auflösen von Spielernamen zu UUIDs und umgekehrt.
 *
 * <p><b>Namens-Auflösungs-Priorität:</b></p>
 * <ol>
 *   <li>Exakter Online-Spielername</li>
 *   <li>Exakter Nickname (Online)</li>
 *   <li>Partial-Match Online-Spielername</li>
 *   <li>Partial-Match Nickname (Online)</li>
 *   <li>Exakter DB-Spielername</li>
 *   <li>Exakter Nickname (Offline)</li>
 *   <li>Partial-Match DB-Spielername</li>
 *   <li>Partial-Match DB-Nickname</li>
 * </ol>
 */
public class PlayerNameResolver {

    /**
     * Findet die UUID eines Spielers anhand seines Namens oder Nicknames.
     *
     * <p>Versucht zuerst online-Spieler, dann Datenbank-Einträge.
     * Unterstützt exakte und teilweise Namensübereinstimmungen.</p>
     *
     * @param name Der Spieler- oder Nickname (darf null/leer sein)
     * @return Die UUID des Spielers oder {@code null} wenn nicht gefunden
     */
    public static UUID getUuidByName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }

        UserManager userManager = EssentialsPlus.getUserManager();
        NickManager nickManager = NickManager.getInstance();
        String lowerName = name.toLowerCase();

        // 1. Exakter Match - Online-Spielername
        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            if (playerRef.getUsername().equalsIgnoreCase(name)) {
                return playerRef.getUuid();
            }
        }

        // 2. Exakter Match - Nickname
        UUID nicknameUuid = nickManager.getUuidByNickname(name);
        if (nicknameUuid != null) {
            // Prüfe ob dieser Spieler online ist
            PlayerRef onlinePlayer = Universe.get().getPlayer(nicknameUuid);
            if (onlinePlayer != null) {
                return nicknameUuid;
            }
        }

        // 3. Partial Match - Online-Spielername
        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            if (playerRef.getUsername().toLowerCase().startsWith(lowerName)) {
                return playerRef.getUuid();
            }
        }

        // 4. Partial Match - Online-Nickname (Plain-Text)
        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            String plainNick = nickManager.getPlainNickname(playerRef.getUuid());
            if (plainNick != null && plainNick.toLowerCase().startsWith(lowerName)) {
                return playerRef.getUuid();
            }
        }

        // 5. DB-Fallback - Exakt (für Offline-Spieler)
        User exactUser = userManager.getUserIfExists(name);
        if (exactUser != null) {
            return exactUser.getUuid();
        }

        // 6. Nickname exakt (Spieler offline)
        if (nicknameUuid != null) {
            return nicknameUuid;
        }

        // 7. DB Partial Match - Spielername
        for (User user : userManager.getAllUsers()) {
            if (user.getUsername().toLowerCase().startsWith(lowerName)) {
                return user.getUuid();
            }
        }

        // 8. DB Partial Match - Nickname
        for (User user : userManager.getAllUsers()) {
            String nicknamePlainText = user.getPlainNickname();
            if (nicknamePlainText != null && nicknamePlainText.toLowerCase().startsWith(lowerName)) {
                return user.getUuid();
            }
        }

        return null;
    }

    /**
     * Findet den {@link PlayerRef} eines online-Spielers anhand seines Namens oder Nicknames.
     *
     * <p>Durchsucht nur Online-Spieler mit exakten und teilweisen Namensübereinstimmungen.</p>
     *
     * @param name Der Spieler- oder Nickname
     * @return Der PlayerRef oder {@code null} wenn Spieler nicht online
     */
    public static PlayerRef getPlayerByName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }

        NickManager nickManager = NickManager.getInstance();
        String lowerName = name.toLowerCase();

        // 1. Exakter Match - Online-Spielername
        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            if (playerRef.getUsername().equalsIgnoreCase(name)) {
                return playerRef;
            }
        }

        // 2. Exakter Match - Nickname
        UUID nicknameUuid = nickManager.getUuidByNickname(name);
        if (nicknameUuid != null) {
            PlayerRef onlinePlayer = Universe.get().getPlayer(nicknameUuid);
            if (onlinePlayer != null) {
                return onlinePlayer;
            }
        }

        // 3. Partial Match - Online-Spielername
        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            if (playerRef.getUsername().toLowerCase().startsWith(lowerName)) {
                return playerRef;
            }
        }

        // 4. Partial Match - Online-Nickname (Plain-Text)
        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            String plainNick = nickManager.getPlainNickname(playerRef.getUuid());
            if (plainNick != null && plainNick.toLowerCase().startsWith(lowerName)) {
                return playerRef;
            }
        }

        return null;
    }

    /**
     * Holt einen {@link PlayerRef} anhand seiner UUID.
     *
     * @param uuid Die UUID des Spielers
     * @return Der PlayerRef oder {@code null} wenn nicht online
     */
    public static PlayerRef getPlayerByUuid(UUID uuid) {
        if (uuid == null) {
            return null;
        }

        return Universe.get().getPlayer(uuid);
    }

    /**
     * Holt den Namen eines Spielers anhand seiner UUID.
     *
     * <p>Liest den Namen aus den gespeicherten User-Daten.</p>
     *
     * @param uuid Die UUID des Spielers
     * @return Der Spielername oder {@code null} wenn nicht gefunden
     */
    public static String getNameByUuid(UUID uuid) {
        if (uuid == null) {
            return null;
        }

        UserManager userManager = EssentialsPlus.getUserManager();

        // Prüfe Datenbank (nur User-Daten)
        User user = userManager.getUser(uuid);
        return user != null ? user.getUsername() : null;
    }

    /**
     * Prüft ob ein Spieler-/Nickname existiert.
     *
     * @param name Der zu prüfende Name
     * @return {@code true} wenn ein Spieler mit diesem Namen existiert
     */
    public static boolean playerExists(String name) {
        return getUuidByName(name) != null;
    }
}
