package com.seldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.seldanix.service_client.ICastLinkerServiceProxy;
import com.seldanix.service_client.LocalDexLibInfo;
import com.seldanix.service_client.SeldaNixTvBridgeClient;
import com.seldanix.service_server_core.ContentsRegistryMapReceiverPin;
import com.seldanix.stubs.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.chromium.content.browser.service_public.R;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BridgeClientTest extends BridgeTestBase {
    Path clientLib = Path.of(new LocalDexLibInfo(activity, 2).getLibPath());
    Path hallLib() { return hall.file("/dex/seldanix_sdk_core_server.dex").toPath(); }

    @Test
    public void connectsInActivity() throws Exception {
        connect(LIB_V2);
        waitFor(() -> hall.mServer != null);
        // Exactly one init callback, so the connection was not made twice.
        assertEquals(1, inited);
        assertSame(client, SeldaNixTvBridgeClient.getInstance(activity));
        // The revision from the client's hello is recorded in the content registry.
        assertEquals("1.0.0", ContentsRegistryMapReceiverPin.getContentInfo(activity.getPackageName()).getStringValue("TvRevision"));
        assertTrue(client.getLibInfo().contains("\"VersionCode\":\"2\""));
        assertEquals("0.0.0.2", client.getServiceVerName());
    }

    @Test
    public void connectsInServiceOnlyWhenAskedOnceAutoConnectIsOff() throws Exception {
        hall = Host.installHall(RuntimeEnvironment.getApplication(), LIB_V2);
        client = SeldaNixTvBridgeClient.createSeldaNixTvBridgeInService(hall, "pair", null, () -> inited++);
        client.disableAutoConnectToService();
        // The real sleep plus two seconds of looper time give any automatic connect its chance, so
        // inited staying 0 shows that none happened.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, inited);
        client.manualConnectToService();
        waitFor(() -> inited == 1);
        assertSame(client, SeldaNixTvBridgeClient.getInstance(hall));
    }

    @Test
    public void newerClientLibraryIsSentToTheServiceWhichRestarts() throws Exception {
        Files.writeString(clientLib, LIB_V2);
        hall = Host.installHall(RuntimeEnvironment.getApplication(), "{\"VersionCode\":\"1\"}");
        // Binding and loading first makes the service run version 1 before the client with version
        // 2 connects.
        ICastLinkerServiceProxy.Stub.asInterface(hall.onBind(null)).loadLibrary();
        connect(null);
        // One kill shows the service restarted after it took the client's newer library.
        assertEquals(1, hall.mKillCount);
        assertEquals(LIB_V2, Files.readString(hallLib()));
        assertNotNull(hall.mServer);
    }

    @Test
    public void newerServiceLibraryIsFetchedAndAsksForRestart() throws Exception {
        connect(LIB_V2);
        hall.setLibrary("{\"VersionCode\":\"3\",\"VersionName\":\"1.0.3\"}");
        client.disconnectFromService();
        client.manualConnectToService();
        // The client reconnects and must report the version name of the newly set library.
        waitFor(() -> client.getServiceVerName().equals("1.0.3"));
        // After the fetch, the client's library file matches the service's.
        assertEquals(Files.readString(hallLib()), Files.readString(clientLib));
        assertEquals(activity.getString(R.string.Client_Restartapp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLibraryFetchKeepsTheOldLibraryInfo() throws Exception {
        // A directory at the path of the new copy makes writing that copy fail.
        Files.createDirectories(Path.of(clientLib + "_new")); // the copy can't write its file
        connect("{\"VersionCode\":\"3\",\"VersionName\":\"1.0.3\"}");
        // The reported name is still the one from before the failed fetch.
        assertEquals("0.0.0.2", client.getServiceVerName());
    }

    @Test
    public void destroyingTheActivityEndsTheBridge() throws Exception {
        connect(LIB_V2);
        controller.pause().stop().destroy();
        // Destroying the activity without a shutdown notice must log at least one crash record.
        waitFor(() -> userLogs("\"action\":303") > 0);
    }
}
