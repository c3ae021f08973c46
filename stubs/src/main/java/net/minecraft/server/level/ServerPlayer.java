// Stand-in for the game's server player on a NeoForge hybrid server (not the real game): keeps
// attachment data per player, as the Tensura Guild stand-in and FoxTitle's bridge use it.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.neoforged.neoforge.attachment.AttachmentType;

public class ServerPlayer {
    private final Map<AttachmentType<?>, Object> data = new HashMap<>();

    /** The stored value, or the type's default when none is stored. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getData(AttachmentType<T> type) {
        return data.containsKey(type) ? (T) data.get(type) : type.defaultValue();
    }

    public synchronized <T> void setData(AttachmentType<T> type, T value) {
        data.put(type, value);
    }

    /** The real game sends the data to the client; there is no client here. */
    public void syncData(AttachmentType<?> type) {
    }
}
