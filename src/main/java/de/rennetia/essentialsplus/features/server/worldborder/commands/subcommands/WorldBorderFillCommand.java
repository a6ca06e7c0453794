/*
 * Runs a two-step pre-generation of chunks inside the current world's border. A plain call prints
 * a warning and an estimated chunk count. Only input ending in confirm starts a
 * WorldBorderFillTask, and input ending in cancel stops a running fill for this world instead. The
 * border comes from the plugin's world-border manager. Running state is queried and cancelled
 * through WorldBorderFillTask's static methods, keyed by world name, so a second fill in the same
 * world is refused while one is running.
 */
package de.rennetia.essentialsplus.features.server.worldborder.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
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
import de.rennetia.essentialsplus.features.server.worldborder.WorldBorderFillTask;

import java.util.Map;

import javax.annotation.Nonnull;

public class WorldBorderFillCommand extends AbstractPlayerCommand {

    public WorldBorderFillCommand() {
        super("fill", "Pre-generate chunks within the world border.");

        addAliases("generate", "gen");
        requirePermission("essentialsplus.worldborder.fill");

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
        // The whole command line is matched by suffix rather than read as a parsed argument, so
        // CONFIRM or Cancel in any letter case works. Any text whose last characters are cancel
        // counts as a cancel request.
        String input = context.getInputString().trim().toLowerCase();

        // Check for cancel
        if (input.endsWith("cancel")) {
            // Cancel is handled before the border lookup, so a running fill can still be stopped
            // after its world's border has been removed.
            handleCancel(playerRef, worldName);
            return;
        }

        WorldBorder border = EssentialsPlus.getWorldBorderManager().getBorder(worldName);

        if (border == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.error.no_border",
                    Map.of("{world}", worldName));
            return;
        }

        // Check if already running
        if (WorldBorderFillTask.isRunning(worldName)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.fill.already_running",
                    Map.of("{world}", worldName));
            return;
        }

        // Calculate estimated chunks
        long estimatedChunks = calculateEstimatedChunks(border);
        // Without the confirm suffix the method ends after the preview, so the first call never
        // generates anything.
        boolean isConfirmed = input.endsWith("confirm");

        // If not confirmed, show preview
        if (!isConfirmed) {
            MessageUtils.sendRaw(playerRef, "<red><bold>READ BEFORE PROCEEDING</bold></red>");
            MessageUtils.sendRaw(playerRef, "<red>The /worldborder fill command is experimental and may cause unexpected behaviour." +
                                            "A backup should be created before executing the command, otherwise there will be no way to repair the world in case of an error or problem." +
                                            "This operation may cause significant server lag!" +
                                            " Chunk generation is resource-intensive — ensure your server has enough memory and disk space.</red>");
            // The count is printed with grouping separators from the default locale, for example
            // 12345 becomes "12,345".
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.fill.preview",
                    Map.of("{world}", worldName,
                            "{chunks}", String.format("%,d", estimatedChunks),
                            "{shape}", getBorderDescription(border)));
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.fill.confirm_hint");
            return;
        }

        // Start the fill task
        MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.fill.starting",
                Map.of("{world}", worldName,
                        "{chunks}", String.format("%,d", estimatedChunks)));

        // Warn about large border
        if (estimatedChunks > 10000) {
            // This is an extra notice only; counts above 10000 still go on to start the task.
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.fill.warning");
        }

        // Create and start the task
        WorldBorderFillTask task = new WorldBorderFillTask(world, border, playerRef);
        // The command returns right after start(), and the task carries on with the work after
        // this call.
        task.start();
    }

    /**
     * Acts only on the player's current world. It reports not_running when nothing is active
     * there; otherwise it requests cancellation, which the message describes as still in progress.
     */
    private void handleCancel(@Nonnull PlayerRef playerRef, @Nonnull String worldName) {
        if (!WorldBorderFillTask.isRunning(worldName)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.fill.not_running",
                    Map.of("{world}", worldName));
            return;
        }

        WorldBorderFillTask.cancel(worldName);
        MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.fill.cancelling",
                Map.of("{world}", worldName));
    }

    @Nonnull
    private String getBorderDescription(@Nonnull WorldBorder border) {
        // Sizes are rounded to whole blocks. A square's size is max minus min on each axis, so min
        // X -500 and max X 500 give 1000. Border types other than these two fall back to Unknown.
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

    // blocks per chunk column: the host's chunk width squared, as WorldBorderFillTask counts chunks with ChunkUtil
    private static final double CHUNK_AREA = Math.pow(ChunkUtil.minBlock(1), 2);

    /**
     * Divides the border's area in blocks by CHUNK_AREA and truncates toward zero, so partial
     * chunks along the edge are not counted. For example, a 1000 by 1000 square is 1,000,000
     * blocks; if CHUNK_AREA were 256, 3906.25 would become 3906. A round border uses pi times
     * radius squared.
     */
    private long calculateEstimatedChunks(@Nonnull WorldBorder border) {
        if (border instanceof RoundWorldBorder) {
            RoundWorldBorder round = (RoundWorldBorder) border;
            double radius = round.getRadius();
            double areaBlocks = Math.PI * radius * radius;
            return (long) (areaBlocks / CHUNK_AREA);
        } else if (border instanceof SquareWorldBorder) {
            SquareWorldBorder square = (SquareWorldBorder) border;
            double width = square.getMaxX() - square.getMinX();
            double depth = square.getMaxZ() - square.getMinZ();
            double areaBlocks = width * depth;
            return (long) (areaBlocks / CHUNK_AREA);
        }
        // Other border types estimate 0, and the preview and start still go ahead with that count.
        return 0;
    }
}
