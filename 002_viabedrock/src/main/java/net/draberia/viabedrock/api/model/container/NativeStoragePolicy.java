package net.draberia.viabedrock.api.model.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemStoragePolicy;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.RecipeMolangExpression;

/**
 * Item-storage policy, bound against the registry once.
 */
public final class NativeStoragePolicy {

    private final ItemStoragePolicy policy;
    private final NativeRecipeDescriptor.Registry registry;
    private final List<NativeRecipeDescriptor> allowed;
    private final List<NativeRecipeDescriptor> banned;
    private final Integer molangVersion;

    private NativeStoragePolicy(ItemStoragePolicy policy, NativeRecipeDescriptor.Registry registry,
                                List<NativeRecipeDescriptor> allowed, List<NativeRecipeDescriptor> banned, Integer molangVersion) {
        this.policy = policy;
        this.registry = registry;
        // These are copies, so later changes to the caller's lists do not affect this policy.
        this.allowed = List.copyOf(allowed);
        this.banned = List.copyOf(banned);
        this.molangVersion = molangVersion;
    }

    /**
     * Bind the policy to the registry. Returns null if the policy is null or if any filter
     * cannot be turned into a descriptor (a tag filter without Molang version 65535, or one
     * whose Molang does not compile).
     */
    public static NativeStoragePolicy bind(ItemStoragePolicy policy, NativeRecipeDescriptor.Registry registry, Integer molangVersion) {
        if (policy == null) {
            return null;
        }
        final List<NativeRecipeDescriptor> allowed = descriptors(policy.allowedItems(), registry, molangVersion);
        final List<NativeRecipeDescriptor> banned = descriptors(policy.bannedItems(), registry, molangVersion);
        // One unconvertible filter in either list rejects the whole policy; there is no partial
        // binding.
        if (allowed == null || banned == null) {
            return null;
        }
        final boolean usesTags = allowed.stream().anyMatch(NativeRecipeDescriptor.Molang.class::isInstance)
                || banned.stream().anyMatch(NativeRecipeDescriptor.Molang.class::isInstance);
        // The Molang version is kept only when some filter compiled to Molang, so otherwise
        // molangVersion() returns null even if a version was passed in.
        return new NativeStoragePolicy(policy, registry, allowed, banned, usesTags ? molangVersion : null);
    }

    /**
     * Does the policy admit {@code item}?
     *
     * @param recipe supplies the item's recipe descriptor; it is applied once and the result
     *               is shared by the allowed and banned checks
     */
    public boolean accepts(BedrockItem item, Function<BedrockItem, ItemRecipeDescriptor> recipe) {
        // Compute the descriptor once so both checks reuse the same result.
        final ItemRecipeDescriptor descriptor = recipe.apply(item);
        // This ignores its argument, so the supplier is applied once no matter how many
        // descriptors are checked.
        final Function<BedrockItem, ItemRecipeDescriptor> once = ignored -> descriptor;
        // An empty allowed list admits every item. A banned match always wins, even over an
        // allowed match.
        return (this.allowed.isEmpty() || this.allowed.stream().anyMatch(d -> d.matchesStack(item, this.registry, once)))
                && this.banned.stream().noneMatch(d -> d.matchesStack(item, this.registry, once));
    }

    public int maxSlots() {
        return this.policy.maxSlots();
    }

    public boolean allowNested() {
        return this.policy.allowNested();
    }

    public Integer molangVersion() {
        return this.molangVersion;
    }

    private static List<NativeRecipeDescriptor> descriptors(List<Map<String, String>> filters, NativeRecipeDescriptor.Registry registry, Integer molangVersion) {
        final List<NativeRecipeDescriptor> descriptors = new ArrayList<>(filters.size());
        for (final Map<String, String> filter : filters) {
            // Keys are tested in this order, so a filter with several keys is treated by "tags"
            // first, then "name", then "item_tag".
            if (filter.containsKey("tags")) {
                // Any tag filter requires molangVersion to be exactly 65535. The null test must
                // come first, since comparing a null Integer would unbox it and throw.
                if (molangVersion == null || molangVersion != 65535) {
                    return null;
                }
                final Optional<RecipeMolangExpression> expression = RecipeMolangExpression.compile(filter.get("tags"));
                if (expression.isEmpty()) {
                    return null;
                }
                descriptors.add(new NativeRecipeDescriptor.Molang(expression.get()));
            } else if (filter.containsKey("name")) {
                final String name = filter.get("name");
                // An empty name maps to the empty descriptor; any other name is resolved later.
                descriptors.add(name.isEmpty() ? NativeRecipeDescriptor.Empty.INSTANCE
                        : new NativeRecipeDescriptor.Deferred(name, 0x7fff));
            } else if (filter.containsKey("item_tag")) {
                // Unlike names, item tags are resolved against the registry now, at bind time.
                descriptors.add(NativeRecipeDescriptor.resolveTag(filter.get("item_tag"), registry));
            } else {
                // Unknown filter shapes map to the empty descriptor.
                descriptors.add(NativeRecipeDescriptor.Empty.INSTANCE);
            }
        }
        return descriptors;
    }
}
