// Stand-in for VaultUnlocked's API (net.milkbowl.vault2.economy.AccountPermission): a shared-account right; no constant is used here.
package net.milkbowl.vault2.economy;

public enum AccountPermission {
}
