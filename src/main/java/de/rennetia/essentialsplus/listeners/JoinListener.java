/*
 * Handles a player's arrival in two stages: the connect event records state and runs plugin
 * bookkeeping, and the later ready event finishes the work on the world's thread. The connect
 * handler marks the UUID in a session list, and also in a first-join list when no earlier join is
 * on record. The ready handler consumes these marks, so MOTD, first-join actions and spawn
 * teleport run once per connection. First-join actions (welcome text, kits, commands) end with a
 * first-join spawn teleport, returning players get the ordinary join teleport, and both go through
 * one routine that queues component changes on the world thread. Every ready event also shows
 * update notices to players holding the wildcard permission.
 */
package de.rennetia.essentialsplus.listeners;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.entity.teleport.PendingTeleport;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.utils.CommandsUtils;
import de.rennetia.essentialsplus.common.utils.player.PlayerUtils;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.DebugLogger;
import de.rennetia.essentialsplus.core.languages.ColoredTextParser;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.core.languages.PlaceholderResolver;
import de.rennetia.essentialsplus.core.update.UpdateChecker;
import de.rennetia.essentialsplus.features.communication.ignore.IgnoreManager;
import de.rennetia.essentialsplus.features.player.nick.NickManager;
import de.rennetia.essentialsplus.features.server.kits.kit.KitService;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnResolutionService;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class JoinListener {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * UUIDs that connected with no earlier join record and whose first-join actions have not yet
     * run. The connect handler adds them and the ready handler's world-thread task removes them,
     * so the list is used from both places and is wrapped as synchronized.
     */
    static List<UUID> firstJoinProcessed = Collections.synchronizedList(new ArrayList<>());
    /**
     * UUIDs whose connect has been handled but whose ready processing has not yet run. A later
     * ready event in the same session finds no entry and skips the MOTD, first-join and spawn
     * steps.
     */
    static List<UUID> sessionChecker = Collections.synchronizedList(new ArrayList<>());

    public static void onPlayerConnect(@Nonnull PlayerConnectEvent e) {
        PlayerRef pRef = e.getPlayerRef();
        String playerName = pRef.getUsername();
        UUID uuid = pRef.getUuid();

        try {
            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [JoinListener.onPlayerConnect] [" + playerName + "] PlayerConnectEvent START");
            // Added before any step that can throw, so the ready handler still treats this as a
            // fresh session even if a later step here fails.
            sessionChecker.add(uuid);

            // Read before joinAndQuitMessage calls getUser with the name, so the answer reflects
            // the stored record as it was on arrival.
            boolean firstJoin = !EssentialsPlus.getUserManager().hasJoinedBefore(e.getPlayerRef().getUuid());
            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [JoinListener.onPlayerConnect] [" + playerName + "] First join: " + firstJoin);

            if (firstJoin) {
                firstJoinProcessed.add(e.getPlayerRef().getUuid());
            }

            // Runs before joinAndQuitMessage, which reads the display name from NickManager for
            // the {player} placeholder.
            NickManager.getInstance().handlePlayerJoin(e.getPlayerRef());
            joinAndQuitMessage(e);

            // IP Tracking
            User user = EssentialsPlus.getUserManager().getUserIfExists(uuid);
            // A null address or a null user skips tracking, and a changed user is saved right
            // away.
            String ip = PlayerUtils.getPlayerIpAddress(e.getPlayerRef());

            if (ip != null && user != null) {
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [JoinListener.onPlayerConnect] [" + playerName + "] Tracking IP: " + ip);
                user.addOrUpdateIP(ip);
                EssentialsPlus.getUserManager().saveUser(user);
            }

            // Remove expired ignores on join
            if (IgnoreManager.isEnabled()) {
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [JoinListener.onPlayerConnect] [" + playerName + "] Removing expired ignores");
                IgnoreManager.removeExpiredIgnores(uuid);
            }

            // Both the config switch and a non-null economy manager are needed; an enabled config
            // with no manager skips balance setup.
            if (EssentialsPlus.getConfigManager().getEconomy().isEnabled() && EssentialsPlus.getEconomyManager() != null) {
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [JoinListener.onPlayerConnect] [" + playerName + "] Initializing player balance");
                EssentialsPlus.getEconomyManager().initializePlayerBalance(uuid, e.getPlayerRef().getUsername());
            }

            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [JoinListener.onPlayerConnect] [" + playerName + "] PlayerConnectEvent END");
        } catch (Exception ex) {
            // An exception ends the remaining steps for this connect but is logged, not rethrown.
            // The UUID stays in sessionChecker, so the ready handler still runs.
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] [JoinListener.onPlayerConnect] EXCEPTION in PlayerConnectEvent for " + e.getPlayerRef().getUsername() + ": " + ex.getMessage());
        }
    }

    /**
     * Overload for the ready event that shares its name with the connect handler and is picked by
     * event type. It resolves the PlayerRef only for a log name, then queues the real work on the
     * player's world. checkForUpdate runs after the try on the calling thread, possibly before the
     * queued task, and also when scheduling failed.
     */
    public static void onPlayerConnect(@Nonnull PlayerReadyEvent e) {
        try {
            // If the component is missing, getUsername throws, the catch below logs it and nothing
            // is scheduled.
            PlayerRef p = e.getPlayerRef().getStore().getComponent(e.getPlayerRef(), PlayerRef.getComponentType());
            String playerName = p.getUsername();
            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [JoinListener.onPlayerConnect] [" + playerName + "] PlayerReadyEvent START");

            Ref<EntityStore> entityRef = e.getPlayerRef();
            World world = entityRef.getStore().getExternalData().getWorld();

            //We schedule everything in the world thread
            world.execute(() -> {
                try {
                    // Get PlayerRef from entity reference (in world thread)
                    PlayerRef playerRef = entityRef.getStore().getComponent(entityRef, PlayerRef.getComponentType());

                    if (playerRef == null) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] [DEBUG] [JoinListener.onPlayerConnect] [" + playerName + "] PlayerReadyEvent: PlayerRef is null");
                        return;
                    }
                    // Only the first ready event after a connect passes. Removing the UUID leaves
                    // later ready events with nothing to do but log.
                    if (sessionChecker.contains(playerRef.getUuid())) {
                        sessionChecker.remove(playerRef.getUuid());
                        LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [JoinListener.onPlayerConnect] [" + playerName + "] PlayerRef retrieved successfully");


                        ConfigManager.FirstJoinConfig firstJoinConfig = EssentialsPlus.getConfigManager().getFirstJoin();


                        // Returning players get the MOTD; first joiners get it only when
                        // showMotdIfEnabled is set, and both need essentialsplus.motd. Example: a
                        // new player with the flag off sees no MOTD, and with the flag on and the
                        // permission they do.
                        if (!firstJoinProcessed.contains(playerRef.getUuid()) || firstJoinConfig.isShowMotdIfEnabled()) {
                            if (PermissionsModule.get().hasPermission(playerRef.getUuid(), "essentialsplus.motd")) {
                                de.rennetia.essentialsplus.features.server.motd.commands.CommandMotd.sendMotd(playerRef);
                            }
                        }

                        if (firstJoinProcessed.contains(playerRef.getUuid())) {
                            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [JoinListener.onPlayerConnect] [" + playerName + "] Executing first join actions");
                            // Cleared before the actions run, so the mark is spent however the
                            // actions end.
                            firstJoinProcessed.remove(playerRef.getUuid());

                            executeFirstJoinActions(e, playerRef, entityRef.getStore(), entityRef, world);
                        } else {
                            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [JoinListener.onPlayerConnect] [" + playerName + "] Not a first join");
                            // First joiners get their teleport at the end of
                            // executeFirstJoinActions instead of here.
                            executeJoinAutoSpawnTeleport(playerRef, entityRef.getStore(), entityRef, world);
                        }

                    }

                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [JoinListener.onPlayerConnect] [" + playerName + "] PlayerReadyEvent END");
                } catch (Exception ex) {
                    LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] [JoinListener.onPlayerConnect] EXCEPTION in PlayerReadyEvent (world thread) for " + playerName + ": " + ex.getMessage());
                }
            });
        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] [JoinListener.onPlayerConnect] EXCEPTION in PlayerReadyEvent for: " + ex.getMessage());
        }

        checkForUpdate(e);
    }

    /**
     * Execute all first join actions
     */
    private static void executeFirstJoinActions(@Nonnull PlayerReadyEvent e, @Nonnull PlayerRef playerRef, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entityRef, @Nonnull World world) {
        // Runs inside the world-thread task and catches its own exceptions, so a failure here
        // still lets the ready task log its END line.
        String playerName = playerRef.getUsername();
        try {
            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [JoinListener.executeFirstJoinActions] [" + playerName + "] executeFirstJoinActions START");

            ConfigManager.FirstJoinConfig firstJoinConfig = EssentialsPlus.getConfigManager().getFirstJoin();

            // Skip if not enabled
            if (!firstJoinConfig.isEnabled()) {
                // Returning here also skips executeFirstJoinSpawnTeleport at the end, so a first
                // joiner gets no spawn teleport from this listener while the feature is off.
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [JoinListener.executeFirstJoinActions] [" + playerName + "] First join system disabled");
                return;
            }
            // Get player entity
            Player player = e.getPlayer();

            // When the event has no Player, the player gets an error message and none of the
            // actions below run, the teleport included.
            if (player == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
                return;
            }

            // Send welcome message
            if (firstJoinConfig.getMessages() != null && !firstJoinConfig.getMessages().isEmpty()) {
                List<String> messages = firstJoinConfig.getMessages();
                List<Message> lineMessages = new ArrayList<>();
                // Each line has its placeholders resolved and is then parsed for colors. Newline
                // parts go only between lines, so three lines become five parts with no trailing
                // newline.
                for (int i = 0; i < messages.size(); i++) {
                    String line = messages.get(i);
                    line = PlaceholderResolver.resolve(line, playerRef, null);
                    lineMessages.add(ColoredTextParser.parseToMessage(line));
                    if (i < messages.size() - 1) {
                        lineMessages.add(Message.raw("\n"));
                    }
                }
                Message welcomeMessage = Message.join(lineMessages.toArray(new Message[0]));

                // Broadcast to server if broadcastToAll is true
                if (firstJoinConfig.isBroadcastToAll()) {
                    // The broadcast sends everyone the same text, with placeholders resolved
                    // against the new player.
                    Universe universe = Universe.get();
                    universe.sendMessage(welcomeMessage);
                } else {
                    // Send only to the player
                    playerRef.sendMessage(welcomeMessage);
                }
            }

            // Give kits
            if (firstJoinConfig.getKits() != null && !firstJoinConfig.getKits().isEmpty()) {
                // Each kit is given on its own; a failed one only logs its translation key and the
                // loop goes on to the next.
                for (String kitName : firstJoinConfig.getKits()) {
                    KitService.KitGiveResponse response = KitService.giveKit(player, playerRef, store, entityRef, kitName, true, true);
                    if(!response.isSuccess()) {
                        LOGGER.at(Level.INFO).log("[EssentialsPlus] First join kit '" + kitName + "' could not be given to player " + playerRef.getUsername() + ": " + response.getTranslationKey());
                    }
                }
            }

            // Execute as server
            if (firstJoinConfig.getRunAsServer() != null && !firstJoinConfig.getRunAsServer().isEmpty()) {
                for (String command : firstJoinConfig.getRunAsServer()) {
                    // Null or blank entries are skipped and placeholders are resolved per player.
                    // Only one leading slash is dropped: "/spawn" becomes "spawn", while "//spawn"
                    // becomes "/spawn".
                    if (command != null && !command.trim().isEmpty()) {
                        // Resolve placeholders
                        String resolvedCommand = PlaceholderResolver.resolve(command, playerRef, null);

                        // Remove leading "/" if present
                        if (resolvedCommand.startsWith("/")) {
                            resolvedCommand = resolvedCommand.substring(1);
                        }

                        LOGGER.at(Level.INFO).log("[EssentialsPlus] Executing first join server command for player " + playerRef.getUsername() + ": " + resolvedCommand);
                        // Dispatched through CommandsUtils as the server rather than as the
                        // player.
                        CommandsUtils.executeServerCommand(resolvedCommand);
                    }
                }
            }

            // Execute as player
            if (firstJoinConfig.getRunAsPlayer() != null && !firstJoinConfig.getRunAsPlayer().isEmpty()) {
                for (String command : firstJoinConfig.getRunAsPlayer()) {
                    if (command != null && !command.trim().isEmpty()) {
                        // Resolve placeholders
                        String resolvedCommand = PlaceholderResolver.resolve(command, playerRef, null);
                        if (resolvedCommand.startsWith("/")) {
                            resolvedCommand = resolvedCommand.substring(1);
                        }
                        LOGGER.at(Level.INFO).log("[EssentialsPlus] Executing first join server command for player " + playerRef.getUsername() + ": " + resolvedCommand);
                        // Same cleanup as the server commands above, but dispatched with the
                        // playerRef through executePlayerCommand.
                        CommandsUtils.executePlayerCommand(playerRef, resolvedCommand);
                    }
                }
            }

            // Runs last, after messages, kits and commands.
            executeFirstJoinSpawnTeleport(playerRef, store, entityRef, world);

            LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [" + playerName + "] executeFirstJoinActions END");
        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] EXCEPTION in executeFirstJoinActions for " + playerRef.getUsername() + ": " + ex.getMessage());
        }
    }

    private static void executeJoinAutoSpawnTeleport(@Nonnull PlayerRef playerRef, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entityRef, @Nonnull World world) {
        // A null result means no spawn applies to this join, and the player is left where they
        // are.
        SpawnResolutionService.ResolutionResult result = SpawnResolutionService.resolveForJoin(playerRef, world);
        if (result == null) {
            return;
        }
        executeResolvedSpawnTeleport(playerRef, store, entityRef, world, result);
    }

    private static void executeFirstJoinSpawnTeleport(@Nonnull PlayerRef playerRef, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entityRef, @Nonnull World world) {
        // Same flow as the join teleport but with the first-join resolution, so the two can land
        // players in different places.
        SpawnResolutionService.ResolutionResult result = SpawnResolutionService.resolveForFirstJoin(playerRef, world);
        if (result == null) {
            return;
        }
        executeResolvedSpawnTeleport(playerRef, store, entityRef, world, result);
    }

    private static void executeResolvedSpawnTeleport(@Nonnull PlayerRef playerRef, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entityRef, @Nonnull World sourceWorld, @Nonnull SpawnResolutionService.ResolutionResult result) {
        // Built at once from the resolved transform; the position is copied into a new JOML vector
        // and the rotation into a new Rotation3f.
        Teleport teleport = Teleport.createForPlayer(result.getWorld(), new Vector3d(result.getTransform().getPosition()), new Rotation3f(result.getTransform().getRotation()));

        // Queued on the source world even though callers already run there, so the change lands in
        // a later task; the entity may be gone by then, hence the validity check.
        sourceWorld.execute(() -> {
            if (!entityRef.isValid()) {
                return;
            }
            // Any PendingTeleport already on the entity is removed before the new Teleport
            // component is added.
            if (store.getComponent(entityRef, PendingTeleport.getComponentType()) != null) {
                store.removeComponent(entityRef, PendingTeleport.getComponentType());
            }
            store.addComponent(entityRef, Teleport.getComponentType(), teleport);
        });

        // Logged when the teleport is queued, not when it is applied, so it also appears if the
        // entity is invalid by then.
        LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] Spawn auto-teleport for " + playerRef.getUsername() + " to world " + result.getWorld().getName());
    }

    /**
     * Check for updates and notify admin players
     */
    private static void checkForUpdate(@Nonnull PlayerReadyEvent e) {
        try {
            // Same lookup as in the ready handler; a missing component throws and the catch below
            // logs it.
            PlayerRef p = e.getPlayerRef().getStore().getComponent(e.getPlayerRef(), PlayerRef.getComponentType());
            String playerName = p.getUsername();
            LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [" + playerName + "] checkForUpdate START");

            // Only players holding the wildcard permission see update notices.
            if (p.hasPermission("*")) {
                UpdateChecker updateChecker = EssentialsPlus.getUpdateChecker();

                if (updateChecker.isUpdateAvailable()) {
                    // RGB values for the notice colors: gold for links, red for a required
                    // update's download link, and a light tone for labels.
                    Color gold = new Color(255, 185, 33);
                    Color red = new Color(255, 85, 85);
                    Color textColor = new Color(255, 251, 224);

                    if (updateChecker.getMessage() != null && !updateChecker.getMessage().isEmpty()) {
                        MessageUtils.sendRawWithOldTag(p, updateChecker.getMessage());
                    }

                    String updateText = "An update is available! Current: " + updateChecker.getCurrentVersion() + " | Latest: " + updateChecker.getLatestVersion();
                    // A required update replaces the normal text with a red-tagged warning that
                    // keeps the same version numbers.
                    if (updateChecker.isUpdateRequired()) {
                        updateText = "<red>CRITICAL UPDATE REQUIRED!</red> Current: " + updateChecker.getCurrentVersion() + " | Latest: " + updateChecker.getLatestVersion();
                    }
                    MessageUtils.sendRawWithOldTag(p, updateText);
                    p.sendMessage(
                            Message.join(
                                    Message.raw("Discord: ").color(textColor),
                                    Message.raw("https://chat.example/invite").color(gold).link("https://chat.example/invite")
                            )
                    );

                    // Falls back to a fixed download address when the checker gives none. The link
                    // is red when the update is required and gold otherwise.
                    final String downloadLink = updateChecker.getDownloadUrl() != null ? updateChecker.getDownloadUrl() : "https://downloads.example/Plugins/EssentialsPlus";
                    p.sendMessage(
                            Message.join(
                                    Message.raw("Download: ").color(textColor),
                                    Message.raw(downloadLink).color(updateChecker.isUpdateRequired() ? red : gold).link(downloadLink)
                            )
                    );

                    // Shown only when non-empty, as gold text whose label and link target are the
                    // same string.
                    if (updateChecker.getChangelog() != null && !updateChecker.getChangelog().isEmpty()) {
                        p.sendMessage(
                                Message.join(
                                        Message.raw("Changelog: ").color(textColor),
                                        Message.raw(updateChecker.getChangelog()).color(gold).link(updateChecker.getChangelog())
                                )
                        );
                    }
                }
            }

            LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [" + playerName + "] checkForUpdate END");
        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] EXCEPTION in checkForUpdate for : " + ex.getMessage());
        }
    }

    /**
     * Send the join message and start session tracking
     */
    private static void joinAndQuitMessage(@Nonnull PlayerConnectEvent e) {
        String playerName = e.getPlayerRef().getUsername();
        try {
            LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [" + playerName + "] joinAndQuitMessage START");

            // Loaded with the name as well as the UUID; a null result skips both the session and
            // the join message.
            User user = EssentialsPlus.getUserManager().getUser(e.getPlayerRef().getUuid(), e.getPlayerRef().getUsername());

            // Start session tracking - ALWAYS track, regardless of join/quit messages
            if (user != null) {
                LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [" + playerName + "] Starting session tracking");
                // The session starts and is saved whether or not join messages are enabled.
                user.startSession();
                EssentialsPlus.getUserManager().saveUser(user);
            }

            ConfigManager.JoinAndQuitConfig config = EssentialsPlus.getConfigManager().getJoinAndQuit();

            if (config.isEnabled() && user != null) {
                // The online PlayerRef is looked up by UUID; if the universe has none yet, no join
                // message is sent.
                PlayerRef playerRef = Universe.get().getPlayer(user.getUuid());

                if (playerRef != null) {
                    String displayName = NickManager.getInstance().getDisplayName(e.getPlayerRef().getUuid(), e.getPlayerRef().getUsername());
                    // The supplied map maps {player} to the display name, such as a nickname set
                    // through NickManager, and other placeholders are resolved against playerRef.
                    String message = PlaceholderResolver.resolve(config.getJoinMessage(), playerRef, Map.of("{player}", displayName));
                    Universe universe = Universe.get();
                    universe.sendMessage(ColoredTextParser.parseToMessage(message));
                }
            }

            LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [" + playerName + "] joinAndQuitMessage END");
        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] EXCEPTION in joinAndQuitMessage for " + e.getPlayerRef().getUsername() + ": " + ex.getMessage());
        }
    }
}
