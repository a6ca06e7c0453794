/*
 * Deletes stored chunks that lie outside the current world's border, in two steps. A plain call
 * counts the affected chunks and prints a warning preview, and input ending in confirm starts a
 * WorldBorderTrimTask. Input ending in cancel asks a running trim for this world to stop. The
 * count comes from WorldBorderTrimTask.calculateChunksOutsideBorder; a result of -1 or 0 ends the
 * command before any preview. Running state is kept behind WorldBorderTrimTask's static methods,
 * keyed by world name.
 */
package de.rennetia.essentialsplus.features.server.worldborder.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.server.worldborder.RoundWorldBorder;
import de.rennetia.essentialsplus.features.server.worldborder.SquareWorldBorder;
import de.rennetia.essentialsplus.features.server.worldborder.WorldBorder;
import de.rennetia.essentialsplus.features.server.worldborder.WorldBorderTrimTask;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Command to delete all chunks outside the world border.
 * 
 * Usage:
 * - /worldborder trim - Preview the operation
 * - /worldborder trim confirm - Execute the operation
 * - /worldborder trim cancel - Cancel a running operation
 */
public class WorldBorderTrimCommand extends AbstractPlayerCommand {

    public WorldBorderTrimCommand() {
        super("trim", "Delete all chunks outside the world border.");

        addAliases("prune", "cleanup");
        requirePermission("essentialsplus.worldborder.trim");

        // Allow extra arguments so the confirm/cancel suffix can be parsed
        setAllowsExtraArguments(true);
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {

        String worldName = world.getName();
        // The trimmed, lowercased raw input is matched by suffix, so CONFIRM in any case confirms.
        // Any text ending in cancel counts as a cancel request.
        String input = context.getInputString().trim().toLowerCase();

        // Check for cancel
        if (input.endsWith("cancel")) {
            // Cancel is checked first, so stopping a trim needs neither a border nor a new chunk
            // count.
            handleCancel(playerRef, worldName);
            return;
        }

        // Get the world border
        WorldBorder border = EssentialsPlus.getWorldBorderManager().getBorder(worldName);

        if (border == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.error.no_border",
                    Map.of("{world}", worldName));
            return;
        }

        // Check if already running
        if (WorldBorderTrimTask.isRunning(worldName)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.trim.already_running",
                    Map.of("{world}", worldName));
            return;
        }

        // Calculate estimated chunks to delete (-1 means no storage available)
        long estimatedChunks = WorldBorderTrimTask.calculateChunksOutsideBorder(world, border);

        // Unlike fill's area estimate, this count is computed from the world itself. It runs on
        // every call, preview and confirm alike, before the confirm check.
        if (estimatedChunks == -1) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.trim.error.no_storage",
                    Map.of("{world}", worldName));
            return;
        }

        // With no chunks outside the border the command stops, so no preview is shown and no empty
        // task is started.
        if (estimatedChunks == 0) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.trim.no_chunks",
                    Map.of("{world}", worldName));
            return;
        }

        // This point is reached only with a positive count, and without confirm the method ends
        // after the preview.
        boolean isConfirmed = input.endsWith("confirm");

        // If not confirmed, show preview
        if (!isConfirmed) {
            MessageUtils.sendRaw(playerRef, "<red><bold>READ BEFORE PROCEEDING</bold></red>");
            MessageUtils.sendRaw(playerRef, "<red>The /worldborder trim command is experimental and may cause unexpected behaviour." +
                                            "A backup should be created before executing the command, otherwise there will be no way to repair the world in case of an error or problem.</red>");
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.trim.preview",
                    Map.of("{world}", worldName,
                            "{chunks}", String.format("%,d", estimatedChunks),
                            "{shape}", getBorderDescription(border)));
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.trim.confirm_hint");
            return;
        }

        // Start the trim task
        MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.trim.starting",
                Map.of("{world}", worldName,
                        "{chunks}", String.format("%,d", estimatedChunks)));

        // Send the trim warning
        MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.trim.warning");

        // Create and start the task
        WorldBorderTrimTask task = new WorldBorderTrimTask(world, border, playerRef);
        // The command returns as soon as the task starts. The trim warning above is sent on every
        // confirmed start whatever the count, unlike fill, which warns only above 10000.
        task.start();
    }

    /**
     * Acts only on the player's current world. Cancellation is requested through the task's static
     * cancel method, and the message reports it as in progress.
     */
    private void handleCancel(@Nonnull PlayerRef playerRef, @Nonnull String worldName) {
        if (!WorldBorderTrimTask.isRunning(worldName)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.trim.not_running",
                    Map.of("{world}", worldName));
            return;
        }

        WorldBorderTrimTask.cancel(worldName);
        MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.trim.cancelling",
                Map.of("{world}", worldName));
    }

    /**
     * Matches the fill command's description: the radius, or width x depth, rounded to whole
     * blocks, so a radius of 999.6 prints as 1000. Other shapes get Unknown.
     */
    @Nonnull
    private String getBorderDescription(@Nonnull WorldBorder border) {
        if (border instanceof RoundWorldBorder) {
            RoundWorldBorder round = (RoundWorldBorder) border;
            return "Round (radius: " + String.format("%.0f", round.getRadius()) + ")";
        } else if (border instanceof SquareWorldBorder) {
            SquareWorldBorder square = (SquareWorldBorder) border;
            double width = square.getMaxX() - square.getMinX();
            double depth = square.getMaxZ() - square.getMinZ();
            return "Square (" + String.format("%.0f", width) + "x" + String.format("%.0f", depth) + ")";
        }
        return "Unknown";
    }
}
