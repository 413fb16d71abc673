// Stand-in for the server's Cancellable: an event that keeps a cancelled flag.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
