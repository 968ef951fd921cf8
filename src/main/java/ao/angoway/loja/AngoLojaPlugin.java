package ao.angoway.loja;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Navegador nativo do Movel.
 *
 * Cada pagina corre num WebView proprio, com a identidade de um
 * navegador comum (sem a marca "wv" no user agent). Os WebViews vivem
 * numa camada sobreposta a janela principal. Os scripts do AngoWay
 * correm nas proprias paginas e os eventos chegam por esta ponte.
 */
@CapacitorPlugin(name = "AngoLoja")
public class AngoLojaPlugin extends Plugin {

    /** Le um script de assets/public/movel/; devolve vazio se falhar. */
    private String lerScript(String nome) {
        try (InputStream in = getContext().getAssets().open("public/movel/" + nome)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bloco = new byte[16384];
            int n;
            while ((n = in.read(bloco)) > 0) out.write(bloco, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception ignorado) {
            return "";
        }
    }

    /** Script de inicio de cada documento de topo, montado uma vez e
        guardado. Cada script corre protegido por try/catch. */
    private String scriptInicio;

    private String scriptInicio() {
        if (scriptInicio != null) return scriptInicio;
        StringBuilder scripts = new StringBuilder();
        String[] restantes = {
            "webview-performance-optimizer.js",
            "angowayxxp.js",
            "site-loading-monitor.js"
        };
        for (String nome : restantes) {
            String ficheiro = lerScript(nome);
            if (!ficheiro.isEmpty())
                scripts.append("try{\n").append(ficheiro).append("\n}catch(e){}\n;\n");
        }
        // A escuta corre logo no inicio do documento; os restantes
        // scripts correm quando o DOM fica pronto, e a seguir avisa-se
        // o lado nativo por AngoWayPronto.
        scriptInicio = "if(window.top===window){" + lerScript("escuta.js")
            + "\n;(function(){var feito=false;function p(){if(feito)return;feito=true;"
            + scripts
            + "try{AngoWayPronto.postMessage(location.href)}catch(e){}}"
            + "if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',p);"
            + "else p();})();}";
        return scriptInicio;
    }

    /** Uma pagina da loja. */
    private static class Pagina {
        final String id;
        final WebView web;
        String ultimoUrl = "";
        boolean carregando = false;
        /** Ultima janela nova que a pagina abriu; destruida com ela. */
        WebView janela;

        Pagina(String id, WebView web) {
            this.id = id;
            this.web = web;
        }
    }

    private final Map<String, Pagina> paginas = new HashMap<>();
    private final Handler principal = new Handler(Looper.getMainLooper());
    /** Camada sobreposta ao conteudo da actividade, onde moram os WebViews. */
    private FrameLayout camada;

    private FrameLayout camada() {
        if (camada == null) {
            camada = new FrameLayout(getContext());
            camada.setClickable(false);
            ViewGroup raiz = act().findViewById(android.R.id.content);
            raiz.addView(camada, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return camada;
    }

    private Activity act() {
        return getActivity();
    }

    /** Envia um evento de navegacao da pagina ao lado JS ("evento"). */
    private void emitir(Pagina p, String tipo, JSObject extra) {
        JSObject dados = extra != null ? extra : new JSObject();
        dados.put("id", p.id);
        dados.put("tipo", tipo);
        String url = p.web.getUrl();
        dados.put("url", url != null ? url : p.ultimoUrl);
        dados.put("podeTras", p.web.canGoBack());
        dados.put("podeFrente", p.web.canGoForward());
        notifyListeners("evento", dados);
    }

    private Pagina pagina(PluginCall chamada) {
        Pagina p = paginas.get(chamada.getString("id", ""));
        if (p == null) {
            chamada.reject("sem-aba");
        }
        return p;
    }

    // --- CONFIGURACAO ---

    /** Configura um WebView como navegador normal: sem a marca "wv" e
        sem o sufixo Version/x no user agent, com os cookies de
        terceiros ligados. */
    private void configurar(WebView wv) {
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(true);

        // A identidade de navegador normal.
        String ua = s.getUserAgentString()
            .replace("; wv)", ")")
            .replaceAll("Version/\\d+\\.\\d+ ", "");
        s.setUserAgentString(ua);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);

    }

    // --- METODOS ---

    /** Cria um WebView para um id; fica oculto ate ser posicionado. */
    @PluginMethod
    public void criar(PluginCall chamada) {
        String id = chamada.getString("id");
        if (id == null) { chamada.reject("sem id"); return; }
        principal.post(() -> {
            if (paginas.containsKey(id)) { chamada.resolve(); return; }
            WebView wv = new WebView(getContext());
            configurar(wv);

            Pagina pagina = new Pagina(id, wv);
            // Ponte de rede dos scripts da pagina.
            wv.addJavascriptInterface(new Ponte(pagina), "AngoWayRede");
            // Sinal "DOM pronto" do script de inicio.
            wv.addJavascriptInterface(new Pronto(pagina), "AngoWayPronto");
            // Respostas dos codigos corridos na pagina.
            wv.addJavascriptInterface(new Respostas(), "AngoWayRes");

            // Injecta o script de inicio em cada documento, quando o
            // WebView o suporta; caso contrario corre em onPageStarted.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                WebViewCompat.addDocumentStartJavaScript(wv, scriptInicio(),
                    Collections.singleton("*"));
            }

            wv.setWebViewClient(new ClienteLoja(pagina));
            wv.setWebChromeClient(new ChromeLoja(pagina));
            wv.setVisibility(View.GONE);

            paginas.put(id, pagina);
            // 1x1 px; o tamanho real chega com posicionar.
            FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(1, 1);
            camada().addView(wv, lp);
            chamada.resolve();
        });
    }

