package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A script-trigger tile of a .m map, read as: a count (RandomUtil.readInt code 1), then for each
 * one tileX, tileY (readInt code 1 each) and the script path (readString code 0).
 */
public class LayerObject {
    private int tileX;
    private int tileY;
    private String scriptName;

    public static LayerObject[] read(InputStream in) {
        try {
            LayerObject[] list = new LayerObject[RandomUtil.readInt(in, 1)];
            for (int i = 0; i < list.length; i++) {
                list[i] = new LayerObject();
                list[i].tileX = RandomUtil.readInt(in, 1);
                list[i].tileY = RandomUtil.readInt(in, 1);
                list[i].scriptName = RandomUtil.readString(in, 0);
            }
            return list;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getTileX() {
        return tileX;
    }

    public int getTileY() {
        return tileY;
    }

    public String getScriptName() {
        return scriptName;
    }
}
