// Stand-in for NeoForge's attachment type (not the real library): a kind of per-player data with
// a default value.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;

    public AttachmentType(Supplier<T> defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T defaultValue() {
        return defaultValue.get();
    }
}
