/*
 * Checks that the activity loads the bridge's local page and that a call posted under pluginId
 * AngoLoja is answered, which shows the plugin is registered.
 */
package ao.angoway.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithAngoLojaRegistered() throws Exception {
        AppEmTeste app = new AppEmTeste();

        // The local server's answer to the main-frame root request is the bundled HTML, and its
        // title and Capacitor script are checked.
        assertEquals("http://localhost", shadowOf(app.web).getLastLoadedUrl());
        WebResourceResponse inicio = app.actividade.getBridge().getLocalServer()
            .shouldInterceptRequest(AppEmTeste.pedido("http://localhost/", true, false));
        String html = new String(inicio.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<title>AngoWay</title>"));
        assertTrue(html.contains("window.Capacitor"));

        JSONObject resposta = app.pedir("criar", "{\"id\":\"a\"}");

        assertTrue(resposta.optBoolean("success"));
        ViewGroup camada = app.camada();
        // The plugin's layer hangs directly under the content view and holds only the page made
        // for id "a".
        assertEquals(app.actividade.findViewById(android.R.id.content), camada.getParent());
        assertEquals(1, camada.getChildCount());
        assertTrue(camada.getChildAt(0) instanceof WebView);
    }
}
