package ao.angoway.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithAngoLojaRegistered() {
        AppEmTeste app = new AppEmTeste();

        JSONObject resposta = app.pedir("criar", "{\"id\":\"a\"}");

        assertTrue(resposta.optBoolean("success"));
        ViewGroup camada = app.camada();
        assertEquals(app.actividade.findViewById(android.R.id.content), camada.getParent());
        assertEquals(1, camada.getChildCount());
        assertTrue(camada.getChildAt(0) instanceof WebView);
    }
}
