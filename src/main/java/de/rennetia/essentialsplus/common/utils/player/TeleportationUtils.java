package de.rennetia.essentialsplus.common.utils.player;

/**
 * Utility-Klasse für Teleportations-Operationen.
 */
public class TeleportationUtils {}
