// Stand-in mod loader (the host's part), not the real one: Mixin's service bootstrap entry for it.
package standin.loader;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class StandinServiceBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "StandinLoader"; }
    @Override public String getServiceClassName() { return StandinMixinService.class.getName(); }
    @Override public void bootstrap() {}
}
