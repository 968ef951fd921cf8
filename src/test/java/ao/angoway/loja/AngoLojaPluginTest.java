/*
 * Drives the AngoLoja plugin along the same path the web page uses: each test builds a fresh
 * AppEmTeste, posts calls with chamar, pedir or dados, and reads the answers that reach the bridge
 * WebView. Pages made by criar are children of the layer over the content view. Tests inspect them
 * through ShadowWebView and call their clients and JavaScript interfaces by hand, standing in for
 * the engine. Timed behaviour is checked by moving the clock with esperar. Events are collected by
 * subscribing with ouvir before the action and then reading eventos for that callbackId.
 */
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
import java.util.List;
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

    /**
     * A new app per test, so the layer, the kept answers and the callbackId counter all start
     * over.
     */
    private AppEmTeste app;

    @Before
    public void iniciar() {
        app = new AppEmTeste();
    }

    /**
     * Joins each event's tipo with commas so a whole sequence is compared as one string; an event
     * without tipo adds an empty entry.
     */
    private static String tipos(List<JSONObject> eventos) {
        List<String> tipos = new ArrayList<>();
        for (JSONObject e : eventos) tipos.add(e.optString("tipo"));
        return String.join(",", tipos);
    }

    /** Runs the wrapper that correr evaluated: it starts, and the page answers through AngoWayRes. */
    private void responder(WebView wv, String resposta) throws Exception {
        ShadowWebView sombra = shadowOf(wv);
        // The wrapper declares its request number as "var __n=<int>;", possibly negative, and that
        // number is sent back so the answer reaches the call waiting for it.
        Matcher n = Pattern.compile("var __n=(-?\\d+);").matcher(sombra.getLastEvaluatedJavascript());
        assertTrue(n.find());
        // Answering the evaluation callback with the quoted marker tells the plugin the wrapper
        // started, so it waits for AngoWayRes instead of taking this value as the result.
        sombra.getLastEvaluatedJavascriptCallback().onReceiveValue("\"ANGO_INICIADO\"");
        // fim runs on a separate thread, as the engine would call it, with the number and the JSON
        // text carrying "v" for a value or "e" for an error.
        app.naPonte(wv, "AngoWayRes", "fim", Integer.parseInt(n.group(1)), resposta);
    }

    @Test
    public void criarMakesOneHiddenBrowserPagePerId() {
        WebView wv = app.criar("a");
        // A second criar with the same id adds no page: the layer still has one child afterwards.
        app.criar("a");

        assertEquals(1, app.camada().getChildCount());
        // New pages stay hidden until posicionar makes them visible.
        assertEquals(View.GONE, wv.getVisibility());
        WebSettings s = wv.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
        assertTrue(s.supportMultipleWindows());
        // The user agent must not carry the "; wv" or "Version/" markers.
        assertFalse(s.getUserAgentString().contains("; wv"));
        assertFalse(s.getUserAgentString().contains("Version/"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        for (String ponte : new String[] {"AngoWayRede", "AngoWayPronto", "AngoWayRes"}) {
            assertNotNull(shadowOf(wv).getJavascriptInterface(ponte));
        }
        // A call without id is rejected, and dados returns the rejection with message "sem id".
        assertEquals("sem id", app.dados("criar", "{}").optString("message"));
    }

    @Test
    public void abrirLoadsOnlyHttpAndAboutBlank() {
        WebView wv = app.criar("a");

        app.chamar("abrir", "{\"id\":\"a\",\"url\":\"https://loja.ao/p\"}");
        // A javascript: URL is refused, so the last loaded URL is still the https one.
        app.chamar("abrir", "{\"id\":\"a\",\"url\":\"javascript:alert(1)\"}");
        assertEquals("https://loja.ao/p", shadowOf(wv).getLastLoadedUrl());
        app.chamar("abrir", "{\"id\":\"a\",\"url\":\"about:blank\"}");
        assertEquals("about:blank", shadowOf(wv).getLastLoadedUrl());
        // An id with no page is rejected with message "sem-aba".
        assertEquals("sem-aba",
            app.dados("abrir", "{\"id\":\"b\",\"url\":\"https://loja.ao\"}").optString("message"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void posicionarPlacesThePageOverTheCssRectangleInFront() {
        WebView a = app.criar("a");
        app.criar("b");
        // The app's WebView and the layer, where they stand in the window.
        app.web.setTranslationX(6);
        app.web.setTranslationY(30);
        app.camada().setTranslationY(8);

        app.chamar("posicionar",
            "{\"id\":\"a\",\"visivel\":true,\"x\":10,\"y\":20,\"largura\":100,\"altura\":50.5}");
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) a.getLayoutParams();
        // At xhdpi (density 2) CSS values double: left 10*2 + 6 = 26, top 20*2 + 30 - 8 = 62,
        // width 100*2 = 200, height 50.5*2 = 101.
        assertEquals(Arrays.asList(20 + 6, 40 + 30 - 8, 200, 101),
            Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        assertEquals(View.VISIBLE, a.getVisibility());
        // A page that is shown moves to the front, becoming the layer's last child above "b".
        assertEquals(a, app.camada().getChildAt(1));

        app.chamar("posicionar", "{\"id\":\"a\",\"visivel\":false}");
        assertEquals(View.GONE, a.getVisibility());
    }

    @Test
    public void executarAnswersTheAwaitedValueOrTheError() throws Exception {
        WebView wv = app.criar("a");

        String valor = app.chamar("executar", "{\"id\":\"a\",\"codigo\":\"document.title;\"}");
        // The code is placed inside an awaited expression, without its trailing semicolon.
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("await (\ndocument.title\n)"));
        responder(wv, "{\"v\":\"Loja\"}");
        // A {"v":...} answer resolves the call with data.valor.
        assertEquals("Loja", app.resposta(valor).getJSONObject("data").get("valor"));

        String erro = app.chamar("executar", "{\"id\":\"a\",\"codigo\":\"x()\"}");
        responder(wv, "{\"e\":\"x is not defined\"}");
        // A {"e":...} answer also resolves, not rejects, carrying the message in data.erro.
        assertEquals("x is not defined", app.resposta(erro).getJSONObject("data").get("erro"));

        // The wrapper does not start: the code runs directly.
        String directo = app.chamar("executar", "{\"id\":\"a\",\"codigo\":\"1+1\"}");
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("1+1", shadowOf(wv).getLastEvaluatedJavascript());
        // The result text "2" is parsed as JSON, giving the number 2; correr is needed because
        // this callback runs outside any chamar.
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        app.correr();
        assertEquals(2, app.resposta(directo).getJSONObject("data").get("valor"));
    }

    @Test
    public void navigationGoesBackAndForwardOnlyWhenItCan() {
        WebView wv = app.criar("a");
        ShadowWebView sombra = shadowOf(wv);

        app.chamar("voltar", "{\"id\":\"a\"}");
        // With no history, voltar does not call goBack.
        assertEquals(0, sombra.getGoBackInvocations());
        sombra.pushEntryToHistory("https://loja.ao/1");
        sombra.pushEntryToHistory("https://loja.ao/2");
        // With two entries the page can go back once; the first avancar then moves forward, and
        // the second finds nothing ahead, so each count is 1.
        app.chamar("voltar", "{\"id\":\"a\"}");
        app.chamar("avancar", "{\"id\":\"a\"}");
        app.chamar("avancar", "{\"id\":\"a\"}");
        assertEquals(Arrays.asList(1, 1), Arrays.asList(
            sombra.getGoBackInvocations(), sombra.getGoForwardInvocations()));
        app.chamar("recarregar", "{\"id\":\"a\"}");
        assertEquals(1, sombra.getReloadInvocations());
        // parar succeeds on an existing page.
        assertTrue(app.pedir("parar", "{\"id\":\"a\"}").optBoolean("success"));
        assertEquals("sem-aba", app.dados("recarregar", "{\"id\":\"b\"}").optString("message"));
    }

    @Test
    public void zoomSetsTextZoomWithin50And300() {
        WebView wv = app.criar("a");

        app.chamar("zoom", "{\"id\":\"a\",\"fator\":1.25}");
        // The factor becomes a percentage: 1.25 gives 125.
        assertEquals(125, wv.getSettings().getTextZoom());
        app.chamar("zoom", "{\"id\":\"a\",\"fator\":5}");
        // 5 would give 500, which is clamped to 300.
        assertEquals(300, wv.getSettings().getTextZoom());
        app.chamar("zoom", "{\"id\":\"a\",\"fator\":0.2}");
        // 0.2 would give 20, which is clamped to 50.
        assertEquals(50, wv.getSettings().getTextZoom());
    }

    @Test
    public void fecharRemovesAndDestroysThePage() {
        WebView a = app.criar("a");
        app.criar("b");

        app.chamar("fechar", "{\"id\":\"a\"}");
        // Only "b" is left in the layer.
        assertEquals(1, app.camada().getChildCount());
        assertTrue(shadowOf(a).wasDestroyCalled());
        // After fechar, the id no longer has a page.
        assertEquals("sem-aba", app.dados("zoom", "{\"id\":\"a\",\"fator\":1}").optString("message"));
        // Closing an id with no page still succeeds.
        assertTrue(app.pedir("fechar", "{\"id\":\"x\"}").optBoolean("success"));
    }

    @Test
    public void capturarAnswersAScaledJpegOrEmptyImage() {
        WebView wv = app.criar("a");

        // A page with no size answers with error "imagem vazia".
        assertEquals("imagem vazia",
            app.dados("capturar", "{\"id\":\"a\"}").optString("error"));
        // The engine's frame: WebView hands setFrame to its provider, which here keeps none.
        wv.setRight(400);
        wv.setBottom(300);
        // The JPEG is read for its bounds only.
        JSONObject r = app.dados("capturar", "{\"id\":\"a\",\"largura\":100,\"qualidade\":0.5}");
        assertTrue(r.optBoolean("ok"));
        byte[] jpeg = Base64.decode(r.optString("base64"), Base64.DEFAULT);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
        // The 400x300 view comes back as 200x150, half of each side, keeping its 4:3 shape.
        assertEquals(Arrays.asList(200, 150), Arrays.asList(o.outWidth, o.outHeight));
    }

    @Test
    public void fichaEmFundoRunsOneAtATimeAndAnswersValueUrlOrTempo() throws Exception {
        // A file: URL is answered with __erro "url".
        assertEquals("url", app.dados("fichaEmFundo", "{\"url\":\"file:///x\"}").optString("__erro"));

        String primeira = app.chamar("fichaEmFundo",
            "{\"url\":\"https://loja.ao/1\",\"leitor\":\"ler()\",\"codigo\":\"ficha()\"}");
        // The second request queues: one page is in the layer, loading the first URL.
        String segunda = app.chamar("fichaEmFundo", "{\"url\":\"https://loja.ao/2\"}");
        assertEquals(1, app.camada().getChildCount());
        WebView wv = (WebView) app.camada().getChildAt(0);
        assertEquals("https://loja.ao/1", shadowOf(wv).getLastLoadedUrl());
        // The background page is fully transparent.
        assertEquals(0f, wv.getAlpha(), 0f);

        shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://loja.ao/1");
        // After onPageFinished the leitor waits 2500 ms: nothing is evaluated at 2499 ms, and
        // "ler()" runs at 2500 ms.
        app.esperar(2499);
        assertNull(shadowOf(wv).getLastEvaluatedJavascript());
        app.esperar(1);
        assertEquals("ler()", shadowOf(wv).getLastEvaluatedJavascript());
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        // After the reader answers null, another 600 ms brings a wrapped evaluation, which
        // responder answers.
        app.esperar(600);
        responder(wv, "{\"v\":{\"preco\":10}}");
        assertEquals(10, app.resposta(primeira).getJSONObject("data")
            .getJSONObject("valor").get("preco"));
        // The finished request destroys its page, and the queued one then gets a new page.
        assertTrue(shadowOf(wv).wasDestroyCalled());

        WebView seguinte = (WebView) app.camada().getChildAt(0);
        assertEquals("https://loja.ao/2", shadowOf(seguinte).getLastLoadedUrl());
        // The second page never answers, so at 25000 ms the call resolves with __erro "tempo" and
        // its page leaves the layer.
        app.esperar(24999);
        assertNull(app.resposta(segunda));
        app.esperar(1);
        assertEquals("tempo", app.resposta(segunda).getJSONObject("data").get("__erro"));
        assertEquals(0, app.camada().getChildCount());
    }

    @Test
    public void captchaAnswersTokenFailureCancelOrTimeout() throws Exception {
        String[] titulos = {"CAPTCHA_OK:tok123", "CAPTCHA_ERRO"};
        String[] esperado = {"{\"ok\":true,\"token\":\"tok123\"}", "{\"error\":\"verificação falhou\"}"};
        for (int i = 0; i < 2; i++) {
            String id = app.chamar("captcha", "{\"url\":\"https://loja.ao/c\"}");
            Dialog dialogo = ShadowDialog.getLatestDialog();
            WebView wv = (WebView) ((ViewGroup) dialogo.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("https://loja.ao/c", shadowOf(wv).getLastLoadedUrl());
            // An ordinary title is ignored; only the marker titles answer the call.
            shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, "Loja");
            shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, titulos[i]);
            app.correr();
            // "CAPTCHA_OK:tok123" gives ok with the text after the colon as the token, and
            // "CAPTCHA_ERRO" gives an error.
            assertEquals(esperado[i], app.resposta(id).getJSONObject("data").toString());
            // The dialog is dismissed after either answer.
            assertTrue(shadowOf(dialogo).hasBeenDismissed());
        }

        String cancelado = app.chamar("captcha", "{\"url\":\"https://loja.ao/c\"}");
        ShadowDialog.getLatestDialog().cancel();
        app.correr();
        // Cancelling the dialog answers with error "cancelado".
        assertEquals("cancelado", app.resposta(cancelado).getJSONObject("data").get("error"));

        String tempo = app.chamar("captcha", "{\"url\":\"https://loja.ao/c\"}");
        // With no title, 120000 ms gives "tempo esgotado".
        app.esperar(120_000);
        assertEquals("tempo esgotado", app.resposta(tempo).getJSONObject("data").get("error"));
        // The call gets exactly one answer, even after the timeout.
        assertEquals(1, app.respostas(tempo).size());
    }

    @Test
    public void gerarPdfPrintsTheHtmlOrRejectsAnEmptyOne() throws Exception {
        // An empty html is answered with ok false and error "documento inválido".
        assertEquals("{\"ok\":false,\"error\":\"documento inválido\"}",
            app.dados("gerarPdf", "{\"html\":\"\"}").toString());

        String id = app.chamar("gerarPdf", "{\"html\":\"<h1>Fatura</h1>\",\"nome\":\"fatura\"}");
        Object plugin = app.actividade.getBridge().getPlugin("AngoLoja").getInstance();
        // The plugin keeps its printing WebView in the private field pdfWeb, read here by
        // reflection.
        Field campo = AngoLojaPlugin.class.getDeclaredField("pdfWeb");
        campo.setAccessible(true);
        WebView wv = (WebView) campo.get(plugin);
        assertEquals("<h1>Fatura</h1>", shadowOf(wv).getLastLoadDataWithBaseURL().data);
        // Finishing the load of the HTML lets the call answer; correr delivers that answer.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "about:blank");
        app.correr();
        assertEquals(true, app.resposta(id).getJSONObject("data").get("ok"));
    }

    @Test
    public void limparDadosClearsCookiesAndEveryPagesCache() {
        WebView a = app.criar("a");
        WebView b = app.criar("b");
        CookieManager.getInstance().setCookie("https://loja.ao", "sessao=1");

        assertEquals(true, app.dados("limparDados", "{}").opt("ok"));
        // The cookie set before the call is gone.
        assertNull(CookieManager.getInstance().getCookie("https://loja.ao"));
        // The cache is cleared on every page, not only one.
        assertTrue(shadowOf(a).wasClearCacheCalled() && shadowOf(b).wasClearCacheCalled());
    }

    @Test
    public void pageLoadingSendsEventosAndADeadRendererRemovesThePage() throws Exception {
        // Subscribing before criar means events from the page's first load are kept.
        String evento = app.ouvir("evento");
        WebView wv = app.criar("a");
        WebViewClient cliente = shadowOf(wv).getWebViewClient();
        String url = "https://loja.ao/p";
        wv.loadUrl(url);

        cliente.doUpdateVisitedHistory(wv, url, false);
        cliente.onPageStarted(wv, url, null);
        cliente.doUpdateVisitedHistory(wv, url + "?r=1", false);
        cliente.onPageCommitVisible(wv, url);
        shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, "Loja");
        app.naPonte(wv, "AngoWayPronto", "postMessage", url);
        cliente.onPageFinished(wv, url);
        cliente.doUpdateVisitedHistory(wv, url + "#fotos", false);
        WebResourceError falha = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        cliente.onReceivedError(wv, AppEmTeste.pedido(url + "/img.png", false, false), falha);
        // The same failure is reported for a subresource and for the main frame, but only one
        // did-fail-load appears in the sequence below.
        cliente.onReceivedError(wv, AppEmTeste.pedido(url, true, false), falha);
        app.correr();

        List<JSONObject> eventos = app.eventos(evento);
        assertEquals("did-start-loading,did-start-navigation,did-navigate,page-title-updated,"
            + "dom-ready,did-stop-loading,did-navigate-in-page,did-fail-load,did-stop-loading",
            tipos(eventos));
        JSONObject navegou = eventos.get(2);
        // did-navigate carries the page id, the URL and both history flags, which are false here.
        assertEquals(Arrays.asList("a", url, false, false), Arrays.asList(navegou.get("id"),
            navegou.get("url"), navegou.get("podeTras"), navegou.get("podeFrente")));
        assertEquals("Loja", eventos.get(3).get("title"));
        assertEquals(WebViewClient.ERROR_HOST_LOOKUP, eventos.get(7).get("errorCode"));

        // A dead renderer is handled, and it is reported as the tenth event.
        assertTrue(cliente.onRenderProcessGone(wv, null));
        app.correr();
        JSONObject morto = app.eventos(evento).get(9);
        assertEquals(Arrays.asList("did-fail-load", -2), Arrays.asList(morto.get("tipo"), morto.get("errorCode")));
        // The page is also dropped from the layer, and its id then answers "sem-aba".
        assertEquals(0, app.camada().getChildCount());
        assertEquals("sem-aba", app.dados("abrir", "{\"id\":\"a\",\"url\":\"about:blank\"}").optString("message"));
    }

    @Test
    public void otherSchemesOpenOutsideOnlyOnAGesture() {
        WebView wv = app.criar("a");
        WebViewClient cliente = shadowOf(wv).getWebViewClient();

        // https and blob URLs stay in the page.
        assertFalse(cliente.shouldOverrideUrlLoading(wv, AppEmTeste.pedido("https://loja.ao", true, true)));
        assertFalse(cliente.shouldOverrideUrlLoading(wv, AppEmTeste.pedido("blob:https://loja.ao/1", true, true)));
        // Another scheme is always taken from the page, but without a gesture no activity is
        // started.
        assertTrue(cliente.shouldOverrideUrlLoading(wv, AppEmTeste.pedido("whatsapp://send?t=1", true, false)));
        assertNull(shadowOf(app.actividade).getNextStartedActivity());
        // With a gesture, the URL is handed out as an ACTION_VIEW intent.
        assertTrue(cliente.shouldOverrideUrlLoading(wv, AppEmTeste.pedido("whatsapp://send?t=1", true, true)));
        Intent aberto = shadowOf(app.actividade).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, aberto.getAction());
        assertEquals("whatsapp://send?t=1", aberto.getDataString());
    }

    @Test
    public void aNewWindowRequestBecomesNovaJanela() throws Exception {
        String novaJanela = app.ouvir("novaJanela");
        WebView wv = app.criar("a");
        // The message carries a WebViewTransport, as the engine passes it, and the client puts the
        // new window's WebView into it.
        Message mensagem = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transporte = wv.new WebViewTransport();
        mensagem.obj = transporte;

        assertTrue(shadowOf(wv).getWebChromeClient().onCreateWindow(wv, false, true, mensagem));
        WebView janela = transporte.getWebView();
        // The window's first navigation is taken over, not loaded.
        assertTrue(shadowOf(janela).getWebViewClient()
            .shouldOverrideUrlLoading(janela, AppEmTeste.pedido("https://loja.ao/promo", true, true)));
        app.correr();

        // That navigation comes out as a novaJanela event with the opener's id and the URL, and
        // the window is destroyed.
        JSONObject pedido = app.eventos(novaJanela).get(0);
        assertEquals(Arrays.asList("a", "https://loja.ao/promo"),
            Arrays.asList(pedido.get("id"), pedido.get("url")));
        assertTrue(shadowOf(janela).wasDestroyCalled());
    }

    @Test
    public void redePassesOnWhatParsesAndDropsTheRest() throws Exception {
        String rede = app.ouvir("rede");
        WebView wv = app.criar("a");
        for (String texto : new String[] {"{\"preco\":10}", "{partido", "[1,2]"}) {
            app.naPonte(wv, "AngoWayRede", "postMessage", texto);
        }

        List<JSONObject> eventos = app.eventos(rede);
        // "{partido" does not parse and is dropped, so two of the three texts pass.
        assertEquals(2, eventos.size());
        // Each passed text is wrapped with the page id, and its parsed JSON becomes dados.
        assertEquals("{\"id\":\"a\",\"dados\":{\"preco\":10}}", eventos.get(0).toString());
        // A JSON array passes as dados just like an object.
        assertEquals("[1,2]", eventos.get(1).get("dados").toString());
    }

    @Test
    public void theStartScriptRunsOnPageStartedAndSignalsDomReady() {
        WebView wv = app.criar("a");

        shadowOf(wv).getWebViewClient().onPageStarted(wv, "https://loja.ao", null);
        String script = shadowOf(wv).getLastEvaluatedJavascript();
        // The start script is guarded so it runs only in the top frame.
        assertTrue(script.startsWith("if(window.top===window){"));
        assertTrue(script.contains("document.addEventListener('DOMContentLoaded',p)"));
        // It reports readiness through AngoWayPronto, the same interface the event test calls by
        // hand to get dom-ready.
        assertTrue(script.contains("AngoWayPronto.postMessage(location.href)"));
    }
}
