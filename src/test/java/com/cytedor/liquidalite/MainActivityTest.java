package com.cytedor.liquidalite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowPage.class)
public class MainActivityTest {
    // Keeps every URL that the app loads into the page, its javascript: calls too
    @Implements(WebView.class)
    public static class ShadowPage extends ShadowWebView {
        final List<String> loaded = new ArrayList<>();

        @Implementation @Override protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    static final String MAC = "00:11:22:33:44:55";
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    ActivityController<MainActivity> controller;
    MainActivity main;
    MainActivity.WebAppInterface page; // the bridge "Android", as the page's script calls it

    @Before public void startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        page = (MainActivity.WebAppInterface) shadowOf(main.vistaWeb).getJavascriptInterface("Android");
    }

    List<String> pageCalls() {
        return ((ShadowPage) Shadow.extract(main.vistaWeb)).loaded;
    }

    BluetoothSocket printerSocket() throws IOException {
        return adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    void waitForConState(int state) throws InterruptedException {
        for (int i = 0; i < 250 && main.devConState != state; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(state, main.devConState);
    }

    // As DeviceListActivity hands the picked printer back
    void pickPrinter() {
        main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, MAC));
    }

    void connectPrinter() throws InterruptedException {
        pickPrinter();
        waitForConState(3);
    }

