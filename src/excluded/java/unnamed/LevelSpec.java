/*
 * Pairs two small counts with an OID and keeps a static registry, levels, keyed 5 through 9. In
 * each registered entry, ecCodewordsPerBlock equals its key and numBlocks is 5 times (key - 4);
 * key 7, for example, gives 7 and 15. All entries share StandardOids.defaultOid.
 */
package unnamed;

public final class LevelSpec
{
    public static final IntKeyMap levels;
    public final byte ecCodewordsPerBlock, numBlocks;
    public final AsnOid spec;

    public LevelSpec(int ecCodewordsPerBlock, int numBlocks, AsnOid spec) {
        // Both counts are stored as bytes, so they hold only values from -128 to 127.
        this.ecCodewordsPerBlock = (byte) (ecCodewordsPerBlock);
        this.numBlocks = (byte) (numBlocks);
        this.spec = spec;
    }

    static {
        AsnOid defaultSpec = StandardOids.defaultOid;
        LevelSpec level5 = new LevelSpec(5, 5, defaultSpec);
        LevelSpec level6 = new LevelSpec(6, 10, defaultSpec);
        LevelSpec level7 = new LevelSpec(7, 15, defaultSpec);
        LevelSpec level8 = new LevelSpec(8, 20, defaultSpec);
        LevelSpec level9 = new LevelSpec(9, 25, defaultSpec);
        IntKeyMap map = new IntKeyMap();
        map.put(5, level5);
        map.put(6, level6);
        map.put(7, level7);
        map.put(8, level8);
        map.put(9, level9);
        levels = map;
    }
}