    /** Abre um URL http(s) ou about:blank na pagina. */
    @PluginMethod
    public void abrir(PluginCall chamada) {
        String url = chamada.getString("url", "");
        principal.post(() -> {
            Pagina p = pagina(chamada);
            if (p == null) return;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                p.web.loadUrl(url);
            } else if ("about:blank".equals(url)) {
                p.web.loadUrl("about:blank");
            }
            chamada.resolve();
        });
    }

    /** Coloca a pagina sobre a area indicada (coordenadas CSS da janela
        da aplicacao) ou oculta-a. */
    @PluginMethod
    public void posicionar(PluginCall chamada) {
        principal.post(() -> {
            Pagina p = pagina(chamada);
            if (p == null) return;
            boolean visivel = Boolean.TRUE.equals(
                chamada.getBoolean("visivel", false));
            if (visivel) {
                float d = getContext().getResources().getDisplayMetrics().density;
                int[] origemApp = new int[2];
                int[] origemCamada = new int[2];
                getBridge().getWebView()
                    .getLocationInWindow(origemApp);
                camada().getLocationInWindow(origemCamada);
                double cx = chamada.getDouble("x", 0.0);
                double cy = chamada.getDouble("y", 0.0);
                double cl = chamada.getDouble("largura", 0.0);
                double ca = chamada.getDouble("altura", 0.0);
                // Pixeis CSS convertidos em pixeis do ecras, somando a
                // origem da janela da aplicacao e descontando a da camada.
                int esq = Math.round((float) (cx * d))
                    + origemApp[0] - origemCamada[0];
                int topo = Math.round((float) (cy * d))
                    + origemApp[1] - origemCamada[1];
                int larg = Math.round((float) (cl * d));
                int alt = Math.round((float) (ca * d));
                FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(larg, alt);
                lp.leftMargin = esq;
                lp.topMargin = topo;
                p.web.setLayoutParams(lp);
                p.web.bringToFront();
            }
            p.web.setVisibility(visivel ? View.VISIBLE : View.GONE);
            chamada.resolve();
        });
    }

    /** Retira os ';' finais, para a expressao caber dentro dos parenteses. */
    private static String semPontoVirgula(String expressao) {
        String e = expressao.trim();
        while (e.endsWith(";")) e = e.substring(0, e.length() - 1).trim();
        return e;
    }

    private interface Resultado {
        void feito(Object valor, String erro);
    }

    /** Numeros dos pedidos em espera, imprevisiveis entre paginas. */
    private final SecureRandom aleatorio = new SecureRandom();
    private final Map<Integer, Resultado> esperas =
        Collections.synchronizedMap(new HashMap<>());

    /** Corre o codigo como expressao assincrona; o resultado volta por
        AngoWayRes.fim. Se o invólucro nao arrancar, corre o codigo
        directamente e devolve o valor do evaluateJavascript. */
    private void correr(WebView webview, String codigo, Resultado resultado) {
        int n;
        do {
            n = aleatorio.nextInt();
        } while (esperas.putIfAbsent(n, resultado) != null);
        final int pedido = n;
        String expr = "(function(){var __n=" + n + ";(async function(){try{"
            + "var __v=await (\n" + semPontoVirgula(codigo)
            + "\n);AngoWayRes.fim(__n,JSON.stringify({v:__v===undefined?null:__v}))"
            + "}catch(e){AngoWayRes.fim(__n,JSON.stringify({e:String(e&&e.message||e)}))}})();"
            + "return 'ANGO_INICIADO'})()";
        webview.evaluateJavascript(expr, sinal -> {
            if (sinal != null && sinal.contains("ANGO_INICIADO")) {
                return;
            }
            esperas.remove(pedido);
            webview.evaluateJavascript(codigo, bruto -> resultado.feito(lerJson(bruto), null));
        });
    }

    private static Object lerJson(String texto) {
        if (texto == null || "null".equals(texto) || "undefined".equals(texto)) {
            return JSONObject.NULL;
        }
        try {
            return new JSONTokener(texto).nextValue();
        } catch (Exception ignorado) {
            return JSONObject.NULL;
        }
    }

    private static JSObject comValor(Object valor) {
        JSObject resposta = new JSObject();
        resposta.put("valor", valor == null ? JSONObject.NULL : valor);
        return resposta;
    }

    /** Recebe o valor assincrono vindo da pagina. */
    private class Respostas {
        @JavascriptInterface
        public void fim(int n, String bruto) {
            Resultado resultado = esperas.remove(n);
            if (resultado == null) return;
            // Chega pela thread da ponte; o resultado segue na principal,
            // onde os WebViews podem ser mexidos.
            principal.post(() -> {
                try {
                    JSONObject o = new JSONObject(bruto);
                    if (o.has("e")) resultado.feito(null, o.optString("e"));
                    else resultado.feito(o.opt("v"), null);
                } catch (Exception e) {
                    resultado.feito(null, "resposta inválida");
                }
            });
        }
    }

    /** Executa JavaScript na pagina e devolve o valor ou o erro. */
    @PluginMethod
    public void executar(PluginCall chamada) {
        String codigo = chamada.getString("codigo", "");
        principal.post(() -> {
            Pagina p = pagina(chamada);
            if (p == null) return;
            correr(p.web, codigo, (valor, erro) -> {
                if (erro != null) {
                    JSObject e = new JSObject();
                    e.put("erro", erro);
                    chamada.resolve(e);
                } else {
                    chamada.resolve(comValor(valor));
                }
            });
        });
    }

    @PluginMethod
    public void recarregar(PluginCall chamada) {
        principal.post(() -> {
            Pagina p = pagina(chamada);
            if (p == null) return;
            p.web.reload();
            chamada.resolve();
        });
    }

    @PluginMethod
    public void voltar(PluginCall chamada) {
        principal.post(() -> {
            Pagina p = pagina(chamada);
            if (p == null) return;
            if (p.web.canGoBack()) p.web.goBack();
            chamada.resolve();
        });
    }

    @PluginMethod
    public void avancar(PluginCall chamada) {
        principal.post(() -> {
            Pagina p = pagina(chamada);
            if (p == null) return;
            if (p.web.canGoForward()) p.web.goForward();
            chamada.resolve();
        });
    }

    @PluginMethod
    public void parar(PluginCall chamada) {
        principal.post(() -> {
            Pagina p = pagina(chamada);
            if (p == null) return;
            p.web.stopLoading();
            chamada.resolve();
        });
    }

    /** Zoom em fatores (1 = 100%): convertido no textZoom do WebView,
        limitado entre 50% e 300%. */
    @PluginMethod
    public void zoom(PluginCall chamada) {
        double fator = chamada.getDouble("fator", 1.0);
        principal.post(() -> {
            Pagina p = pagina(chamada);
            if (p == null) return;
            int pct = (int) Math.round(Math.max(50, Math.min(300, fator * 100)));
            p.web.getSettings().setTextZoom(pct);
            chamada.resolve();
        });
    }

    /** Fecha e destroi o WebView da pagina. */
    @PluginMethod
    public void fechar(PluginCall chamada) {
        principal.post(() -> {
            Pagina p = paginas.remove(chamada.getString("id", ""));
            if (p != null) {
                p.web.stopLoading();
                camada().removeView(p.web);
                p.web.destroy();
                if (p.janela != null) p.janela.destroy();
            }
            chamada.resolve();
        });
    }

    /** Captura o que esta pintado na pagina como JPEG em base64,
        redimensionado para a largura pedida (200 a 1600 px). Com o
        WebView sem tamanho devolve "imagem vazia". */
    @PluginMethod
    public void capturar(PluginCall chamada) {
        double largura = chamada.getDouble("largura", 900.0);
        double qualidade = chamada.getDouble("qualidade", 0.65);
        principal.post(() -> {
            Pagina p = pagina(chamada);
            if (p == null) return;
            int w = p.web.getWidth();
            int h = p.web.getHeight();
            if (w <= 0 || h <= 0) {
                JSObject r = new JSObject();
                r.put("error", "imagem vazia");
                chamada.resolve(r);
                return;
            }
            Bitmap cheio = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            p.web.draw(new Canvas(cheio));
            int lf = (int) Math.max(200, Math.min(1600, largura));
            int hf = Math.max(1, Math.round((float) h * lf / w));
            Bitmap pequeno = Bitmap.createScaledBitmap(cheio, lf, hf, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pequeno.compress(Bitmap.CompressFormat.JPEG,
                (int) Math.round(qualidade * 100), out);
            JSObject r = new JSObject();
            r.put("ok", true);
            r.put("base64", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            chamada.resolve(r);
        });
    }

    private final ArrayDeque<Runnable> filaFicha = new ArrayDeque<>();
    private boolean fichaOcupada = false;

    /** Abre o URL num WebView invisivel fora do ecras, corre o "leitor",
        depois o "codigo", e devolve o valor. Erros: "url" (URL nao
        http(s)) e "tempo" (25 s). Uma ficha de cada vez. */
    @PluginMethod
    public void fichaEmFundo(PluginCall chamada) {
        String url = chamada.getString("url", "");
        String codigo = chamada.getString("codigo", "null");
        String leitor = chamada.getString("leitor", "");
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            JSObject erro = new JSObject();
            erro.put("__erro", "url");
            chamada.resolve(erro);
            return;
        }
        principal.post(() -> {
        // Entra na fila: corre uma ficha de cada vez.
        filaFicha.add(() -> {
        final WebView wv = new WebView(getContext());
        configurar(wv);
        wv.addJavascriptInterface(new Respostas(), "AngoWayRes");
        final boolean[] acabou = {false};
        final Resultado acabar = (valor, erro) -> {
            if (acabou[0]) return;
            acabou[0] = true;
            wv.stopLoading();
            camada().removeView(wv);
            wv.destroy();
            JSObject resultado;
            if (erro != null) {
                resultado = new JSObject();
                resultado.put("__erro", erro);
            } else {
                resultado = comValor(valor);
            }
            chamada.resolve(resultado);
            fichaOcupada = false;
            proximaFicha();
        };
        wv.setWebViewClient(new WebViewClient() {
            boolean feito = false;
            @Override
            public void onPageFinished(WebView w, String u) {
                if (feito) return;
                feito = true;
                // Espera 2,5 s apos a pagina terminar antes do leitor.
                principal.postDelayed(() -> {
                    if (acabou[0]) return;
                    w.evaluateJavascript(leitor, resposta -> {
                        // Espera 0,6 s apos o leitor antes do codigo.
                        principal.postDelayed(() -> {
                            if (!acabou[0]) correr(w, codigo, acabar);
                        }, 600);
                    });
                }, 2500);
            }
        });
        // Invisivel e fora do ecras, mas com tamanho de ecras completo.
        wv.setAlpha(0f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1080, 1920);
        lp.leftMargin = -4000;
        camada().addView(wv, 0, lp);
        wv.loadUrl(url);
        principal.postDelayed(() -> acabar.feito(null, "tempo"), 25000);
        });
        proximaFicha();
    });
    }

    private void proximaFicha() {
        if (fichaOcupada) return;
        Runnable proxima = filaFicha.poll();
        if (proxima == null) return;
        fichaOcupada = true;
        proxima.run();
    }

    /** Abre o URL num dialogo com WebView; o resultado chega pelo titulo
        da pagina ("CAPTCHA_OK:<token>" ou "CAPTCHA_ERRO"). Cancelar ou
        2 minutos sem resposta terminam com erro. */
    @PluginMethod
    public void captcha(PluginCall chamada) {
        String url = chamada.getString("url", "");
        principal.post(() -> {
            Dialog dialogo = new Dialog(act(),
                android.R.style.Theme_DeviceDefault_Light_NoActionBar);
            WebView wv = new WebView(getContext());
            configurar(wv);
            wv.setWebViewClient(new WebViewClient());
            final boolean[] fechado = {false};
            final Runnable[] tarefaTempo = new Runnable[1];
            final Consumer<JSObject> acabar = dados -> {
                if (fechado[0]) return;
                fechado[0] = true;
                principal.removeCallbacks(tarefaTempo[0]);
                chamada.resolve(dados);
                try { dialogo.dismiss(); } catch (Exception ignorado) {}
                wv.destroy();
            };
            wv.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView w, String titulo) {
                    if (titulo == null) return;
                    if (titulo.startsWith("CAPTCHA_OK:")) {
                        JSObject d = new JSObject();
                        d.put("ok", true);
                        d.put("token", titulo.substring(11));
                        acabar.accept(d);
                    } else if (titulo.equals("CAPTCHA_ERRO")) {
                        JSObject d = new JSObject();
                        d.put("error", "verificação falhou");
                        acabar.accept(d);
                    }
                }
            });
            dialogo.setContentView(wv);
            dialogo.setOnCancelListener(d -> {
                JSObject dados = new JSObject();
                dados.put("error", "cancelado");
                acabar.accept(dados);
            });
            tarefaTempo[0] = () -> {
                JSObject dados = new JSObject();
                dados.put("error", "tempo esgotado");
                acabar.accept(dados);
            };
            principal.postDelayed(tarefaTempo[0], 120_000);
            wv.loadUrl(url);
            dialogo.show();
        });
    }

    /** Referencia forte ao WebView do PDF enquanto o documento carrega. */
    private WebView pdfWeb;

    /** Imprime o HTML em A4 pelo servico de impressao do sistema. */
    @PluginMethod
    public void gerarPdf(PluginCall chamada) {
        String html = chamada.getString("html", "");
        String nome = chamada.getString("nome", "documento");
        if (html.isEmpty()) {
            JSObject r = new JSObject();
            r.put("ok", false);
            r.put("error", "documento inválido");
            chamada.resolve(r);
            return;
        }
        principal.post(() -> {
            WebView v = new WebView(getContext());
            v.getSettings().setJavaScriptEnabled(false);
            pdfWeb = v;
            v.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView w, String u) {
                    PrintManager pm = (PrintManager) act()
                        .getSystemService(Context.PRINT_SERVICE);
                    PrintDocumentAdapter adaptador =
                        w.createPrintDocumentAdapter(nome);
                    pm.print(nome, adaptador, new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
                    JSObject r = new JSObject();
                    r.put("ok", true);
                    chamada.resolve(r);
                    pdfWeb = null;
                }
            });
            v.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        });
    }

    /** Apaga cookies, armazenamento web e a cache de todas as paginas. */
    @PluginMethod
    public void limparDados(PluginCall chamada) {
        principal.post(() -> {
            CookieManager.getInstance().removeAllCookies(null);
            WebStorage.getInstance().deleteAllData();
            for (Pagina p : paginas.values()) {
                p.web.clearCache(true);
            }
            JSObject r = new JSObject();
            r.put("ok", true);
            chamada.resolve(r);
        });
    }

    // --- EVENTOS DA WEBVIEW ---

    private class ClienteLoja extends WebViewClient {
        final Pagina pagina;

        ClienteLoja(Pagina pagina) {
            this.pagina = pagina;
        }

        @Override
        public void onPageStarted(WebView web, String url, Bitmap icone) {
            pagina.carregando = true;
            // Sem suporte a DOCUMENT_START_SCRIPT, o script de inicio
            // corre aqui.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                web.evaluateJavascript(scriptInicio(), null);
            }
            emitir(pagina, "did-start-loading", null);
            JSObject navegacao = new JSObject();
            navegacao.put("isMainFrame", true);
            navegacao.put("isSameDocument", false);
            emitir(pagina, "did-start-navigation", navegacao);
        }

        @Override
        public void onPageCommitVisible(WebView web, String url) {
            pagina.ultimoUrl = url;
            // Primeira pintura do novo documento.
            emitir(pagina, "did-navigate", null);
        }

        @Override
        public void onPageFinished(WebView web, String url) {
            pagina.carregando = false;
            pagina.ultimoUrl = url;
            emitir(pagina, "did-stop-loading", null);
        }

        @Override
        public void doUpdateVisitedHistory(WebView web, String url, boolean recarregar) {
            if (url == null || url.equals(pagina.ultimoUrl)) return;
            String anterior = pagina.ultimoUrl;
            pagina.ultimoUrl = url;
            // Mudanca de URL fora de um carregamento (pushState/hash);
            // o primeiro URL da pagina nao conta.
            if (!pagina.carregando && !anterior.isEmpty()) {
                JSObject d = new JSObject();
                d.put("isMainFrame", true);
                emitir(pagina, "did-navigate-in-page", d);
            }
        }

        @Override
        public void onReceivedError(WebView web, WebResourceRequest pedido,
                                    WebResourceError erro) {
            if (!pedido.isForMainFrame()) return;
            pagina.carregando = false;
            JSObject dados = new JSObject();
            dados.put("errorCode", erro.getErrorCode());
            dados.put("errorDescription", String.valueOf(erro.getDescription()));
            dados.put("isMainFrame", true);
            emitir(pagina, "did-fail-load", dados);
            emitir(pagina, "did-stop-loading", null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest pedido) {
            Uri alvo = pedido.getUrl();
            String esquema = alvo.getScheme() == null ? "" : alvo.getScheme().toLowerCase();
            if (esquema.equals("http") || esquema.equals("https")
                    || esquema.equals("about") || esquema.equals("data")
                    || esquema.equals("blob")) {
                return false; // navegacao normal no proprio WebView
            }
            // Outros esquemas abrem fora, so com gesto do utilizador.
            if (pedido.hasGesture()) {
                try {
                    act().startActivity(new Intent(
                        Intent.ACTION_VIEW, alvo));
                } catch (Exception ignorado) {}
            }
            return true;
        }

        @Override
        public boolean onRenderProcessGone(WebView web, RenderProcessGoneDetail detalhe) {
            // O processo de render morreu: avisa e remove a pagina.
            JSObject dados = new JSObject();
            dados.put("id", pagina.id);
            dados.put("tipo", "did-fail-load");
            dados.put("url", pagina.ultimoUrl);
            dados.put("errorCode", -2);
            notifyListeners("evento", dados);
            camada().removeView(web);
            paginas.remove(pagina.id);
            web.destroy();
            if (pagina.janela != null) pagina.janela.destroy();
            return true;
        }
    }

    private class ChromeLoja extends WebChromeClient {
        final Pagina pagina;

        ChromeLoja(Pagina pagina) {
            this.pagina = pagina;
        }

        @Override
        public void onReceivedTitle(WebView web, String titulo) {
            JSObject dados = new JSObject();
            dados.put("title", titulo != null ? titulo : "");
            emitir(pagina, "page-title-updated", dados);
        }

        @Override
        public boolean onCreateWindow(WebView web, boolean dialogo,
                                      boolean gesto, Message mensagem) {
            // Nova janela: o URL segue como evento "novaJanela" em vez
            // de abrir aqui.
            WebView novo = new WebView(getContext());
            novo.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest r) {
                    JSObject pedido = new JSObject();
                    pedido.put("id", pagina.id);
                    pedido.put("url", r.getUrl().toString());
                    notifyListeners("novaJanela", pedido);
                    w.destroy();
                    return true;
                }
            });
            if (pagina.janela != null) pagina.janela.destroy();
            pagina.janela = novo;
            ((WebView.WebViewTransport) mensagem.obj).setWebView(novo);
            mensagem.sendToTarget();
            return true;
        }
    }

    /** Sinal de DOM pronto do documento de topo, enviado pelo script de
        inicio. */
    private class Pronto {
        final Pagina pagina;

        Pronto(Pagina pagina) {
            this.pagina = pagina;
        }

        @JavascriptInterface
        public void postMessage(String url) {
            principal.post(() -> emitir(pagina, "dom-ready", null));
        }
    }

    /** Ponte dos scripts da pagina (window.AngoWayRede.postMessage). */
    private class Ponte {
        final Pagina pagina;

        Ponte(Pagina pagina) {
            this.pagina = pagina;
        }

        @JavascriptInterface
        public void postMessage(String texto) {
            principal.post(() -> {
                JSObject dados = new JSObject();
                dados.put("id", pagina.id);
                try {
                    dados.put("dados", new JSONTokener(texto).nextValue());
                } catch (Exception ignorado) {
                    return;
                }
                notifyListeners("rede", dados);
            });
        }
    }
}