    String printed() throws IOException {
        InputStream sink = shadowOf(printerSocket()).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, "GBK");
    }

    // As a build whose strLang resource names another language
    void useLanguage(String language) throws Exception {
        Resources res = main.getResources();
        Field resources = AppCompatActivity.class.getDeclaredField("mResources");
        resources.setAccessible(true);
        resources.set(main, new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override public String getString(int id) {
                return id == R.string.strLang ? language : super.getString(id);
            }
        });
    }

    @Test public void splashStartsMainAfterThreeSeconds() throws Exception {
        Spl_ScreenActivity splash = Robolectric.setupActivity(Spl_ScreenActivity.class);
        assertFalse(splash.isFinishing());
        Thread.sleep(4000);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test public void mainScreenLoadsThePageAndSendsLinksOut() throws Exception {
        assertEquals("file:///android_asset/index.html", pageCalls().get(0));
        assertTrue(main.getAssets().open("index.html").available() > 0);

        WebViewClient client = shadowOf(main.vistaWeb).getWebViewClient();
        for (String link : new String[] {"tel:555000", "http://example.com/"}) {
            assertTrue(client.shouldOverrideUrlLoading(main.vistaWeb, link));
            Intent out = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(link, out.getDataString());
        }
        assertTrue(client.shouldOverrideUrlLoading(main.vistaWeb, "file:///android_asset/otra.html"));
        assertNull(shadowOf(main).getNextStartedActivity());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
    }

    @Test public void searchBluetoothAsksToTurnItOn() {
        page.searchBluetooth();
        IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bluetooth correcto", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:BTDeviceStateON()", shadowOf(main.vistaWeb).getLastLoadedUrl());
    }

    @Test public void pickedPrinterIsConnected() throws Exception {
        BluetoothDevice first = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(first, adapter.getRemoteDevice(MAC))));
        page.searchBTPrinter();
        IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), search.intent.getComponent().getClassName());

        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, search.intent).setup().get();
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("AA:BB:CC:DD:EE:03"));
        list.sendBroadcast(found);
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = (ListView) list.findViewById(R.id.devices);
        assertEquals(3, devices.getCount());
        int printer = devices.getCount() - 1;
        while (!devices.getItemAtPosition(printer).toString().endsWith(MAC)) {
            printer--;
        }
        shadowOf(devices).performItemClick(printer);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent picked = shadowOf(list).getResultIntent();
        assertEquals(MAC, picked.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

        shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK, picked);
        waitForConState(3);
        assertEquals("javascript:BTPrinterStateON()", shadowOf(main.vistaWeb).getLastLoadedUrl());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Correctamente conectado"));

        controller.destroy();
        assertFalse(printerSocket().isConnected());
    }

    @Test public void failedAndLostLinksAreToasted() throws Exception {
        BluetoothSocket socket = printerSocket();
        connectPrinter();
        shadowOf(socket).getInputStreamFeeder().close(); // the printer goes away
        waitForConState(5);
        assertEquals("La conexion con el dispositivo se ha perdido:5", ShadowToast.getTextOfLatestToast());

        socket.close();
        shadowOf(socket).setConnectException(new IOException("no printer"));
        pickPrinter();
        waitForConState(6);
        assertEquals("No se pudo conectar con el dispositivo:6", ShadowToast.getTextOfLatestToast());
    }

    @Test public void printBTTextSendsTheSampleReceipt() throws Exception {
        connectPrinter();
        page.printBTText("hola");
        String out = printed();
        assertTrue(out, out.startsWith("\u001b!\u0010Liquida App \n\u001b!\u0010Comprobante de recaudo\n\u001b!\u0000----"));
        assertTrue(out, out.endsWith("@Texto: hola - Desde Webview se ha creado conexion correctamente con la impresora Bluetooth.\n\n"));
    }

    @Test public void printBTRecSendsThePaymentReceipt() throws Exception {
        connectPrinter();
        page.printBTRec("02/02/2017", "Ana", "Calle 1", "555000", "0004", "30.000", "330.000", "Al dia");
        assertEquals("\u001b!\u0010Comprobante de pago \n\u001b!\u0000----------------\n"
                + "Cliente: Ana\nTelefono: 555000\nDireccion: Calle 1\n----------------\nCredito Cod. 0004\n----------------\n"
                + "Fecha: 02/02/2017\nValor abono: 30.000\nSaldo: 330.000\nEstado: Al dia\n----------------\n"
                + "Printed by Liquida LITE\n\n", printed());
        assertEquals("Impresión correcta [Recaudo]:3", ShadowToast.getTextOfLatestToast());

        useLanguage("es"); // no template for it: nothing is printed, and the toast says so
        page.printBTRec("02/02/2017", "Ana", "Calle 1", "555000", "0004", "30.000", "330.000", "Al dia");
        assertEquals("", printed());
        assertEquals("Impresión no realizada, idioma: es", ShadowToast.getTextOfLatestToast());
    }

    @Test public void printBTCredSendsTheCreditReceipt() throws Exception {
        connectPrinter();
        page.printBTCred("Ana", "Calle 1", "555000", "0004", "02/02/2017", "330.000", "Activo");
        assertEquals("\u001b!\u0010Comprobante de credito \n\u001b!\u0000----------------\n"
                + "Cliente: Ana\nTelefono: 555000\nDireccion: Calle 1\n----------------\nCredito Cod. 0004\n----------------\n"
                + "Fecha: 02/02/2017\nTipo: Venta a credito\nSaldo: 330.000\nEstado: Activo\n----------------\n"
                + "Printed by Liquida LITE\n\n", printed());
        assertEquals("Impresión correcta [Crédito]:3", ShadowToast.getTextOfLatestToast());

        useLanguage("es");
        page.printBTCred("Ana", "Calle 1", "555000", "0004", "02/02/2017", "330.000", "Activo");
        assertEquals("", printed());
        assertEquals("Impresión no realizada, idioma: es", ShadowToast.getTextOfLatestToast());
    }

    @Test public void receiptsNeedAConnectedPrinter() throws Exception {
        page.printBTRec("02/02/2017", "Ana", "Calle 1", "555000", "0004", "30.000", "330.000", "Al dia");
        assertEquals("Impresora no conectada: 0", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        page.printBTCred("Ana", "Calle 1", "555000", "0004", "02/02/2017", "330.000", "Activo");
        assertEquals("Impresora no conectada: 0", ShadowToast.getTextOfLatestToast());
        assertEquals("", printed());
    }

    @Test public void stateIsReportedToThePage() throws Exception {
        String[][] expected = {
            {"mainBTDeviceStateOFF()", "mainBTPrinterStateOFF()", "BTDeviceStateOFF()", "BTPrinterStateOFF()"},
            {"mainBTDeviceStateON()", "mainBTPrinterStateOFF()", "BTDeviceStateON()", "BTPrinterStateOFF()"},
            {"mainBTDeviceStateON()", "mainBTPrinterStateON()", "BTDeviceStateON()", "BTPrinterStateON()"}};
        for (int step = 0; step < 3; step++) {
            if (step == 1) {
                shadowOf(adapter).setEnabled(true);
            } else if (step == 2) {
                connectPrinter();
            }
            pageCalls().clear();
            page.getBTState();
            page.getBTStateAction();
            shadowOf(Looper.getMainLooper()).idle();
            List<String> calls = new ArrayList<>();
            for (String call : expected[step]) {
                calls.add("javascript:" + call);
            }
            assertEquals(calls, pageCalls());
        }
    }

    @Test public void backupCopiesTheDatabaseToExternalStorage() throws Exception {
        File db = new File("/data/data/com.cytedor.liquidalite/databases/com.liquidalite.db");
        db.getParentFile().mkdirs();
        byte[] content = new byte[3000];
        Arrays.fill(content, (byte) 7);
        Files.write(db.toPath(), content);
        try {
            page.BD_backup();
        } finally {
            db.delete();
        }
        File[] copies = new File(Environment.getExternalStorageDirectory(), "liquidalite_export").listFiles();
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName(), copies[0].getName().matches("com\\.liquidalite\\.db \\d{8}_\\d{6}"));
        assertArrayEquals(content, Files.readAllBytes(copies[0].toPath()));
    }

    @Test public void showToastShowsTheText() {
        page.showToast("Hola");
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());
    }
}
