/*
 * Steps of a spawn resolution order; DEFAULT ends the search.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn;

public enum SpawnType {
  GROUP,
  FIRST_JOIN,
  MAIN,
  WORLD,
  DEFAULT
}
