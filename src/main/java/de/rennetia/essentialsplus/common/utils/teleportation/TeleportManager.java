package de.rennetia.essentialsplus.common.utils.teleportation;

/**
 * Central entry point for plug-in teleports.
 *
 * <p>Teleports are done by adding a {@code Teleport} component to the player entity
 * (see {@link TeleportUtils#createSafeTeleportAsync}); cooldowns, warmups and prices are
 * handled by {@code CommandInterceptionManager.executeWithTeleportInterception}, which
 * receives the {@link TeleportType} of the teleport it guards.</p>
 */
public class TeleportManager {

    /**
     * Kinds of teleports the plug-in performs.
     */
    public enum TeleportType {

        /**
         * Teleport to a home (/home)
         */
        HOME,

        /**
         * Teleport to a warp (/warp)
         */
        WARP,

        /**
         * Teleport to a spawn (/spawn)
         */
        SPAWN,

        /**
         * Teleport to a previous location (/back)
         */
        BACK,

        /**
         * Teleport after an accepted tpa or tpahere request
         */
        TPA,

        /**
         * Random teleport (/rtp)
         */
        RTP,

        /**
         * Any other teleport (/top, /bottom, ...)
         */
        OTHER
    }

    public TeleportManager() {
    }
}
