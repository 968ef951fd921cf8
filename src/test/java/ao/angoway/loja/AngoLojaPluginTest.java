package ao.angoway.loja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import ao.angoway.app.AppEmTeste;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AngoLojaPluginTest {

    private AppEmTeste app;

    @Before
    public void iniciar() {
        app = new AppEmTeste();
    }

    /** A request as the engine hands it to the WebViewClient. */
    private static WebResourceRequest pedido(String url, boolean principal, boolean gesto) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesto; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static String tipos(List<JSONObject> eventos) {
        List<String> tipos = new ArrayList<>();
        for (JSONObject e : eventos) tipos.add(e.optString("tipo"));
        return String.join(",", tipos);
    }

    /** Runs the wrapper that correr evaluated: it starts, and the page answers through AngoWayRes. */
    private void responder(WebView wv, String resposta) throws Exception {
        ShadowWebView sombra = shadowOf(wv);
        Matcher n = Pattern.compile("var __n=(-?\\d+);").matcher(sombra.getLastEvaluatedJavascript());
        assertTrue(n.find());
        sombra.getLastEvaluatedJavascriptCallback().onReceiveValue("\"ANGO_INICIADO\"");
        Object res = sombra.getJavascriptInterface("AngoWayRes");
        app.naPonte(() -> {
            try {
                res.getClass().getMethod("fim", int.class, String.class)
                    .invoke(res, Integer.parseInt(n.group(1)), resposta);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void criarMakesOneHiddenBrowserPagePerId() {
        WebView wv = app.criar("a");
        app.criar("a");

        assertEquals(1, app.camada().getChildCount());
        assertEquals(View.GONE, wv.getVisibility());
        WebSettings s = wv.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
        assertTrue(s.supportMultipleWindows());
        assertFalse(s.getUserAgentString().contains("; wv"));
        assertFalse(s.getUserAgentString().contains("Version/"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        for (String ponte : new String[] {"AngoWayRede", "AngoWayPronto", "AngoWayRes"}) {
            assertNotNull(shadowOf(wv).getJavascriptInterface(ponte));
        }
        assertEquals("sem id", app.dados("criar", "{}").optString("message"));
    }

    @Test
    public void abrirLoadsOnlyHttpAndAboutBlank() {
        WebView wv = app.criar("a");

        app.chamar("abrir", "{\"id\":\"a\",\"url\":\"https://loja.ao/p\"}");
        app.chamar("abrir", "{\"id\":\"a\",\"url\":\"javascript:alert(1)\"}");
        assertEquals("https://loja.ao/p", shadowOf(wv).getLastLoadedUrl());
        app.chamar("abrir", "{\"id\":\"a\",\"url\":\"about:blank\"}");
        assertEquals("about:blank", shadowOf(wv).getLastLoadedUrl());
        assertEquals("sem-aba",
            app.dados("abrir", "{\"id\":\"b\",\"url\":\"https://loja.ao\"}").optString("message"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void posicionarPlacesThePageOverTheCssRectangleInFront() {
        WebView a = app.criar("a");
        app.criar("b");

        app.chamar("posicionar",
            "{\"id\":\"a\",\"visivel\":true,\"x\":10,\"y\":20,\"largura\":100,\"altura\":50.5}");
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) a.getLayoutParams();
        int[] web = new int[2];
        int[] camada = new int[2];
        app.web.getLocationInWindow(web);
        app.camada().getLocationInWindow(camada);
        assertEquals(Arrays.asList(20 + web[0] - camada[0], 40 + web[1] - camada[1], 200, 101),
            Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        assertEquals(View.VISIBLE, a.getVisibility());
        assertEquals(a, app.camada().getChildAt(1));

        app.chamar("posicionar", "{\"id\":\"a\",\"visivel\":false}");
        assertEquals(View.GONE, a.getVisibility());
    }

    @Test
    public void executarAnswersTheAwaitedValueOrTheError() throws Exception {
        WebView wv = app.criar("a");

        String valor = app.chamar("executar", "{\"id\":\"a\",\"codigo\":\"document.title;\"}");
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("await (\ndocument.title\n)"));
        responder(wv, "{\"v\":\"Loja\"}");
        assertEquals("Loja", app.resposta(valor).getJSONObject("data").get("valor"));

        String erro = app.chamar("executar", "{\"id\":\"a\",\"codigo\":\"x()\"}");
        responder(wv, "{\"e\":\"x is not defined\"}");
        assertEquals("x is not defined", app.resposta(erro).getJSONObject("data").get("erro"));

        // The wrapper does not start: the code runs directly.
        String directo = app.chamar("executar", "{\"id\":\"a\",\"codigo\":\"1+1\"}");
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("1+1", shadowOf(wv).getLastEvaluatedJavascript());
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        app.correr();
        assertEquals(2, app.resposta(directo).getJSONObject("data").get("valor"));
    }

    @Test
    public void navigationGoesBackAndForwardOnlyWhenItCan() {
        WebView wv = app.criar("a");
        ShadowWebView sombra = shadowOf(wv);

        app.chamar("voltar", "{\"id\":\"a\"}");
        assertEquals(0, sombra.getGoBackInvocations());
        sombra.pushEntryToHistory("https://loja.ao/1");
        sombra.pushEntryToHistory("https://loja.ao/2");
        app.chamar("voltar", "{\"id\":\"a\"}");
        app.chamar("avancar", "{\"id\":\"a\"}");
        app.chamar("avancar", "{\"id\":\"a\"}");
        assertEquals(Arrays.asList(1, 1), Arrays.asList(
            sombra.getGoBackInvocations(), sombra.getGoForwardInvocations()));
        app.chamar("recarregar", "{\"id\":\"a\"}");
        assertEquals(1, sombra.getReloadInvocations());
        assertTrue(app.pedir("parar", "{\"id\":\"a\"}").optBoolean("success"));
        assertEquals("sem-aba", app.dados("recarregar", "{\"id\":\"b\"}").optString("message"));
    }

    @Test
    public void zoomSetsTextZoomWithin50And300() {
        WebView wv = app.criar("a");

        app.chamar("zoom", "{\"id\":\"a\",\"fator\":1.25}");
        assertEquals(125, wv.getSettings().getTextZoom());
        app.chamar("zoom", "{\"id\":\"a\",\"fator\":5}");
        assertEquals(300, wv.getSettings().getTextZoom());
        app.chamar("zoom", "{\"id\":\"a\",\"fator\":0.2}");
        assertEquals(50, wv.getSettings().getTextZoom());
    }

    @Test
    public void fecharRemovesAndDestroysThePage() {
        WebView a = app.criar("a");
        app.criar("b");

        app.chamar("fechar", "{\"id\":\"a\"}");
        assertEquals(1, app.camada().getChildCount());
        assertTrue(shadowOf(a).wasDestroyCalled());
        assertEquals("sem-aba", app.dados("zoom", "{\"id\":\"a\",\"fator\":1}").optString("message"));
        assertTrue(app.pedir("fechar", "{\"id\":\"x\"}").optBoolean("success"));
    }

    @Test
    public void capturarAnswersAScaledJpegOrEmptyImage() {
        WebView wv = app.criar("a");

        assertEquals("imagem vazia",
            app.dados("capturar", "{\"id\":\"a\"}").optString("error"));
        // The engine's frame: WebView hands setFrame to its provider, which here keeps none.
        wv.setRight(400);
        wv.setBottom(300);
        JSONObject r = app.dados("capturar", "{\"id\":\"a\",\"largura\":100,\"qualidade\":0.5}");
        assertTrue(r.optBoolean("ok"));
        byte[] jpeg = Base64.decode(r.optString("base64"), Base64.DEFAULT);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
        assertEquals(Arrays.asList(200, 150), Arrays.asList(o.outWidth, o.outHeight));
    }
}
