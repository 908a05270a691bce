// Stand-in for the game engine's bridge (a whole engine, not rebuilt): it keeps the callbacks that
// were sent to JS, as "Class.method(value)", in ConchJNI.received.
package layaair.game.browser;

public class ExportJavaFunction {
    /**
     * Only records the call as text, whereas LayaAir hands the value back to the engine's JS.
     */
    public static void CallBackToJS(Class<?> target, String method, Object value) {
        String call = target.getSimpleName() + "." + method + "(" + value + ")";
        synchronized (ConchJNI.class) {
            ConchJNI.received.add(call);
        }
        System.out.println("[engine] CallBackToJS " + call);
    }
}
