/*
 * Checks which icon ConnmanNetworkInfo shows for connman's services as their state, strength and
 * presence change. Through StandInNetworkDaemons each test gets an emptied connman and has its
 * manager destroyed afterwards. show settles the daemon, creates and registers a ConnmanManager
 * and a server connection state, then builds the node on the FX thread; shows compares the node's
 * first child against an icon name or a class name.
 */
package ch.schiller.services.embedded.net.ui;

import static ch.schiller.services.embedded.net.StandInNetworkDaemons.waitUntil;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.services.FxToolkit;
import ch.schiller.services.ObservableServerConnectionState;
import ch.schiller.services.embedded.net.ConnmanManager;
import ch.schiller.services.embedded.net.StandInNetworkDaemons;

import java.util.List;
import java.util.Map;

import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConnmanNetworkInfoTest extends StandInNetworkDaemons {

    /**
     * A fresh state registered in show and removed in tearDown; with it the node is expected to
     * lack the connected pseudo-class.
     */
    private final ObservableServerConnectionState serverState = new ObservableServerConnectionState();
    private ConnmanNetworkInfo info;

    @AfterEach
    void tearDown() {
        ServiceLookup.remove(serverState);
    }

    private void show() throws Exception {
        StandInNetworkDaemons.settle();
        // Assigned to the inherited field so destroyManager removes and destroys it after the
        // test.
        manager = new ConnmanManager();
        ServiceLookup.add(manager);
        ServiceLookup.add(serverState);
        // Built on the FX thread after both services are registered; services added before show
        // are read when the manager is created.
        info = FxToolkit.call(ConnmanNetworkInfo::new);
    }

    /** The icon shown: the progress indicator, or the name of the icon. */
    private boolean shows(final String icon) {
        // A Text child carries the icon name; any other child is named by its class, which is how
        // the progress indicator is recognised.
        final Node shown = info.getChildren().get(0);
        return icon.equals(shown instanceof Text ? ((Text) shown).getText() : shown.getClass().getSimpleName());
    }

    /** I6: a wired link shows the network icon; over wifi only the icon shows the signal strength. */
    @Test
    void showsTheIconOfTheMainInterface() throws Exception {
        final String cable = connman.addService("ethernet_cable", Map.of("Type", "ethernet", "Name", "Wired", "State", "online"));
        final String office = connman.addService("wifi_office",
                Map.of("Type", "wifi", "Name", "Office", "Security", List.of("psk"), "State", "ready", "Strength", (byte) 70));
        // With an online cable and a ready wifi service, the wired link wins and the plain network
        // icon shows.
        show();
        waitUntil(() -> shows("NETWORK"));
        assertFalse(info.getPseudoClassStates().contains(PseudoClass.getPseudoClass("connected")));

        // With the cable idle, wifi at strength 70 shows three quarters; 80 gives full and 19
        // empty below.
        connman.setServiceProperty(cable, "State", "idle");
        waitUntil(() -> shows("WIFI_THREE_QUARTERS"));
        connman.setServiceProperty(office, "Strength", (byte) 80);
        waitUntil(() -> shows("WIFI_FULL"));
        connman.setServiceProperty(office, "Strength", (byte) 19);
        waitUntil(() -> shows("WIFI_EMPTY"));
        // With both services idle, no link is left and the failed icon shows.
        connman.setServiceProperty(office, "State", "idle");
        waitUntil(() -> shows("NETWORK_FAILED"));
    }

    /** Connecting beats a working link; services appearing later are followed, removed ones no longer count. */
    @Test
    void followsConnectingAndServicesComingAndGoing() throws Exception {
        final String cable = connman.addService("ethernet_cable", Map.of("Type", "ethernet", "Name", "Wired", "State", "online"));
        show();
        waitUntil(() -> shows("NETWORK"));
        // A wifi service in association shows the progress indicator even while the cable is
        // online.
        final String office = connman.addService("wifi_office",
                Map.of("Type", "wifi", "Name", "Office", "Security", List.of("psk"), "State", "association", "Strength", (byte) 40));
        waitUntil(() -> shows("ProgressIndicator"));
        connman.setServiceProperty(office, "State", "configuration");
        connman.setServiceProperty(office, "State", "ready");
        waitUntil(() -> shows("NETWORK"));
        // With the cable gone, the ready wifi at strength 40 shows half.
        connman.removeService(cable);
        waitUntil(() -> shows("WIFI_HALF"));
        // With no services left, the failed icon shows.
        connman.removeService(office);
        waitUntil(() -> shows("NETWORK_FAILED"));
    }
}
