package unnamed;

/**
 * An object fixed on the map: box, door, breakable, vehicle or mover. Category 2 tells it apart
 * from NPCs (category 1) in GameScene.buildingRef; findByType matches the id field.
 */
public class Building extends Actor {
    // box sprite and image used by the addBox command
    public static String[] spriteNames = { "/box.sprite" };
    public static String[] imageNames = { "/box.png" };
    // 4 vehicle, 2/12 breakable, 5 moving to targetX/targetY, 6 timed, 7/10 map building
    public byte type;
    // script run with label "main" on interaction or when broken
    public String scriptName;
    // the single action a mover keeps while it moves
    public byte frameStart;
    public byte frameEnd;

    public Building(GameScene scene, int id) {
        super(scene);
        this.id = (short)id;
        this.category = 2;
        // hits left; a vehicle can be boarded while it is above 0 (toggleMap sets 1 on leaving)
        this.hitPoints = 1;
    }
}
