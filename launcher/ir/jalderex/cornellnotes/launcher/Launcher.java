/*
 * The start program: `mvn -q test-compile exec:java`. It starts the local stand-in servers of
 * stubs/, points the app's settings at them, then runs AppWindow (the real MainActivity under
 * Robolectric) through JUnitCore and exits, since Robolectric leaves a non-daemon thread behind.
 */
package ir.jalderex.cornellnotes.launcher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Launcher {
    private Launcher() {}

    static final String GATEWAY_KEY = "local-gateway-key";

    public static void main(String[] args) throws Exception {
        // Stand-in servers; AppWindow points the app's settings at them.
        ir.jalderex.cornellnotes.stubs.gateway.ModelGateway gateway =
                ir.jalderex.cornellnotes.stubs.gateway.ModelGateway.start(GATEWAY_KEY);
        System.setProperty("jozvesho.gateway.url", gateway.baseUrl());
        ir.jalderex.cornellnotes.stubs.keystore.AndroidKeyStoreStandIn.install();
        System.setProperty("jazve.social.url", ir.jalderex.cornellnotes.stubs.community.CommunityServer.start());
        Result result = new JUnitCore().run(AppWindow.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTestHeader());
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
