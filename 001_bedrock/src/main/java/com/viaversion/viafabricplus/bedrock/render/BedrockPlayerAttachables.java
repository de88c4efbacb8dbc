/*
 * Builds renderable surfaces for Bedrock resource-pack attachables that a player wears or holds,
 * both for the third-person render state and for first-person hands. Every entry point first calls
 * resources(), which clears all caches whenever the resource-pack storage or the level object
 * changes, then reloads material definitions and rescans geometry files for bindings. For each
 * equipment slot, identify() maps the item stack to an attachable identifier, and a per-avatar
 * equipment cache keeps the loaded Resource together with its controllers and playback. Render
 * controllers then pick geometry, texture and material surfaces, which become Model and RenderType
 * pairs. All state lives in static maps that clear() empties together.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAttachableBindings;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAttachableSelection;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEquipmentResources;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemMetadata;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerControllers;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.draberia.viabedrock.api.util.StringUtil;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.cube.converter.data.bedrock.BedrockAttachableData;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.joml.Matrix4f;

/**
 * Static-only holder; the private constructor blocks instances, and every cache below is shared by
 * all avatars and reset only through clear().
 */
public final class BedrockPlayerAttachables {
    /**
     * Third-person passes walk the slots in this order, so the returned surfaces are ordered head,
     * chest, legs, feet, main hand, off hand.
     */
    private static final List<EquipmentSlot> SLOTS = List.of(
        EquipmentSlot.HEAD,
        EquipmentSlot.CHEST,
        EquipmentSlot.LEGS,
        EquipmentSlot.FEET,
        EquipmentSlot.MAINHAND,
        EquipmentSlot.OFFHAND
    );
    /**
     * Keyed weakly by avatar, so an avatar's cache entry can be dropped once nothing else refers
     * to it; this map serves third-person rendering outside a GUI context.
     */
    private static final Map<Avatar, BedrockEquipmentCache<Equipped>> EQUIPPED = new WeakHashMap<>();
    /**
     * Per-avatar selection state used outside a GUI context; a GUI context gets its own map from
     * gui.resource.
     */
    private static final Map<Avatar, BedrockAttachableSelection> SELECTORS = new WeakHashMap<>();
    /**
     * Holds Optional values so a failed load is stored as empty and not retried until the next
     * clear().
     */
    private static final Map<String, Optional<Resource>> RESOURCES = new HashMap<>();
    /**
     * Maps a pack texture path to the identifier of its uploaded dynamic texture; its size also
     * numbers the next upload.
     */
    private static final Map<String, Identifier> TEXTURES = new HashMap<>();
    /**
     * Item names whose selection failure has already been logged, so each item warns only once per
     * cache cycle.
     */
    private static final Set<String> FAILED_SELECTIONS = new HashSet<>();
    /**
     * Geometry identifier to parsed bindings, filled by explicitBindings() right after each reset.
     */
    private static final Map<String, BedrockAttachableBindings> BINDINGS = new HashMap<>();
    /**
     * Deep copies of geometry JSON for geometries with at least one bone that has a texture_meshes
     * key.
     */
    private static final Map<String, JsonObject> TEXTURE_MESHES = new HashMap<>();
    /**
     * Kept apart from EQUIPPED so first-person and third-person passes for the same avatar do not
     * share equipment entries.
     */
    private static final Map<Avatar, BedrockEquipmentCache<Equipped>> FIRST_PERSON = new WeakHashMap<>();
    /**
     * The third constructor argument makes iteration follow access order, so removeEldestEntry
     * evicts the least recently used render type once a 257th entry is added.
     */
    private static final Map<MaterialKey, RenderType> RENDER_TYPES = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<MaterialKey, RenderType> eldest) {
            return size() > 256;
        }
    };
    /**
     * Compared by reference in resources() to detect a pack or level change.
     */
    private static ResourcePackStorage currentPacks;
    private static Object currentLevel;
    private static BedrockActorMaterialDefinitions materials;
    /**
     * Null means the atlas has not been built yet; Optional.empty means a build was attempted and
     * returned null.
     */
    private static Optional<BedrockShieldAtlas> shieldAtlas;

    private BedrockPlayerAttachables() {
    }

    /**
     * Third-person entry point: passing a null input frame makes extract compute actor queries
     * from the entity itself.
     */
    public static List<Surface> extract(final Avatar entity, final AvatarRenderState state, final float partialTick) {
        return extract(entity, state, partialTick, false, null, null, null);
    }

    /**
     * First-person entry point: only the two hand slots are read, using the given stacks instead
     * of the entity's equipment.
     */
    static List<Surface> firstPerson(
        final Avatar entity,
        final AvatarRenderState state,
        final float partialTick,
        final ItemStack main,
        final ItemStack off,
        final BedrockActorAnimation.Frame input
    ) {
        return extract(entity, state, partialTick, true, main, off, input);
    }

    /**
     * Returns null when equipment resources cannot be read or are not usable, so callers produce
     * no surfaces for that frame.
     */
    private static ResourcePackStorage resources(final Avatar entity) {
        final ResourcePackStorage packs;
        try {
            packs = BedrockEquipmentResources.get(BedrockActorResources.get());
        } catch (final IOException invalid) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not read native equipment resources", invalid);
            return null;
        }
        // The clear runs only while something is cached, so repeated calls with unloaded packs do
        // not keep releasing textures.
        if (packs == null || !packs.isLoadedOnJavaClient() || packs.getAttachables() == null) {
            if (currentPacks != null) clear();
            return null;
        }
        // A new storage object or a new level object both count as a change, even if their
        // contents are equal.
        if (packs != currentPacks || entity.level() != currentLevel) {
            // clear() has to run before the reloads below, because explicitBindings() fills
            // BINDINGS and TEXTURE_MESHES, which clear() empties.
            clear();
            currentPacks = packs;
            currentLevel = entity.level();
            materials = BedrockActorMaterialDefinitions.load(packs);
            explicitBindings(packs);
        }
        return packs;
    }

    /**
     * Collects the parent-setup scripts of the default-variant attachables on the player, one per
     * slot at most, in slot order.
     */
    static List<BedrockActorAnimation.ParentSetup> parentSetup(
        final Avatar entity,
        final AvatarRenderState state,
        final BedrockActorAnimation.Frame input,
        final boolean firstPerson,
        final ItemStack main,
        final ItemStack off
    ) {
        final ResourcePackStorage packs = resources(entity);
        if (packs == null) return List.of();
        final var gui = BedrockGuiActorContext.current();
        // In a GUI context, selectors come from a map stored in the GUI context under this name,
        // so selection state there is kept apart from in-world selection.
        final Map<Avatar, BedrockAttachableSelection> selectors = gui == null
            ? SELECTORS
            : gui.resource(packs, "attachable_selectors", WeakHashMap::new);
        final var result = new ArrayList<BedrockActorAnimation.ParentSetup>();
        // Copies the incoming queries so the caller's frame is not changed; the binding queries
        // put afterwards override any entries with the same name.
        final var queries = new HashMap<String, Object>(input.queries());
        queries.putAll(BedrockAttachableBindings.queries());
        queries.put("owner_identifier", "minecraft:player");
        // Owner queries report the player identifier, and the any-query returns true when the
        // queried value contains it.
        queries.put("is_owner_identifier_any", (BedrockActorAnimation.Query) value -> value.contains("minecraft:player"));
        final var actor = BedrockActorState.state(entity.getUUID());
        final var properties = actor == null ? Map.<String, Object>of() : actor.properties();
        for (final var slot : firstPerson ? List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND) : SLOTS) {
            // In first person the main-hand slot takes main and the off-hand slot takes off; in
            // third person the stack is read from the entity's slot.
            final var stack = firstPerson ? slot == EquipmentSlot.MAINHAND ? main : off : entity.getItemBySlot(slot);
            final var context = Map.<String, Object>of(
                "is_first_person", firstPerson ? 1.0F : 0.0F,
                "item_slot", slotName(slot)
            );
            try {
                final var identity = identify(
                    stack,
                    packs,
                    selectors.computeIfAbsent(entity, ignored -> new BedrockAttachableSelection()),
                    properties,
                    new BedrockActorAnimation.Frame(queries, input.variables(), context)
                );
                // Only the "default" variant is rendered; identify() takes the variant from the
                // first custom model data string.
                if (identity == null || !identity.variant().equals("default")) continue;
                final var resource = RESOURCES.computeIfAbsent(identity.identifier(), id -> load(id, packs)).orElse(null);
                // Because && binds tighter than ||, the slot is skipped when the resource failed
                // to load, or when a hand slot's attachable has no geometry with a held binding
                // path.
                if (
                    resource == null
                        || (slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND)
                        && !hasHeldGeometry(resource, packs)
                ) continue;
                // The key joins the slot name and the boolean, for example "main_handtrue", so
                // each resource caches one ParentSetup per slot and view.
                final var key = slotName(slot) + firstPerson;
                var setup = resource.parentSetup.get(key);
                if (setup == null) {
                    setup = new BedrockActorAnimation.ParentSetup(resource.definition.getScripts().parentSetup(), context);
                    resource.parentSetup.put(key, setup);
                }
                result.add(setup);
            } catch (final IOException | RuntimeException ignored) {
            }
        }
        return List.copyOf(result);
    }

    /**
     * Shared worker for both views; returns surfaces only for slots whose every selected geometry
     * and material resolved.
     */
    private static List<Surface> extract(
        final Avatar entity,
        final AvatarRenderState state,
        final float partialTick,
        final boolean firstPerson,
        final ItemStack main,
        final ItemStack off,
        final BedrockActorAnimation.Frame input
    ) {
        final ResourcePackStorage packs = resources(entity);
        if (packs == null) return List.of();
        final var glintFrame = BedrockActorGlintFrames.current();
        final var gui = BedrockGuiActorContext.current();
        // First-person passes always use FIRST_PERSON, even inside a GUI context; third-person
        // passes use a GUI-scoped map when a GUI context is present.
        final Map<Avatar, BedrockEquipmentCache<Equipped>> equipmentCache = firstPerson
            ? FIRST_PERSON
            : gui == null ? EQUIPPED : gui.resource(packs, "attachable_equipment", WeakHashMap::new);
        final Map<Avatar, BedrockAttachableSelection> selectors = gui == null
            ? SELECTORS
            : gui.resource(packs, "attachable_selectors", WeakHashMap::new);
        final var equipment = equipmentCache.computeIfAbsent(entity, ignored -> new BedrockEquipmentCache<>());
        final var result = new ArrayList<Surface>();
        // Third-person calls derive actor queries from the entity and render state, while
        // first-person calls reuse the queries of the supplied frame.
        final var queries = new HashMap<String, Object>(
            input == null ? BedrockPlayerSkins.actorQueries(entity, state, partialTick) : input.queries()
        );
        queries.putAll(BedrockPlayerSkins.geometryQueries(state));
        queries.put("is_invisible", state.isInvisible);
        queries.putAll(BedrockAttachableBindings.queries());
        // is_in_ui is set only inside a GUI context and is otherwise absent from the query map.
        if (gui != null) queries.put("is_in_ui", true);
        queries.put("owner_identifier", "minecraft:player");
        queries.put("is_owner_identifier_any", (BedrockActorAnimation.Query) value -> value.contains("minecraft:player"));
        final var actor = BedrockActorState.state(entity.getUUID());
        final var properties = actor == null ? Map.<String, Object>of() : actor.properties();
        for (final var slot : firstPerson ? List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND) : SLOTS) {
            final var stack = firstPerson ? slot == EquipmentSlot.MAINHAND ? main : off : entity.getItemBySlot(slot);
            final var hand = slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND;
            final var appearance = BedrockShieldPatterns.get(stack);
            // A hand slot is skipped when the stack needs the banner atlas but has no usable
            // pattern, or when the skin's rendering options set enable_attachables to false; a
            // missing option counts as true.
            if (
                hand
                    && (requiresBannerAtlas(stack) && !appearance.patterned()
                    || !(boolean) BedrockPlayerSkins.options(state.skin).rendering()
                    .getOrDefault("enable_attachables", true))
            ) {
                continue;
            }
            final var context = Map.<String, Object>of(
                "is_first_person", firstPerson ? 1.0F : 0.0F,
                "item_slot", slotName(slot)
            );
            // Per-slot copy, so get_animation_frame for one slot does not leak into the next.
            final var itemQueries = new HashMap<>(queries);
            // True only when this slot holds a bow that the entity is currently using with the
            // matching hand, and the stack equals the used item in item and components.
            final var usingBow = hand
                && stack.is(Items.BOW)
                && entity.isUsingItem()
                && slot
                == (entity.getUsedItemHand() == InteractionHand.MAIN_HAND
                ? EquipmentSlot.MAINHAND
                : EquipmentSlot.OFFHAND)
                && ItemStack.isSameItemSameComponents(stack, entity.getUseItem());
            // Bow draw time feeds the animation frame only while usingBow holds; otherwise 0 ticks
            // are passed.
            itemQueries.put(
                "get_animation_frame",
                BedrockFirstPersonItemRendering.animationFrame(
                    stack, usingBow, usingBow ? entity.getTicksUsingItem(partialTick) : 0.0F
                )
            );
            final var variables = Map.<String, Float>of(
                "is_first_person", firstPerson ? 1.0F : 0.0F,
                "is_enchanted", stack.hasFoil() ? 1.0F : 0.0F,
                "is_patterned", appearance.patterned() ? 1.0F : 0.0F
            );
            ItemIdentity identity;
            try {
                identity = identify(stack, packs, selectors.computeIfAbsent(
                    entity,
                    ignored -> new BedrockAttachableSelection()
                ), properties, new BedrockActorAnimation.Frame(itemQueries, variables, context));
            } catch (final IOException | RuntimeException invalid) {
                // Set.add returns false for an item name that is already present, which limits the
                // warning to once per item per cache cycle.
                if (FAILED_SELECTIONS.add(stack.getItem().toString())) {
                    ViaFabricPlusBedrock.impl().logger().warn(
                        "Could not select equipped attachable for {}",
                        stack.getItem(),
                        invalid
                    );
                }
                identity = null;
            }
            // Effectively final copy so the supplier lambda below can read it.
            final var selectedIdentity = identity;
            // A non-default variant is passed as null, like a failed selection; the supplier reads
            // selectedIdentity and builds the Equipped value from the shared Resource. A null
            // entry makes the loop skip the slot.
            final var entry = equipment.update(
                slot,
                identity != null && identity.variant().equals("default") ? identity : null,
                state.ageInTicks,
                () -> {
                    final var resource = RESOURCES.computeIfAbsent(
                        selectedIdentity.identifier(),
                        id -> load(id, packs)
                    ).orElse(null);
                    // A resource that failed to load yields no Equipped value.
                    return resource == null
                        ? null
                        : new Equipped(
                        resource,
                        new BedrockPlayerControllers(resource.definition, packs.getRenderControllers().renderControllers()),
                        resource.animation == null ? null : resource.animation.playback()
                    );
                }
            );
            if (entry == null) continue;
            final var equipped = entry.value();
            try {
                final var elapsed = entry.elapsed(state.ageInTicks);
                // Without playback the pose is empty; otherwise bones are sampled at the elapsed
                // time returned by the cache entry.
                final var pose = equipped.playback == null
                    ? Map.<String, BedrockBoneAnimation.Transform>of()
                    : equipped.playback.sample(
                    elapsed,
                    new BedrockActorAnimation.Frame(itemQueries, variables, context),
                    false,
                    null
                );
                // Without playback the controllers evaluate the selection directly from
                // properties, queries and variables; with playback the playback supplies the
                // render-controller selection.
                final var selection = equipped.playback == null
                    ? equipped.controllers.select(elapsed, properties, itemQueries, variables, context)
                    : equipped.playback.renderControllers(equipped.controllers);
                // Surfaces are gathered per slot and added to the result only if every selected
                // surface resolves, so a slot renders completely or not at all.
                final var slotSurfaces = new ArrayList<Surface>();
                var supported = true;
                // Records every model key used in this pass; keys not recorded are pruned from the
                // resource's model cache afterwards.
                final var activeModels = new HashSet<GeometryModelKey>();
                for (final var selected : selection.surfaces()) {
                    // Geometry id and first texture path are joined with a newline, because a
                    // texture-mesh geometry built from one texture differs from one built from
                    // another.
                    final var sourceKey = selected.geometry() + "\n" + selected.textures().getFirst();
                    // A source that failed before stays unsupported until the caches are cleared.
                    if (equipped.resource.unsupportedModels.contains(sourceKey)) {
                        supported = false;
                        break;
                    }
                    var geometry = packs.getModels().entityModels().get(selected.geometry());
                    // Geometries with texture meshes are rebuilt from the first texture's pixels
                    // and cached per source key; an IllegalArgumentException marks the source
                    // unsupported.
                    final var spriteGeometry = TEXTURE_MESHES.get(selected.geometry());
                    if (spriteGeometry != null) {
                        geometry = equipped.resource.materialized.get(sourceKey);
                        if (geometry == null) {
                            try {
                                geometry = BedrockTextureMeshes.materialize(
                                    spriteGeometry,
                                    texturePixels(selected.textures().getFirst(), packs),
                                    selected.textures().getFirst(),
                                    equipped.resource.definition.getTextures()
                                );
                                equipped.resource.materialized.put(sourceKey, geometry);
                            } catch (final IllegalArgumentException invalid) {
                                equipped.resource.unsupportedModels.add(sourceKey);
                                supported = false;
                                break;
                            }
                        }
                    }
                    // Missing geometry, or geometry whose parents all have no cubes, is rejected;
                    // allMatch is true on an empty list, so geometry with no parents is rejected
                    // as well.
                    if (
                        geometry == null
                            || geometry.getParents().stream()
                            .allMatch(parent -> parent.getCubes().isEmpty())
                    ) {
                        supported = false;
                        break;
                    }
                    // Geometry without explicit bindings uses the EMPTY resolution; otherwise
                    // bindings are resolved through the playback when present, else through the
                    // controllers.
                    final var binding = BINDINGS.get(selected.geometry());
                    final var bindings = binding == null
                        ? BedrockAttachableBindings.Resolved.EMPTY
                        : equipped.playback == null
                        ? equipped.controllers.bindings(binding)
                        : equipped.playback.bindings(binding);
                    // For hand slots, held bindings are cached per source key, and the geometry
                    // must offer a binding path for every declared binding or the slot is dropped.
                    if (hand) {
                        var heldBindings = equipped.resource.heldBindings.get(sourceKey);
                        if (heldBindings == null) {
                            heldBindings = new BedrockHeldAttachableBindings(geometry);
                            equipped.resource.heldBindings.put(sourceKey, heldBindings);
                        }
                        if (!heldBindings.hasBindingPath(bindings.declared())) {
                            supported = false;
                            break;
                        }
                    }
                    // Bones are grouped by material; each group becomes its own model and render
                    // type.
                    for (final var group : BedrockGeometry.partitionMaterials(
                        geometry,
                        Map.of(),
                        selected.materials()
                    ).entrySet()) {
                        // Items held in the world use the held-item material variant, while GUI
                        // rendering and worn slots use the plain material.
                        final var material = (hand && gui == null
                            ? materials.heldItemMaterial(group.getKey())
                            : materials.material(group.getKey())).orElse(null);
                        // Rejected when the material is unknown, when it needs glint but no glint
                        // frame is active, or when the selection supplies fewer textures than the
                        // material uses.
                        if (
                            material == null
                                || material.glint() && glintFrame == null
                                || selected.textures().size() < material.textureCount()
                        ) {
                            supported = false;
                            break;
                        }
                        // Pattern materials need both the shield atlas and a pattern drawn onto
                        // it; if either is missing the slot is unsupported.
                        final var atlas = material.pattern() ? shieldAtlas(packs) : null;
                        final var pattern = atlas == null ? null : appearance.draw(atlas);
                        if (material.pattern() && pattern == null) {
                            supported = false;
                            break;
                        }
                        final var textures = new ArrayList<Identifier>();
                        // Textures are resolved in order up to the material's count; a failed
                        // upload breaks this loop, and the checks after it break the group and
                        // surface loops in turn.
                        for (var index = 0; index < material.textureCount(); index++) {
                            final var texture = texture(selected.textures().get(index), packs);
                            if (texture == null) {
                                supported = false;
                                break;
                            }
                            textures.add(texture);
                        }
                        if (!supported) break;
                        // Models are cached per source and bone set, so the same geometry split by
                        // different material groups yields separate models.
                        final var key = new GeometryModelKey(sourceKey, group.getValue());
                        activeModels.add(key);
                        var model = equipped.resource.models.get(key);
                        if (model == null) {
                            model = model(geometry, group.getValue());
                            equipped.resource.models.put(key, model);
                        }
                        slotSurfaces.add(new Surface(
                            slot,
                            model,
                            selected,
                            pose,
                            bindings,
                            renderType(
                                List.copyOf(textures),
                                selected,
                                material,
                                glintFrame,
                                pattern
                            )
                        ));
                    }
                    if (!supported) break;
                }
                // Runs whether or not the slot resolved, dropping any cached model of this
                // resource that was not touched in this pass.
                equipped.resource.models.keySet().retainAll(activeModels);
                if (supported) result.addAll(slotSurfaces);
            } catch (final IOException | RuntimeException invalid) {
                // The failed flag only keeps the warning from repeating for this Equipped value;
                // the slot is still tried on later frames.
                if (!equipped.failed) {
                    ViaFabricPlusBedrock.impl().logger().warn(
                        "Could not evaluate equipped attachable {}",
                        identity.identifier(),
                        invalid
                    );
                }
                equipped.failed = true;
            }
        }
        // For third-person passes, each slot that produced surfaces has its vanilla equipment
        // cleared from the render state.
        if (!firstPerson) for (final var surface : result) switch (surface.slot()) {
            case HEAD -> {
                state.headItem.clear();
                state.headEquipment = ItemStack.EMPTY;
            }
            case CHEST -> state.chestEquipment = ItemStack.EMPTY;
            case LEGS -> state.legsEquipment = ItemStack.EMPTY;
            case FEET -> state.feetEquipment = ItemStack.EMPTY;
            case MAINHAND, OFFHAND -> {
                // The surface is on the right hand when its slot and the main arm agree: main hand
                // with a right main arm, or off hand with a left main arm.
                final var right = (surface.slot() == EquipmentSlot.MAINHAND)
                    == (entity.getMainArm() == HumanoidArm.RIGHT);
                if (right) state.rightHandItemState.clear();
                else state.leftHandItemState.clear();
            }
            // Surfaces come only from the six slots in SLOTS, so this branch is not reached by the
            // loop above.
            default -> throw new IllegalStateException("Unsupported equipped attachable slot: " + surface.slot());
        }
        return List.copyOf(result);
    }

    /**
     * True as soon as any geometry named by the attachable has a binding path for its explicit
     * binding bones, or for an empty bone set when it has no bindings.
     */
    private static boolean hasHeldGeometry(final Resource resource, final ResourcePackStorage packs) {
        for (final var identifier : resource.definition.getGeometries().values()) {
            final var binding = BINDINGS.get(identifier);
            final var geometry = resource.heldBindings.computeIfAbsent(
                identifier,
                ignored -> new BedrockHeldAttachableBindings(
                    packs.getModels().entityModels().get(identifier),
                    textureMeshBones(identifier)
                )
            );
            if (geometry.hasBindingPath(binding == null ? Set.of() : binding.bones())) return true;
        }
        return false;
    }

    /**
     * Returns the names of bones whose texture_meshes array is present and non-empty, or an empty
     * set for geometry without texture meshes.
     */
    private static Set<String> textureMeshBones(final String identifier) {
        final var geometry = TEXTURE_MESHES.get(identifier);
        if (geometry == null) return Set.of();
        final var bones = new HashSet<String>();
        for (final var value : geometry.getAsJsonArray("bones")) {
            final var bone = value.getAsJsonObject();
            if (bone.has("texture_meshes") && !bone.getAsJsonArray("texture_meshes").isEmpty()) {
                bones.add(bone.get("name").getAsString());
            }
        }
        return Set.copyOf(bones);
    }

    /**
     * Walks packs bottom to top so that a higher pack's geometry replaces a lower one's under the
     * same identifier; a file that fails is logged and skipped.
     */
    private static void explicitBindings(final ResourcePackStorage packs) {
        for (final var pack : packs.getPackStackBottomToTop()) {
            for (final var path : pack.content().getFilesDeep("models/entity/", ".json")) {
                try {
                    final var document = pack.content().getJson(path);
                    // Handles both layouts: a minecraft:geometry array whose entries carry
                    // description.identifier, or top-level keys starting with "geometry." that map
                    // to objects.
                    if (document.has("minecraft:geometry")) for (final var value : document.getAsJsonArray(
                        "minecraft:geometry"
                    )) {
                        final var geometry = value.getAsJsonObject();
                        binding(geometry.getAsJsonObject("description").get("identifier").getAsString(), geometry);
                    }
                    else for (final var entry : document.entrySet()) {
                        if (!entry.getKey().startsWith("geometry.") || !entry.getValue().isJsonObject()) continue;
                        binding(entry.getKey(), entry.getValue().getAsJsonObject());
                    }
                } catch (final RuntimeException invalid) {
                    ViaFabricPlusBedrock.impl().logger().warn(
                        "Could not inspect attachable geometry bindings {}",
                        path,
                        invalid
                    );
                }
            }
        }
    }

    /**
     * Serializing to text and parsing again turns the shaded Gson object into a com.google.gson
     * object for BedrockAttachableBindings.
     */
    private static void binding(final String identifier, final JsonObject geometry) {
        try {
            BINDINGS.put(
                identifier,
                new BedrockAttachableBindings(JsonParser.parseString(geometry.toString()).getAsJsonObject())
            );
            // The earlier texture-mesh entry is removed first, so a higher pack whose geometry has
            // no texture meshes overrides a lower one that had them.
            TEXTURE_MESHES.remove(identifier);
            if (
                geometry.has("bones")
                    && geometry.getAsJsonArray("bones").asList().stream()
                    .anyMatch(value -> value.getAsJsonObject().has("texture_meshes"))
            ) TEXTURE_MESHES.put(identifier, geometry.deepCopy());
        } catch (final IOException invalid) {
            // Rethrown unchecked so the per-file handler in explicitBindings() logs it.
            throw new IllegalArgumentException("Invalid native binding", invalid);
        }
    }

    /**
     * Hands use Bedrock's underscore names; other slots use EquipmentSlot.getName.
     */
    private static String slotName(final EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> "main_hand";
            case OFFHAND -> "off_hand";
            default -> slot.getName();
        };
    }

    /**
     * True when the stack has a base color or at least one banner pattern layer.
     */
    static boolean requiresBannerAtlas(final ItemStack stack) {
        final var patterns = stack.get(DataComponents.BANNER_PATTERNS);
        return stack.has(DataComponents.BASE_COLOR)
            || patterns != null && !patterns.layers().isEmpty();
    }

    /**
     * Returns null for a null or empty stack. Stacks with a Bedrock identifier in custom data go
     * through the selector, which always yields the "default" variant; other stacks are matched by
     * item model.
     */
    private static ItemIdentity identify(
        final ItemStack stack,
        final ResourcePackStorage packs,
        final BedrockAttachableSelection selector,
        final Map<String, Object> properties,
        final BedrockActorAnimation.Frame frame
    ) throws IOException {
        if (stack == null || stack.isEmpty()) return null;
        final var nativeData = stack.get(DataComponents.CUSTOM_DATA);
        final var nativeIdentifier = BedrockItemMetadata.get(nativeData).identifier();
        if (nativeIdentifier != null) {
            final var definition = selector.select(
                packs.getAttachables(),
                nativeIdentifier,
                properties,
                frame
            );
            return definition == null ? null : new ItemIdentity(definition.identifier(), "default");
        }
        final var model = stack.get(DataComponents.ITEM_MODEL);
        final var data = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        return identify(
            model,
            data == null ? List.of() : data.strings(),
            packs.getAttachables().attachables().keySet()
        );
    }

    /**
     * Example: model viabedrock:attachables/foo matches the one candidate whose safe form is foo,
     * and custom model data strings ["red"] give variant "red". Two matching candidates make it
     * ambiguous and it returns null.
     */
    static ItemIdentity identify(
        final Identifier model,
        final List<String> variants,
        final Set<String> identifiers
    ) {
        if (
            model == null
                || !model.getNamespace().equals("viabedrock")
                || !model.getPath().startsWith("attachables/")
        ) return null;
        String identifier = null;
        for (final var candidate : identifiers) {
            if (!model.getPath().equals("attachables/" + StringUtil.makeIdentifierValueSafe(candidate))) continue;
            if (identifier != null) return null;
            identifier = candidate;
        }
        return identifier == null
            ? null
            : new ItemIdentity(identifier, variants.isEmpty() ? "default" : variants.getFirst());
    }

    /**
     * An unknown identifier throws when .attachableData() is called on null; that is caught,
     * logged and stored as empty.
     */
    private static Optional<Resource> load(final String identifier, final ResourcePackStorage packs) {
        try {
            final var definition = packs.getAttachables()
                .attachables()
                .get(identifier)
                .attachableData();
            return Optional.of(new Resource(
                definition,
                BedrockActorAnimation.serverAttachable(packs, identifier)
            ));
        } catch (final IOException | RuntimeException invalid) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not load equipped attachable {}", identifier, invalid);
            return Optional.empty();
        }
    }

    /**
     * setupAnim applies the sampled pose, the bone bindings and the selection's visibility on each
     * draw, so one cached Model serves every avatar.
     */
    private static Model<Draw> model(final BedrockGeometryModel geometry, final Set<String> bones) {
        final var animated = BedrockGeometry.animatedModel(geometry, Map.of(), bones);
        return new Model<>(animated.model().root(), RenderTypes::entityCutout) {
            @Override
            public void setupAnim(final Draw draw) {
                animated.pose(draw.pose());
                animated.bind(draw.deformations(), draw.ownerBones(), draw.bindings());
                animated.visibility(draw.selection().visibility());
            }
        };
    }

    /**
     * Searches packs top to bottom, so the highest pack that has the image wins; returns null when
     * none has it.
     */
    private static BufferedImage texturePixels(
        final String path,
        final ResourcePackStorage packs
    ) {
        for (final var pack : packs.getPackStackTopToBottom()) {
            final var image = pack.content().getShortnameImage(path);
            if (image != null) return image.getImage();
        }
        return null;
    }

    /**
     * Built once per cache cycle using the packs given on the first call; a null build is
     * remembered as empty.
     */
    private static BedrockShieldAtlas shieldAtlas(final ResourcePackStorage packs) {
        if (shieldAtlas == null) {
            shieldAtlas = Optional.ofNullable(BedrockShieldAtlas.build(path -> texturePixels(path, packs)));
        }
        return shieldAtlas.orElse(null);
    }

    /**
     * The path atlas.shield resolves to the shield atlas image rather than a pack file. Failed
     * uploads are not cached, so they are retried on later calls.
     */
    private static Identifier texture(final String path, final ResourcePackStorage packs) {
        final var cached = TEXTURES.get(path);
        if (cached != null) return cached;
        if (path.equals("atlas.shield")) {
            final var atlas = shieldAtlas(packs);
            return atlas == null ? null : uploadTexture(path, atlas.image());
        }
        final var pixels = texturePixels(path, packs);
        return pixels == null ? null : uploadTexture(path, pixels);
    }

    /**
     * Images outside 1 to 4096 pixels on either side are refused and give null.
     */
    private static Identifier uploadTexture(final String path, final BufferedImage pixels) {
        if (
            pixels.getWidth() < 1
                || pixels.getHeight() < 1
                || pixels.getWidth() > 4_096
                || pixels.getHeight() > 4_096
        ) return null;
        final var native_ = new NativeImage(pixels.getWidth(), pixels.getHeight(), false);
        for (int y = 0; y < pixels.getHeight(); y++) {
            for (int x = 0; x < pixels.getWidth(); x++) {
                // Example: 0xFF112233 becomes 0xFF332211, with alpha and green kept and red and
                // blue swapped.
                final var argb = pixels.getRGB(x, y);
                // Swap the red and blue channels to turn ARGB into ABGR
                native_.setPixelABGR(
                    x,
                    y,
                    argb & 0xFF00FF00 | (argb & 0x000000FF) << 16 | (argb >>> 16) & 0xFF
                );
            }
        }
        // Identifiers are numbered by how many textures are cached, giving attachables/0,
        // attachables/1 and so on; clear() releases them and empties the map, so numbering starts
        // over.
        final var id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "attachables/" + TEXTURES.size());
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, native_));
        TEXTURES.put(path, id);
        return id;
    }

    /**
     * Glint render types depend on the current glint frame and are built on every call; other
     * render types are cached in RENDER_TYPES by MaterialKey.
     */
    private static RenderType renderType(
        final List<Identifier> textures,
        final BedrockPlayerControllers.Surface selection,
        final BedrockActorMaterialDefinitions.Material material,
        final BedrockActorGlintFrames.Frame frame,
        final BedrockActorPattern pattern
    ) {
        final var nether = BedrockActorRenderTypes.usesNetherLighting();
        if (material.glint()) {
            if (pattern != null) return BedrockActorRenderTypes.createPattern(
                textures,
                material,
                selection.ignoreLighting(),
                selection.lightMultiplier(),
                BedrockActorUvTransform.IDENTITY,
                nether,
                pattern,
                frame
            );
            return BedrockActorRenderTypes.createFrameGlint(
                textures,
                material,
                selection.ignoreLighting(),
                selection.lightMultiplier(),
                frame,
                0.5F,
                0.5F,
                nether
            );
        }
        final var key = new MaterialKey(
            textures,
            material,
            selection.ignoreLighting(),
            selection.lightMultiplier(),
            selection.uv(),
            nether,
            pattern
        );
        // The cached non-glint pattern type passes a null glint frame, and the selection's UV
        // offset and scale become the UV transform.
        return RENDER_TYPES.computeIfAbsent(key, value -> {
            final var uv = value.uv();
            if (value.pattern() != null) return BedrockActorRenderTypes.createPattern(
                value.textures(),
                value.material(),
                value.ignoreLighting(),
                value.multiplier(),
                new BedrockActorUvTransform(uv.offsetX(), uv.offsetY(), uv.scaleX(), uv.scaleY()),
                value.nether(),
                value.pattern(),
                null
            );
            return BedrockActorRenderTypes.create(
                value.textures(),
                value.material(),
                value.ignoreLighting(),
                value.multiplier(),
                new BedrockActorUvTransform(uv.offsetX(), uv.offsetY(), uv.scaleX(), uv.scaleY()),
                value.nether()
            );
        });
    }

    /**
     * Also called from resources() when packs or level change. Textures are released from the
     * texture manager before their map is emptied.
     */
    public static void clear() {
        EQUIPPED.clear();
        SELECTORS.clear();
        RESOURCES.clear();
        if (!TEXTURES.isEmpty()) TEXTURES.values().forEach(Minecraft.getInstance().getTextureManager()::release);
        RENDER_TYPES.clear();
        BINDINGS.clear();
        TEXTURE_MESHES.clear();
        FIRST_PERSON.clear();
        FAILED_SELECTIONS.clear();
        TEXTURES.clear();
        currentPacks = null;
        currentLevel = null;
        materials = null;
        shieldAtlas = null;
        BedrockShieldPatterns.clear();
    }

    /**
     * Only entries whose variant equals "default" are rendered.
     */
    record ItemIdentity(String identifier, String variant) {
    }

    /**
     * Accessor pair for storing and reading extracted surfaces.
     */
    public interface State {
        List<Surface> bedrockAttachables();

        void bedrockAttachables(List<Surface> surfaces);
    }

    /**
     * One renderable unit: a model for one material group of one selected geometry in one slot,
     * together with its pose, bindings and render type.
     */
    public record Surface(
        EquipmentSlot slot,
        Model<Draw> model,
        BedrockPlayerControllers.Surface selection,
        Map<String, BedrockBoneAnimation.Transform> pose,
        BedrockAttachableBindings.Resolved bindings,
        RenderType renderType
    ) {
    }

    /**
     * Per-draw inputs that the model's setupAnim applies before rendering.
     */
    public record Draw(
        Map<String, Matrix4f> deformations,
        Map<String, Matrix4f> ownerBones,
        BedrockAttachableBindings.Resolved bindings,
        BedrockPlayerControllers.Surface selection,
        Map<String, BedrockBoneAnimation.Transform> pose
    ) {
    }

    /**
     * Record equality lets identical texture, material, lighting, UV and pattern combinations
     * share one render type.
     */
    private record MaterialKey(
        List<Identifier> textures,
        BedrockActorMaterialDefinitions.Material material,
        boolean ignoreLighting,
        float multiplier,
        BedrockPlayerControllers.Uv uv,
        boolean nether,
        BedrockActorPattern pattern
    ) {
    }

    /**
     * The bone set keeps models apart when one source is split into several material groups.
     */
    private record GeometryModelKey(String source, Set<String> bones) {
    }

    /**
     * Per-avatar, per-slot state built from a shared Resource; failed only suppresses repeated
     * warnings.
     */
    private static final class Equipped {
        private final Resource resource;
        private final BedrockPlayerControllers controllers;
        private final BedrockActorAnimation.Playback playback;
        private boolean failed;

        private Equipped(
            final Resource resource,
            final BedrockPlayerControllers controllers,
            final BedrockActorAnimation.Playback playback
        ) {
            this.resource = resource;
            this.controllers = controllers;
            this.playback = playback;
        }
    }

    /**
     * Loaded once per attachable identifier and shared by all avatars through RESOURCES; its maps
     * cache models, materialized geometry, rejected sources, held bindings and parent setups until
     * clear().
     */
    private static final class Resource {
        private final BedrockAttachableData definition;
        private final BedrockActorAnimation animation;
        private final Map<GeometryModelKey, Model<Draw>> models = new HashMap<>();
        private final Map<String, BedrockGeometryModel> materialized = new HashMap<>();
        private final Set<String> unsupportedModels = new HashSet<>();
        private final Map<String, BedrockHeldAttachableBindings> heldBindings = new HashMap<>();
        private final Map<String, BedrockActorAnimation.ParentSetup> parentSetup = new HashMap<>();

        private Resource(final BedrockAttachableData definition, final BedrockActorAnimation animation) {
            this.definition = definition;
            this.animation = animation;
        }
    }
}
