package app.headunit;

/**
 * Built once when the class loads, so every caller shares these same two instances.
 */
public abstract class ComposeCache {
    public static final Q.a_2 pageTransitionLambda;
    public static final Q.a_2 settingsLambda;

    static {
        TextButtonLabel transition = TextButtonLabel.pageTransition;
        pageTransitionLambda = new Q.a_2(1271649081, transition, false);
        TextButtonLabel settingsContent = TextButtonLabel.settings;
        settingsLambda = new Q.a_2(-1422247109, settingsContent, false);
    }
}
