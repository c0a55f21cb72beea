/*
 * Start-up tests. The splash screen shows the version, settles on an endpoint, and later opens the
 * organisation screen. The first test relies on the saved endpoint; the second answers the config
 * request over TLS, so the endpoint is replaced and data is downloaded before the organisations
 * open.
 */
package com.dalretia.controldepas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.dalretia.controldepas.Activities.OrganizationActivity;
import com.dalretia.controldepas.Managers.DataManager;
import com.dalretia.controldepas.Utils.Utils;

import host.Host;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;

public class StartTest extends AppTestBase {

    /**
     * Right after launch, the saved endpoint is in use and no activity has been started yet.
     * Host.next then lets the clock run until the organisation screen opens, its spinner holding a
     * single entry.
     */
    @Test
    public void withoutConfigServerUsesSavedEndpointAndOpensOrganisationsAfterDelay() throws Exception {
        ActivityController<? extends Activity> splash = Host.launch();
        assertEquals("v1.0.2", text(splash, R.id.version));
        Host.waitFor(() -> DataManager.BASE_URL.equals(server.baseUrl()));
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        ActivityController<? extends Activity> org = Host.next(splash);
        assertEquals(OrganizationActivity.class, org.get().getClass());
        assertEquals(1, spinner(org, R.id.organizationSpinner).getCount());
    }

    /**
     * The saved endpoint points at a dead port. The TLS server's config reply replaces it with the
     * race server's URL, and the downloaded data gives the spinner three entries.
     */
    @Test
    public void configReplyIsSavedAndDataDownloadedBeforeOrganisations() throws Exception {
        Utils.saveEndpoint("http://127.0.0.1:9/old/");
        server.serveTls(Paths.get("src/test/resources/tls/config-example.p12"), "changeit");

        ActivityController<? extends Activity> org = Host.next(Host.launch());
        assertEquals(server.baseUrl(), Utils.loadEndpoint());
        assertEquals(3, spinner(org, R.id.organizationSpinner).getCount());
        assertEquals("Moto Club Segre", spinner(org, R.id.organizationSpinner).getItemAtPosition(2));
    }
}
