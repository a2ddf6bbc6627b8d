package unnamed;

/**
 * Scene-event listener: a scene reports to it when it ends or when a choice is made.
 */
public interface SceneListener {
    void onSceneEvent(int sceneId, int code, int value, String text);
}
