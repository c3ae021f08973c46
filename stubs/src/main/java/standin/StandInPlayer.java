// Stand-in server (not a real Minecraft server): a player of the stand-in server.
package standin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Messages print as "[Name] text". getHandle gives the game's own player, as on a hybrid server.
 */
public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final String locale;
    private final ServerPlayer handle;
    final Set<String> granted = new HashSet<>();
    boolean online = true;
    InventoryView view;
    private String listName;

    StandInPlayer(StandInServer server, String name, UUID id, String locale, ServerPlayer handle) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.locale = locale;
        this.handle = handle;
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public String getPlayerListName() {
        return listName == null ? name : listName;
    }

    @Override
    public void setPlayerListName(String name) {
        this.listName = name;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(this, node);
    }

    /**
     * Only remembers the top inventory and shows nothing; unlike Bukkit, no InventoryOpenEvent
     * fires here, and closeInventory fires no InventoryCloseEvent.
     */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        view = () -> inventory;
        return view;
    }

    @Override
    public void closeInventory() {
        view = null;
    }
}
