/*
 * Connects an external guild system's per-player title data to the ExternalTitleProvider
 * interface, using only reflection, so there is no compile-time dependency on those classes.
 * tryCreate resolves the needed classes, the two attachment types and a title-data constructor
 * once, and the instance keeps them for every later call. Each operation turns a Bukkit player
 * UUID into the server-side player handle through getHandle. It then reads attachment data with
 * getData, or writes through setData/syncData or static service methods, and most writes end with
 * refreshNames. Failures are caught per operation, turned into false or empty results, and logged
 * once per operation and cause.
 */
package cn.quadevan.foxtitle.integration;

import cn.quadevan.foxtitle.api.ExternalTitle;
import cn.quadevan.foxtitle.api.ExternalTitleProvider;
import cn.quadevan.foxtitle.util.ColorUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class TensuraGuildReflectionProvider implements ExternalTitleProvider {

    private static final String MEMBER_SERVICE = "com.tensura_guild.data.GuildMemberService";
    private static final String MEMBER_DATA = "com.tensura_guild.data.GuildMemberData";
    private static final String TITLE_DATA = "com.tensura_guild.data.GuildTitleData";
    private static final String ATTACHMENTS = "com.tensura_guild.registry.GuildAttachments";
    private static final String PLAYER_EVENTS = "com.tensura_guild.GuildPlayerEvents";
    private static final String SERVER_PLAYER = "net.minecraft.server.level.ServerPlayer";
    private static final String ATTACHMENT_TYPE = "net.neoforged.neoforge.attachment.AttachmentType";

    private final JavaPlugin plugin;
    private final Class<?> serverPlayerClass;
    private final Class<?> attachmentTypeClass;
    private final Class<?> memberDataClass;
    private final Class<?> titleDataClass;
    private final Class<?> memberServiceClass;
    private final Class<?> attachmentsClass;
    private final Class<?> playerEventsClass;
    /**
     * The AttachmentType taken from the GUILD_MEMBER supplier at creation; used as the key for
     * getData, and its value is expected to offer title() and withTitle(String).
     */
    private final Object memberAttachment;
    private final Object titlesAttachment;
    /**
     * Public constructor of the title data class that takes a List; revokeTitle uses it to rebuild
     * the title list after filtering.
     */
    private final Constructor<?> titleDataConstructor;
    /**
     * Keys have the form "operation:causeClassName". A concurrent set makes add atomic, so when
     * calls arrive on several threads only the first add of a key returns true.
     */
    private final Set<String> loggedFailures = ConcurrentHashMap.newKeySet();

    private TensuraGuildReflectionProvider(JavaPlugin plugin, Class<?> serverPlayerClass,
                                           Class<?> attachmentTypeClass, Class<?> memberDataClass,
                                           Class<?> titleDataClass, Class<?> memberServiceClass,
                                           Class<?> attachmentsClass, Class<?> playerEventsClass,
                                           Object memberAttachment, Object titlesAttachment,
                                           Constructor<?> titleDataConstructor) {
        this.plugin = plugin;
        this.serverPlayerClass = serverPlayerClass;
        this.attachmentTypeClass = attachmentTypeClass;
        this.memberDataClass = memberDataClass;
        this.titleDataClass = titleDataClass;
        this.memberServiceClass = memberServiceClass;
        this.attachmentsClass = attachmentsClass;
        this.playerEventsClass = playerEventsClass;
        this.memberAttachment = memberAttachment;
        this.titlesAttachment = titlesAttachment;
        this.titleDataConstructor = titleDataConstructor;
    }

    public static Optional<TensuraGuildReflectionProvider> tryCreate(JavaPlugin plugin) {
        // The bridge is on by default; it is skipped only when the key is explicitly set to false.
        if (!plugin.getConfig().getBoolean("integrations.tensura-guild.enabled", true)) {
            return Optional.empty();
        }
        try {
            // Any missing class throws ClassNotFoundException, which goes to the fine-level branch
            // below, so an absent guild system is not reported as a warning.
            Class<?> serverPlayer = loadClass(plugin, SERVER_PLAYER);
            Class<?> attachmentType = loadClass(plugin, ATTACHMENT_TYPE);
            Class<?> memberData = loadClass(plugin, MEMBER_DATA);
            Class<?> titleData = loadClass(plugin, TITLE_DATA);
            Class<?> memberService = loadClass(plugin, MEMBER_SERVICE);
            Class<?> attachments = loadClass(plugin, ATTACHMENTS);
            Class<?> playerEvents = loadClass(plugin, PLAYER_EVENTS);
            Object memberAttachment = getAttachment(attachments, "GUILD_MEMBER");
            Object titlesAttachment = getAttachment(attachments, "GUILD_TITLES");
            // Both suppliers must yield AttachmentType instances; otherwise the exception goes to
            // the Throwable branch and is logged as a warning.
            if (!attachmentType.isInstance(memberAttachment) || !attachmentType.isInstance(titlesAttachment)) {
                throw new IllegalStateException("Guild attachment fields are not AttachmentType instances");
            }
            // getConstructor finds only a public constructor whose single parameter is exactly
            // List; if none exists, the NoSuchMethodException also ends in the warning branch.
            Constructor<?> titleDataConstructor = titleData.getConstructor(List.class);
            plugin.getLogger().info("Detected Tensura Guild; enabling reflective title bridge.");
            return Optional.of(new TensuraGuildReflectionProvider(
                    plugin, serverPlayer, attachmentType, memberData, titleData, memberService,
                    attachments, playerEvents, memberAttachment, titlesAttachment, titleDataConstructor));
        } catch (ClassNotFoundException error) {
            plugin.getLogger().fine("Tensura Guild title bridge unavailable: " + error.getMessage());
            return Optional.empty();
        } catch (Throwable error) {
            plugin.getLogger().log(Level.WARNING,
                    "Tensura Guild was detected but its title bridge could not be initialized.", error);
            return Optional.empty();
        }
    }

    private static Class<?> loadClass(JavaPlugin plugin, String name) throws ClassNotFoundException {
        // LinkedHashSet keeps the search order plugin, context, server, system, and it drops a
        // loader that appears twice.
        Set<ClassLoader> loaders = new LinkedHashSet<>();
        ClassLoader pluginLoader = plugin.getClass().getClassLoader();
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader serverLoader = Bukkit.getServer().getClass().getClassLoader();
        if (pluginLoader != null) {
            loaders.add(pluginLoader);
        }
        if (contextLoader != null) {
            loaders.add(contextLoader);
        }
        if (serverLoader != null) {
            loaders.add(serverLoader);
        }
        loaders.add(ClassLoader.getSystemClassLoader());
        ClassNotFoundException last = null;
        for (ClassLoader loader : loaders) {
            try {
                // initialize=false loads the class without running its static initializers during
                // the probe.
                return Class.forName(name, false, loader);
            } catch (ClassNotFoundException error) {
                last = error;
            }
        }
        try {
            // The last attempt uses the loader of this class and does initialize the class. If it
            // fails too, the error from the last loader tried is kept as a suppressed exception.
            return Class.forName(name);
        } catch (ClassNotFoundException error) {
            if (last != null) {
                error.addSuppressed(last);
            }
            throw error;
        }
    }

    // Attachment fields hold Suppliers of the actual AttachmentType.
    private static Object getAttachment(Class<?> attachmentsClass, String fieldName) throws ReflectiveOperationException {
        // getField sees only public fields, including inherited ones. Passing null to get works
        // only for a static field; an instance field throws NullPointerException.
        Field field = attachmentsClass.getField(fieldName);
        Object value = field.get(null);
        if (value instanceof Supplier<?> supplier) {
            return supplier.get();
        }
        throw new IllegalStateException(fieldName + " is not a Supplier");
    }

    @Override
    public String providerId() {
        return "tensura-guild";
    }

    @Override
    public boolean supportsLocalMirroring() {
        return true;
    }

    @Override
    public Collection<ExternalTitle> getTitles(UUID playerId) {
        // A null handle means the player is offline or is not backed by a ServerPlayer, so the
        // list is empty rather than an error.
        Object handle = handle(playerId);
        if (handle == null) {
            return Collections.emptyList();
        }
        try {
            Object titleData = getData(handle, titlesAttachment);
            // titles() is looked up by name on the data's runtime class. A non-collection result
            // yields an empty list instead of failing.
            Object value = invoke(titleData, "titles");
            if (!(value instanceof Collection<?> collection)) {
                return Collections.emptyList();
            }
            List<ExternalTitle> titles = new ArrayList<>();
            for (Object entry : collection) {
                // Non-string and blank entries are skipped. Each kept string serves as both id and
                // display text, in the collection's iteration order.
                if (entry instanceof String text && !text.isBlank()) {
                    titles.add(new ExternalTitle(text, text, Material.EMERALD, 0L));
                }
            }
            return titles;
        } catch (Throwable error) {
            log("read titles", error);
            return Collections.emptyList();
        }
    }

    @Override
    public Optional<String> getSelectedTitle(UUID playerId) {
        Object handle = handle(playerId);
        if (handle == null) {
            return Optional.empty();
        }
        try {
            Object data = getData(handle, memberAttachment);
            // title() is expected to return an Optional. Its value is kept only if it is a String,
            // so any other content reads as no selection.
            Object optional = invoke(data, "title");
            if (optional instanceof Optional<?> value) {
                return value.filter(String.class::isInstance).map(String.class::cast);
            }
            return Optional.empty();
        } catch (Throwable error) {
            log("read active title", error);
            return Optional.empty();
        }
    }

    @Override
    public boolean selectTitle(UUID playerId, String titleId) {
        if (titleId == null || titleId.isBlank()) {
            return false;
        }
        for (ExternalTitle title : getTitles(playerId)) {
            // Both sides go through ColorUtil.titleKey, so ids are compared by that key and not as
            // raw strings.
            if (ColorUtil.titleKey(title.id()).equals(ColorUtil.titleKey(titleId))) {
                // If the matching title is already active, this returns true without writing data
                // or refreshing names.
                if (getSelectedTitle(playerId).map(selected -> ColorUtil.titleKey(selected).equals(ColorUtil.titleKey(title.id()))).orElse(false)) {
                    return true;
                }
                // The stored title's own id is written, not the caller's titleId, so the guild
                // data keeps its existing string.
                return setActive(playerId, title.id());
            }
        }
        // Also reached when the player is offline, since getTitles then yields nothing to match.
        return false;
    }

    @Override
    public boolean clearTitle(UUID playerId) {
        // null goes through withTitle, which sets the member data to having no title.
        return setActive(playerId, null);
    }

    @Override
    public boolean grantTitle(UUID playerId, String titleId, long durationMillis, String source) {
        // Only grants with durationMillis == 0 are accepted; any timed grant returns false without
        // touching data.
        if (durationMillis != 0L || titleId == null || titleId.isBlank()) {
            return false;
        }
        Object handle = handle(playerId);
        if (handle == null) {
            return false;
        }
        try {
            // The static service method does the actual grant. If refreshNames then throws, the
            // catch returns false even though grantTitle has already run.
            invokeStatic(memberServiceClass, "grantTitle", handle, titleId);
            refreshNames(handle);
            return true;
        } catch (Throwable error) {
            log("grant title", error);
            return false;
        }
    }

    @Override
    public boolean revokeTitle(UUID playerId, String titleId) {
        if (titleId == null || titleId.isBlank()) {
            return false;
        }
        Object handle = handle(playerId);
        if (handle == null) {
            return false;
        }
        try {
            Object current = getData(handle, titlesAttachment);
            Object raw = invoke(current, "titles");
            if (!(raw instanceof Collection<?> collection)) {
                return false;
            }
            List<String> values = new ArrayList<>();
            for (Object entry : collection) {
                // Entries whose key matches titleId are dropped, and so are non-string entries.
                // All other strings keep their order.
                if (entry instanceof String text && !ColorUtil.titleKey(text).equals(ColorUtil.titleKey(titleId))) {
                    values.add(text);
                }
            }
            // Example: titles [A, B] and revoking C gives values [A, B], so 2 == 2 and the method
            // returns true with no write. Revoking B gives [A], so 1 != 2 and the list is rebuilt.
            if (values.size() == collection.size()) {
                return true;
            }
            // The whole attachment value is replaced with a new title-data object. syncData
            // follows, and it runs only if such a method exists.
            Object updated = titleDataConstructor.newInstance(values);
            setData(handle, titlesAttachment, updated);
            syncData(handle, titlesAttachment);
            // A revoked title that is still active is cleared too. setActive's result is ignored,
            // and true is returned either way.
            if (getSelectedTitle(playerId).map(value -> ColorUtil.titleKey(value).equals(ColorUtil.titleKey(titleId))).orElse(false)) {
                setActive(playerId, null);
            }
            return true;
        } catch (Throwable error) {
            log("revoke title", error);
            return false;
        }
    }

    private boolean setActive(UUID playerId, String title) {
        Object handle = handle(playerId);
        if (handle == null) {
            return false;
        }
        try {
            Object current = getData(handle, memberAttachment);
            // withTitle returns a new member-data object. A null title is passed as a one-element
            // array holding null, which matches any single-parameter withTitle.
            Object updated = invoke(current, "withTitle", title);
            // The updated data is stored through the service's static setMemberData, not through
            // setData as revokeTitle does.
            invokeStatic(memberServiceClass, "setMemberData", handle, updated);
            refreshNames(handle);
            return true;
        } catch (Throwable error) {
            log("set active title", error);
            return false;
        }
    }

    private void refreshNames(Object handle) throws ReflectiveOperationException {
        invokeStatic(playerEventsClass, "refreshNames", handle);
    }

    private Object handle(UUID playerId) {
        // Bukkit.getPlayer returns null for players who are not online, and isOnline guards
        // against a stale reference.
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) {
            return null;
        }
        try {
            // getHandle is found by name and a zero argument count on the player's runtime
            // implementation class.
            Method method = findMethod(player.getClass(), "getHandle", 0, false);
            if (method == null) {
                return null;
            }
            Object handle = method.invoke(player);
            // Any handle that is not a ServerPlayer is treated like an offline player.
            return serverPlayerClass.isInstance(handle) ? handle : null;
        } catch (Throwable error) {
            log("resolve ServerPlayer", error);
            return null;
        }
    }

    private Object getData(Object handle, Object attachment) throws ReflectiveOperationException {
        // The first getData with one parameter that accepts the attachment object is used.
        Method method = findCompatibleMethod(handle.getClass(), "getData", 1, attachment);
        if (method == null) {
            throw new NoSuchMethodException("getData(AttachmentType)");
        }
        return method.invoke(handle, attachment);
    }

    private void setData(Object handle, Object attachment, Object value) throws ReflectiveOperationException {
        Method method = findCompatibleMethod(handle.getClass(), "setData", 2, attachment, value);
        if (method == null) {
            throw new NoSuchMethodException("setData(AttachmentType,Object)");
        }
        method.invoke(handle, attachment, value);
    }

    private void syncData(Object handle, Object attachment) throws ReflectiveOperationException {
        // Unlike getData and setData, a missing syncData is skipped silently.
        Method method = findCompatibleMethod(handle.getClass(), "syncData", 1, attachment);
        if (method != null) {
            method.invoke(handle, attachment);
        }
    }

    private Object invoke(Object receiver, String name, Object... args) throws ReflectiveOperationException {
        // The argument count comes from args.length, and each non-null argument must be an
        // instance of the matching parameter type.
        Method method = findCompatibleMethod(receiver.getClass(), name, args.length, args);
        if (method == null) {
            throw new NoSuchMethodException(receiver.getClass().getName() + "." + name);
        }
        return method.invoke(receiver, args);
    }

    private Object invokeStatic(Class<?> owner, String name, Object... args) throws ReflectiveOperationException {
        Method method = findCompatibleMethod(owner, name, args.length, args);
        // Only the first compatible match is checked for static. If that match is an instance
        // method, this throws even when a static overload exists.
        if (method == null || !Modifier.isStatic(method.getModifiers())) {
            throw new NoSuchMethodException(owner.getName() + "." + name);
        }
        return method.invoke(null, args);
    }

    private Method findMethod(Class<?> owner, String name, int parameterCount, boolean staticOnly) {
        // Public methods, including inherited ones, are tried first. The order of getMethods is
        // unspecified, so among same-count overloads the one picked is not fixed.
        for (Method method : owner.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount
                    && (!staticOnly || Modifier.isStatic(method.getModifiers()))) {
                return method;
            }
        }
        // The fallback walks declared methods, including non-public ones, up the superclass chain,
        // but not those declared only in interfaces.
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterCount
                        && (!staticOnly || Modifier.isStatic(method.getModifiers()))) {
                    // If setAccessible throws, the method is still returned, and invoking it may
                    // then raise IllegalAccessException in the caller's catch.
                    try { method.setAccessible(true); } catch (RuntimeException ignored) {}
                    return method;
                }
            }
        }
        return null;
    }

    private Method findCompatibleMethod(Class<?> owner, String name, int parameterCount, Object... args) {
        for (Method method : owner.getMethods()) {
            if (isCompatible(method, name, parameterCount, args)) {
                return method;
            }
        }
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (isCompatible(method, name, parameterCount, args)) {
                    try { method.setAccessible(true); } catch (RuntimeException ignored) {}
                    return method;
                }
            }
        }
        return null;
    }

    private boolean isCompatible(Method method, String name, int parameterCount, Object[] args) {
        if (!method.getName().equals(name) || method.getParameterCount() != parameterCount) {
            return false;
        }
        // Parameter types are boxed, so an Integer argument matches an int parameter.
        Class<?>[] parameters = method.getParameterTypes();
        for (int index = 0; index < parameters.length; index++) {
            // A null argument matches any parameter, even a primitive one, where invoke would then
            // fail with IllegalArgumentException.
            if (args[index] != null && !box(parameters[index]).isInstance(args[index])) {
                return false;
            }
        }
        return true;
    }

    private Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        return type;
    }

    // Each operation/cause combination is logged only once.
    private void log(String operation, Throwable error) {
        // InvocationTargetException is unwrapped to the exception the target method threw, so the
        // key names the real failure rather than the reflection wrapper.
        Throwable cause = error instanceof InvocationTargetException invocation ? invocation.getCause() : error;
        if (cause == null) {
            cause = error;
        }
        // Example: a NullPointerException while reading titles gives the key "read
        // titles:java.lang.NullPointerException"; later failures with different messages share
        // that key.
        String key = operation + ":" + cause.getClass().getName();
        // add returns false for a key already present, so repeats are dropped for the life of this
        // instance.
        if (loggedFailures.add(key)) {
            plugin.getLogger().log(Level.WARNING, "Tensura Guild bridge failed during " + operation + ": " + cause, cause);
        }
    }
}
