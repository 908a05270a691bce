// Stand-in for the game engine's bridge (a whole engine, not rebuilt): it keeps the JS it was sent.
package layaair.game.browser;

import java.util.ArrayList;
import java.util.List;

public class ConchJNI {
    public static final List<String> received = new ArrayList<>();

    /**
     * Only records and prints the script, whereas LayaAir's native RunJS runs it in the engine.
     */
    public static synchronized void RunJS(String script) {
        received.add(script);
        System.out.println("[engine] RunJS " + script);
    }
}
