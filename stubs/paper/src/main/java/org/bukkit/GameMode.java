// Stand-in for the Paper API, written from this project's calls.
package org.bukkit;

public enum GameMode { CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR }
