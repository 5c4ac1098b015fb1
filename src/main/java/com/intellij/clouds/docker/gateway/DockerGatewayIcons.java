/*
 * Loads the plugin's icons from SVG resources into static constants, once, when the class is
 * initialized, through the IDE's IconManager.
 */
package com.intellij.clouds.docker.gateway;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class DockerGatewayIcons {
    public static final @NotNull Icon Docker = load("icons/docker.svg", -563768857, 0);
    public static final @NotNull Icon Docker16 = load("icons/docker16.svg", 773968706, 0);
    public static final @NotNull Icon Started = load("icons/started.svg", 1330173664, 0);
    public static final @NotNull Icon Error = load("icons/error.svg", 2021410707, 0);
    public static final @NotNull Icon Defined = load("icons/defined.svg", -1845830426, 0);

    /**
     * The path is resolved with this class's own class loader, so it must name a resource visible
     * to that loader; cacheKey and flags are passed through unchanged.
     */
    private static @NotNull Icon load(@NotNull final String path, final int cacheKey, final int flags) {
        return IconManager.getInstance().loadRasterizedIcon(path, DockerGatewayIcons.class.getClassLoader(), cacheKey, flags);
    }
}
