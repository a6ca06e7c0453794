/*
 * Implements the near command, which lists other players in the sender's world within a configured
 * horizontal radius. It reads the sender's TransformComponent and measures the X/Z distance to
 * each other player. Matches are collected as NearbyPlayer pairs and sorted nearest first. Then a
 * header with the count is sent, followed by one translated line per player. The radius and
 * whether distances are shown come from the near section of EssentialsPlus's config manager; an
 * empty result sends an error that names the radius.
 */
package de.rennetia.essentialsplus.features.player.near.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class CommandNear extends AbstractPlayerCommand {

    public CommandNear() {
        super("near", "Show nearby players");
        this.addAliases("enear");
        this.requirePermission("essentialsplus.near");
        this.addAliases("nearby");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {

            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            // Without a transform there is no position to measure from, so the command stops with
            // a translated error.
            if (transform == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
                return;
            }

            Vector3d playerPos = transform.getPosition();
            double maxRadius = EssentialsPlus.getConfigManager().getNear().getRadius();
            boolean showDistance = EssentialsPlus.getConfigManager().getNear().isShowDistance();

            List<NearbyPlayer> nearbyPlayers = new ArrayList<>();

            // Only players returned by this world's getPlayerRefs are checked, so players in other
            // worlds never appear.
            for (PlayerRef target : world.getPlayerRefs()) {
                // Self is matched by UUID so the sender is never listed at distance 0.
                if (target.getUuid().equals(playerRef.getUuid())) {
                    continue; // Skip self
                }

                Vector3d targetPos = target.getTransform().getPosition();
                // Height is ignored and only X and Z count: a player 3 units away on X and 4 on Z
                // is 5 away whatever the vertical gap.
                double dx = playerPos.x - targetPos.x;
                double dz = playerPos.z - targetPos.z;
                double distance = Math.sqrt(dx * dx + dz * dz);

                // The radius is inclusive: with radius 5, a player exactly 5 away is listed.
                if (distance <= maxRadius) {
                    nearbyPlayers.add(new NearbyPlayer(target.getUsername(), distance));
                }
            }

            if (nearbyPlayers.isEmpty()) {
                // The radius is cast to int for display, so a configured 10.9 appears as 10.
                MessageUtils.sendTranslated(playerRef, "essentialsplus.near.error.no_players", Map.of("{radius}", String.valueOf((int) maxRadius)));
                return;
            }

            // Ascending order puts the nearest player first.
            nearbyPlayers.sort(Comparator.comparingDouble(np -> np.distance));
            MessageUtils.sendTranslated(playerRef, "essentialsplus.near.success.header", Map.of("{count}", String.valueOf(nearbyPlayers.size())));
            for (NearbyPlayer np : nearbyPlayers) {
                if (showDistance) {
                    // The distance is truncated, not rounded: 5.9 is shown as 5.
                    MessageUtils.sendTranslated(playerRef, "essentialsplus.near.success.entry_distance", Map.of("{player}", np.name, "{distance}", String.valueOf((int) np.distance)));
                } else {
                    MessageUtils.sendTranslated(playerRef, "essentialsplus.near.success.entry", Map.of("{player}", np.name));
                }
            }
        });
    }

    /**
     * Pairs a target's username with its computed distance so the list can be sorted and printed.
     */
    private static class NearbyPlayer {
        String name;
        double distance;

        NearbyPlayer(String name, double distance) {
            this.name = name;
            this.distance = distance;
        }
    }
}
