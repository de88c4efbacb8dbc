/*
 * Checks that the static initializer of BuiltinItemAliases rejects an alias table written for
 * another protocol. The test writes a minimal table into a temporary directory at the resource
 * path the class reads. It then defines the project's classes again in a child-first class loader
 * whose resource lookup prefers that directory, so initialization meets the temporary table
 * instead of the bundled one. Forcing initialization must fail with the mismatch message.
 */
package net.draberia.viabedrock.protocol.model;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BuiltinItemAliasesTest {

    @Test
    void aliasTableOfAnotherProtocolFailsTheClass(@TempDir final Path directory) throws Exception {
        final Path file = directory.resolve("assets/viabedrock/data/bedrock/item_aliases.json");
        Files.createDirectories(file.getParent());
        // The table holds only a format and a protocol number, which is enough for the protocol
        // check to reject it.
        Files.writeString(file, "{\"format\": 2, \"protocol\": 2224}");
        // The location of the compiled classes is the loader's second URL, so this loader can
        // define BuiltinItemAliases itself while resources from the temporary directory come
        // first.
        final URL classes = BuiltinItemAliases.class.getProtectionDomain().getCodeSource().getLocation();
        // Loads the project's classes and resources again, the temporary table first.
        try (final URLClassLoader loader = new URLClassLoader(new URL[]{directory.toUri().toURL(), classes}, BuiltinItemAliases.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
                // Project classes are defined here instead of being delegated to the parent.
                // Otherwise the parent's BuiltinItemAliases, already initialized from the bundled
                // table, would be returned and no error could occur.
                if (!name.startsWith("net.draberia.")) return super.loadClass(name, resolve);
                synchronized (this.getClassLoadingLock(name)) {
                    final Class<?> loaded = this.findLoadedClass(name);
                    return loaded != null ? loaded : this.findClass(name);
                }
            }

            @Override
            public URL getResource(final String name) {
                // This loader's own URLs are searched before the parent's, so the temporary JSON
                // hides the bundled resource of the same name.
                final URL resource = this.findResource(name);
                return resource != null ? resource : super.getResource(name);
            }
        }) {
            // Passing true to forName runs the static initializer, and the exception it throws
            // reaches the caller wrapped in ExceptionInInitializerError, whose cause carries the
            // message.
            final Throwable error = assertThrows(ExceptionInInitializerError.class, () -> Class.forName(BuiltinItemAliases.class.getName(), true, loader));
            assertEquals("Item alias definitions do not match the target protocol", error.getCause().getMessage());
        }
    }

}
