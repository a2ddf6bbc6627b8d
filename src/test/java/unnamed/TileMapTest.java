/*
 * Loads /map/t.ini with TileMap, calling loadMap and then parseSection for sections 0 to 3. It
 * checks the layers, tile sets, tiles and objects that result. Map entries are captured by a
 * MapLoader that logs each call.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileMapTest {

    /**
     * Map images need a device, so one is set up before any test in the class.
     */
    @BeforeClass
    public static void device() {
        TestDevice.init();
    }

    @Test
    public void readsLayersTileSetsAndObjects() {
        final StringBuffer entries = new StringBuffer();
        TileMap map = new TileMap();
        map.setLoader(new MapLoader() {
            // Each call appends its fields with no separator between calls, so the final string
            // also shows that exactly one entry was loaded.
            public boolean loadEntry(int type, int id, int x, int y, String param, int flag) {
                entries.append(type + " " + id + " " + x + " " + y + " " + param + " " + flag);
                return true;
            }
        });
        // the load steps of GameScene
        assertTrue(map.loadMap("/map/t.ini"));
        for (int i = 0; i < 4; i++) {
            assertTrue(map.parseSection(i));
        }
        // The fifth call is expected to return false.
        assertFalse(map.parseSection(4));

        assertEquals(32, map.widthPx);
        assertEquals(2, map.getLayerCount());
        // Two layers are counted, yet layer 1 is null.
        assertNull(map.getLayer(1));
        TileLayer layer = map.getLayer(0);
        assertEquals(2, layer.getTransform(layer.getCell(1, 1)));
        assertEquals(2, map.getTileSet(0).tileImages.length);
        assertTrue(map.getTile(0, 0, 0).isPassable());
        assertFalse(map.getTile(0, 1, 0).isPassable());
        assertEquals(5, map.getTile(0, 1, 1).getHeight());
        assertNull(map.getTile(0, 0, 1));

        assertEquals("4 3 40 50 a,b 7", entries.toString());
        // Objects come back as an array, here holding one door object.
        LayerObject[] objects = map.getLayerObjects();
        assertEquals(1, objects.length);
        assertEquals(1, objects[0].getTileX());
        assertEquals("/s/door", objects[0].getScriptName());
    }
}
