package ao.angoway.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the app under Robolectric and plays its web page: posts calls to Capacitor's
 * "androidBridge" interface and keeps every answer that reaches the bridge WebView.
 */
public class AppEmTeste {
    public final MainActivity actividade;
    public final WebView web;
    private final List<JSONObject> respostas = new ArrayList<>();
    private String ultimoScript;
    private int proximoId = 1;

    /** Capacitor's "CapacitorPlugins" thread, where the plugin's methods are called. */
    private final ShadowLooper plugins;

    public AppEmTeste() {
        actividade = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = actividade.getBridge().getWebView();
        try {
            Field fio = Bridge.class.getDeclaredField("handlerThread");
            fio.setAccessible(true);
            plugins = shadowOf(((HandlerThread) fio.get(actividade.getBridge())).getLooper());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Posts a call to the plugin as the page does; returns its callbackId. */
    public String chamar(String metodo, String opcoes) {
        String id = String.valueOf(proximoId++);
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"AngoLoja\","
                + "\"methodName\":\"" + metodo + "\",\"options\":" + opcoes + "}");
        correr();
        return id;
    }

    /** Calls and returns the answer (fromNative's object), or null when none came. */
    public JSONObject pedir(String metodo, String opcoes) {
        return resposta(chamar(metodo, opcoes));
    }

    /** The data that a call resolved with, or its rejection's message. */
    public JSONObject dados(String metodo, String opcoes) {
        JSONObject r = pedir(metodo, opcoes);
        return r.optBoolean("success") ? r.optJSONObject("data") : r.optJSONObject("error");
    }

    /** Creates a page as the web page does; returns its WebView, the layer's newest child. */
    public WebView criar(String id) {
        chamar("criar", "{\"id\":\"" + id + "\"}");
        return (WebView) camada().getChildAt(camada().getChildCount() - 1);
    }

    /** Calls a page's JavaScript interface as the engine does, on a thread of its own. */
    public void naPonte(WebView pagina, String ponte, String metodo, Object... args)
            throws Exception {
        Object alvo = shadowOf(pagina).getJavascriptInterface(ponte);
        for (Method m : alvo.getClass().getMethods()) {
            if (!m.getName().equals(metodo)) continue;
            m.setAccessible(true);
            Thread fio = new Thread(() -> {
                try {
                    m.invoke(alvo, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }, "JavaBridge");
            fio.start();
            fio.join();
        }
        correr();
    }

    /** The last answer to a call. */
    public JSONObject resposta(String callbackId) {
        List<JSONObject> todas = respostas(callbackId);
        return todas.isEmpty() ? null : todas.get(todas.size() - 1);
    }

    /** Every answer to a call, as a listener's call gets one for each event. */
    public List<JSONObject> respostas(String callbackId) {
        List<JSONObject> delas = new ArrayList<>();
        for (JSONObject r : respostas) {
            if (callbackId.equals(r.optString("callbackId"))) delas.add(r);
        }
        return delas;
    }

    /** Subscribes to a plugin event as addListener does; returns the callbackId its data come to. */
    public String ouvir(String evento) {
        return chamar("addListener", "{\"eventName\":\"" + evento + "\"}");
    }

    /** The data of each event that reached a listener. */
    public List<JSONObject> eventos(String callbackId) {
        List<JSONObject> dados = new ArrayList<>();
        for (JSONObject r : respostas(callbackId)) dados.add(r.optJSONObject("data"));
        return dados;
    }

    /** The layer over android.R.id.content where the plugin keeps its pages. */
    public ViewGroup camada() {
        ViewGroup conteudo = actividade.findViewById(android.R.id.content);
        return (ViewGroup) conteudo.getChildAt(conteudo.getChildCount() - 1);
    }

    /** A request as the engine hands it to the WebViewClient. */
    public static WebResourceRequest pedido(String url, boolean principal, boolean gesto) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesto; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Runs Capacitor's plugin thread and the main looper until both are idle, one main task at
        a time, keeping each answer evaluated on the bridge WebView. */
    public void correr() {
        do {
            plugins.idle();
            while (!shadowOf(getMainLooper()).isIdle()) {
                shadowOf(getMainLooper()).runOneTask();
                String script = shadowOf(web).getLastEvaluatedJavascript();
                if (script != null && script != ultimoScript) {
                    ultimoScript = script;
                    String inicio = "window.Capacitor.fromNative(";
                    if (script.startsWith(inicio)) {
                        try {
                            respostas.add(new JSONObject(
                                script.substring(inicio.length(), script.length() - 1)));
                        } catch (Exception e) {
                            throw new AssertionError(script, e);
                        }
                    }
                }
            }
        } while (!plugins.isIdle());
    }

    /** Lets the time pass, running each task as it falls due. */
    public void esperar(long ms) {
        long fim = SystemClock.uptimeMillis() + ms;
        correr();
        long proxima;
        while ((proxima = shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis()) > 0
                && proxima <= fim) {
            ShadowSystemClock.advanceBy(proxima - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
            correr();
        }
        ShadowSystemClock.advanceBy(fim - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        correr();
    }
}
