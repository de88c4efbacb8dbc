// Stand-in for the game's net.minecraft.client.waypoints.ClientWaypointManager.
package net.minecraft.client.waypoints;

/** The waypoints the server tracks for the locator bar. */
public class ClientWaypointManager {
}
