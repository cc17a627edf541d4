// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.block.material;

public class Material {
    public static final Material air = new Material("air", false, false);
    public static final Material stone = new Material("stone", true, false);
    public static final Material dirt = new Material("dirt", true, false);
    public static final Material grass = new Material("grass", true, false);
    public static final Material sand = new Material("sand", true, false);
    public static final Material wood = new Material("wood", true, false);
    public static final Material leaves = new Material("leaves", true, false);
    public static final Material plant = new Material("plant", false, false);
    public static final Material water = new Material("water", false, true);

    public final String name;
    private final boolean blocksMotion;
    /**
     * The liquid flag is stored, but no getter reads it, while the game's Material answers
     * isLiquid().
     */
    private final boolean liquid;

    public Material(String name, boolean blocksMotion, boolean liquid) {
        this.name = name;
        this.blocksMotion = blocksMotion;
        this.liquid = liquid;
    }

    public boolean blocksMotion() {
        return this.blocksMotion;
    }
}
