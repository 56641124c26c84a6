/*
 * Hosts a local HTML app in a WebView and links it to a Bluetooth printer driven by
 * BluetoothService. Page scripts call WebAppInterface, exposed as "Android", to open the device
 * picker or the enable-Bluetooth prompt, print receipts, copy the database file and ask for
 * Bluetooth state. Results come back through onActivityResult and mHandler, which keep the last
 * connection code in devConState and call JavaScript functions in the page through
 * loadUrl("javascript:..."). The receipt methods printBTRec and printBTCred print only while
 * devConState is 3, and only the handler sets that value.
 */
package com.cytedor.liquidalite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zj.btsdk.BluetoothService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "SdCardPath" })
@SuppressWarnings("unused")
public class MainActivity extends AppCompatActivity {
    private static final String SAMPLE_DB_NAME = "Liquida";
    // Created in onCreate with mHandler as its callback, stopped and nulled in onDestroy; every
    // bridge method dereferences it, so they assume the activity is still alive.
    BluetoothService mService = null;
    WebView vistaWeb;
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    // Holds the device picked in DeviceListActivity; it is resolved from the returned MAC address
    // and passed to connect.
    BluetoothDevice con_dev = null;
    // Last connection state reported by the Bluetooth service
    int devConState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The service is created even when Bluetooth is unavailable; only a toast warns, and later
        // calls such as write or getState still reach it.
        mService = new BluetoothService(this, mHandler);
        if (!mService.isAvailable()) {
            Toast.makeText(this, "Bluetooth no disponible", Toast.LENGTH_LONG).show();
        }

        vistaWeb =  (WebView) findViewById(R.id.webView);
        vistaWeb.getSettings().setJavaScriptEnabled(true);
        vistaWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        vistaWeb.getSettings().setDomStorageEnabled(true);
        vistaWeb.getSettings().setDatabaseEnabled(true);
        vistaWeb.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // Page scripts see this object as window.Android; only methods marked @JavascriptInterface
        // are callable from them.
        vistaWeb.addJavascriptInterface(new WebAppInterface(this), "Android");

        // These file-URL setters exist only from API 16, hence the version guard: pages loaded
        // from file URLs may read other file URLs, while universal cross-origin access stays off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            vistaWeb.getSettings().setAllowUniversalAccessFromFileURLs(false);
            vistaWeb.getSettings().setAllowFileAccessFromFileURLs(true);
        }

        vistaWeb.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }

            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // 5 * 1024 * 1024 = 5,242,880 bytes; every quota request is answered with this
                // fixed size, whatever estimatedSize asks for.
                long MAX_QUOTA = 5*1024*1024;
                quotaUpdater.updateQuota(MAX_QUOTA);
            }
        });

        vistaWeb.loadUrl("file:///android_asset/index.html"); // Whole pack works in the local.
        // Queued right after the asset load, this forces the page to reload itself once, ignoring
        // the cache.
        vistaWeb.loadUrl("javascript:window.location.reload(true)");

        vistaWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links, and the listed app schemes, are handed to an outside app
                // through ACTION_VIEW instead of opening in this WebView.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mailto:") || url.startsWith("geo:0,0?q=") || url.startsWith("maps:") || url.startsWith("whatsapp:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
                // Returning true for every URL means the WebView never navigates by link; any
                // scheme not matched above, including file:, is silently dropped.
                return true;
            }
        });
    }
    //Handler Bluetooth Comunication Service
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only three message codes are handled (6, 5 and 1). For code 1, arg1 carries a
            // sub-state, and devConState stores 3, 0 or 2 from it; codes 6 and 5 store themselves.
            // Any other code leaves devConState unchanged.
            switch (msg.what) {
                case 6:
                    Toast.makeText(getApplicationContext(),
                            "No se pudo conectar con el dispositivo:" + msg.what, Toast.LENGTH_SHORT).show(); devConState = 6;
                    break;
                case 5:
                    Toast.makeText(getApplicationContext(),
                            "La conexion con el dispositivo se ha perdido:" + msg.what, Toast.LENGTH_SHORT).show(); devConState = 5;
                    break;
                case 1:
                    // Both arg1 0 and 1 collapse to devConState 0, so the print methods cannot
                    // tell them apart; arg1 3 is the only value that enables printing.
                    switch (msg.arg1) {
                        case 3:
                            Toast.makeText(getApplicationContext(),
                                    "Correctamente conectado:" + msg.arg1, Toast.LENGTH_SHORT).show(); devConState = 3;
                            // The page is told the printer is ready by calling its
                            // BTPrinterStateON function; posting queues the call on the WebView's
                            // thread.
                            vistaWeb.post(new Runnable() {
                                @Override // Update page from the Javascript
                                public void run() {
                                vistaWeb.loadUrl("javascript:BTPrinterStateON()");
                                }
                            });
                            break;
                        case 0:
                        case 1:
                            Log.d("Esperando", "Esperando conexión....."); devConState = 0;
                            break;
                        case 2:
                            Log.d("Conectando", "Conectando con el dispositivo....."); devConState = 2;
                            break;
                    }
            }
        }
    };
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop the Bluetooth services
        if (mService != null)
            mService.stop();
        // Nulled after stop so no later call can reach a stopped service through this field.
        mService = null;
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // On RESULT_OK the picker's Intent extras must carry EXTRA_DEVICE_ADDRESS; the connect
            // attempt reports back asynchronously through mHandler, not here.
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // Get the BluetoothDevice object
                    con_dev = mService.getDevByMac(address);
                    // Attempt to connect to the device
                    mService.connect(con_dev);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, "Bluetooth correcto", Toast.LENGTH_LONG).show(); // Successful Bluetooth
                    // Only a successful enable reaches the page, via BTDeviceStateON; a refused
                    // prompt shows nothing and leaves the page state unchanged.
                    vistaWeb.post(new Runnable() {
                        @Override // Update page from the Javascript (Bluetooth Open)
                            public void run() {
                            vistaWeb.loadUrl("javascript:BTDeviceStateON()");
                        }
                    });
                }
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming KEYCODE_BACK means the back key never closes this activity or navigates
            // the WebView; every other key goes to the default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Methods marked @JavascriptInterface run on a WebView background thread, not the UI thread,
    // which is why the ones that touch vistaWeb post a Runnable to it.
    class WebAppInterface {
        Context mContext;
        // Instantiate the interface and set the context
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) { // Conection testing only
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void searchBTPrinter() {  // Search Bluetooth Printer
            // Launch the DeviceListActivity to see devices and do scan
            Intent serverIntent = new Intent(MainActivity.this, DeviceListActivity.class);
            // The result arrives in onActivityResult under REQUEST_CONNECT_DEVICE, which starts
            // the connection.
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        }

        @JavascriptInterface
        public void searchBluetooth() {  // Search bluetooth device
            // Asks the system to turn Bluetooth on; the answer comes back under REQUEST_ENABLE_BT.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }

        @JavascriptInterface
        public void printBTText(String myTexto) {
            // Unlike the receipt methods, this one never checks devConState; it writes whenever
            // strLang equals "en", and does nothing otherwise.
            String language = getString(R.string.strLang);

            // The third byte is the one the bit operations below change: |= 0x10 leaves 0x10, &=
            // 0x10 keeps 0x10, and &= 0xEF clears that bit to 0x00, so the first two lines go out
            // with the same setting and the body with the bit cleared.
            byte[] bb3 = new byte[]{0x1B, 0x21, 0x10};  // 3- bold with large text
            if (language.compareTo("en") == 0) {
                bb3[2] |= 0x10;
                mService.write(bb3);
                mService.sendMessage("Liquida App \n", "GBK");
                bb3[2] &= 0x10;
                mService.write(bb3);
                mService.sendMessage("Comprobante de recaudo\n", "GBK");
                bb3[2] &= 0xEF;
                mService.write(bb3);
                // The caller's text is appended after a fixed sample receipt, so the parameter
                // only fills the closing "@Texto" line.
                myTexto = "----------------\n\n" +
                        "Cliente: Juan Perez\n" +
                        "Telefono: 555000\n" +
                        "Direccion: Calle 1 No. 1\n" +
                        "----------------\n" +
                        "Credito no. 0004\n" +
                        "Fecha: Febrero 2 - 2017\n" +
                        "----------------\n" +
                        "Valor pago: 30.000\n" +
                        "Saldo: 330.000\n" +
                        "Estado: Activo - Al dia\n" +
                        "----------------\n" +
                        "Printed by Liquida App\n" +
                        "@Texto: " + myTexto + " - Desde Webview se ha creado conexion correctamente con la impresora Bluetooth.\n\n";
                // Text goes out through sendMessage with the charset name "GBK", the same charset
                // every print path here uses.
                mService.sendMessage(myTexto, "GBK");
            }
        }

            @JavascriptInterface
            public void printBTRec(String fecha, String cliente, String direccion, String telefono, String credito, String abono, String saldo, String estado) {
                String language = getString(R.string.strLang);
                String user = "Liquida LITE";

                // devConState is written by mHandler and read here without any lock; a value other
                // than 3 only shows a toast and prints nothing.
                if (devConState == 3) {
                    byte[] bb3 = new byte[]{0x1B, 0x21, 0x10};  // 3- bold with large text
                    // With strLang not equal to "en", nothing is printed even though the printer
                    // is connected; a toast reports the language instead.
                    if (language.compareTo("en") == 0) {
                        bb3[2] |= 0x10;
                        mService.write(bb3);
                        mService.sendMessage("Comprobante de pago \n", "GBK");
                        // Clearing 0x10 from 0x10 gives 0x00, so the heading line uses the setting
                        // from the first write and the template uses the cleared one.
                        bb3[2] &= 0xEF;
                        mService.write(bb3);
                        // Each parameter is concatenated as received; a null argument prints as
                        // the text "null".
                        String myTemplate = "----------------\n" +
                                "Cliente: " + cliente + "\n" +
                                "Telefono: " + telefono + "\n" +
                                "Direccion: " + direccion + "\n" +
                                "----------------\n" +
                                "Credito Cod. " + credito + "\n" +
                                "----------------\n" +
                                "Fecha: " + fecha + "\n" +
                                "Valor abono: " + abono + "\n" +
                                "Saldo: " + saldo + "\n" +
                                "Estado: " + estado + "\n" +
                                "----------------\n" +
                                "Printed by "+user+"\n\n";
                        mService.sendMessage(myTemplate, "GBK");
                        Toast.makeText(getApplicationContext(),
                                "Impresión correcta [Recaudo]:" + devConState, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "Impresión no realizada, idioma: " + language, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getApplicationContext(),
                            "Impresora no conectada: " + devConState, Toast.LENGTH_SHORT).show();
                }
            }
            @JavascriptInterface
            public void printBTCred(String cliente, String direccion, String telefono, String credito, String fecha, String saldo, String estado) {
                String language = getString(R.string.strLang);
                String user = "Liquida LITE";

                if (devConState == 3) {
                    byte[] bb3 = new byte[]{0x1B, 0x21, 0x10};  // 3- bold with large text
                    if (language.compareTo("en") == 0) {
                        bb3[2] |= 0x10;
                        mService.write(bb3);
                        mService.sendMessage("Comprobante de credito \n", "GBK");
                        bb3[2] &= 0xEF;
                        mService.write(bb3);
                        String myTemplate = "----------------\n" +
                                "Cliente: " + cliente + "\n" +
                                "Telefono: " + telefono + "\n" +
                                "Direccion: " + direccion + "\n" +
                                "----------------\n" +
                                "Credito Cod. " + credito + "\n" +
                                "----------------\n" +
                                "Fecha: " + fecha + "\n" +
                                "Tipo: Venta a credito\n" +
                                "Saldo: " + saldo + "\n" +
                                "Estado: " + estado + "\n" +
                                "----------------\n" +
                                "Printed by "+user+"\n\n";
                        mService.sendMessage(myTemplate, "GBK");
                        Toast.makeText(getApplicationContext(),
                                "Impresión correcta [Crédito]:" + devConState, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "Impresión no realizada, idioma: " + language, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getApplicationContext(),
                            "Impresora no conectada: " + devConState, Toast.LENGTH_SHORT).show();
                }
            }
            @JavascriptInterface
            public void BD_backup() throws IOException { // SQLite Database backup
                // The timestamp pattern ddMMyyyy_HHmmss, in local time, makes each backup name
                // unique to the second; two backups in the same second write to the same file
                // name.
                String mDate = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
                String currentDBPath = "/data/data/com.cytedor.liquidalite/databases/" + "com.liquidalite.db"; // SQLite database path + File (database name + .db)
                File currentDB = new File(currentDBPath);
                // Opened before the try, so if the database file does not exist the IOException
                // goes straight to the caller and no folder is created.
                FileInputStream mydb = new FileInputStream(currentDB);
                try {
                    // mkdir creates only this one folder under external storage, and its result is
                    // not checked; a failure shows up later as an exception from FileOutputStream.
                    File direct = new File(Environment.getExternalStorageDirectory(), "liquidalite_export"); //Folder name
                    if (!direct.exists()) {
                        direct.mkdir();
                    }
                    // The name is the database file name, a space, then the timestamp.
                    String backupDBPath = "com.liquidalite.db " + mDate; //Name for the exported file
                    OutputStream myoutput = new FileOutputStream(new File(direct, backupDBPath));
                    try {
                        byte[] buffer = new byte[1024];
                        int length;
                        // Copies in 1 KB chunks until read returns -1 at end of file; the nested
                        // finally blocks close the output first, then the input, even when a write
                        // fails.
                        while ((length = mydb.read(buffer)) > 0) {
                            myoutput.write(buffer, 0, length);
                        }
                        myoutput.flush();
                    } finally {
                        myoutput.close();
                    }
                } finally {
                    mydb.close();
                }
            }

            @JavascriptInterface
            public void getBTState() {
                // Runs on the WebView's thread because loadUrl must not be called from the
                // JavaScript bridge thread.
                vistaWeb.post(new Runnable() {
                    @Override
                    public void run() {
                        // isBTopen is asked only when an adapter exists; getState is read either
                        // way but used only when Bluetooth is enabled.
                        boolean BTAvailable = mService.isAvailable();
                        boolean BTEnabled = false;
                        if (BTAvailable) {
                            BTEnabled = mService.isBTopen();
                        }
                        // A service state of 3 counts as connected here, read straight from the
                        // service instead of devConState.
                        int BTConnState = mService.getState();
                        if (!BTAvailable) {
                            Toast.makeText(getApplicationContext(), "Bluetooth no disponible [getBTState]", Toast.LENGTH_SHORT).show();
                        } else if (BTEnabled) {
                            // Enabled Bluetooth always turns the device indicator on, then the
                            // printer indicator on or off by connection state; disabled Bluetooth
                            // turns both off.
                            vistaWeb.loadUrl("javascript:mainBTDeviceStateON()");
                            if (BTConnState == 3) {
                                vistaWeb.loadUrl("javascript:mainBTPrinterStateON()");
                            } else {
                                vistaWeb.loadUrl("javascript:mainBTPrinterStateOFF()");
                            }
                        } else {
                            vistaWeb.loadUrl("javascript:mainBTDeviceStateOFF()");
                            vistaWeb.loadUrl("javascript:mainBTPrinterStateOFF()");
                        }
                    }
                });
            }

            /**
             * Same checks as getBTState, but it calls the page functions without the "main"
             * prefix, the same ones that mHandler and onActivityResult call.
             */
            @JavascriptInterface
            public void getBTStateAction() {
                vistaWeb.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean BTAvailable = mService.isAvailable();
                        boolean BTEnabled = false;
                        if (BTAvailable) {
                            BTEnabled = mService.isBTopen();
                        }
                        int BTConnState = mService.getState();
                        if (!BTAvailable) {
                            Toast.makeText(getApplicationContext(), "Bluetooth no disponible", Toast.LENGTH_SHORT).show();
                        } else if (BTEnabled) {
                            vistaWeb.loadUrl("javascript:BTDeviceStateON()");
                            if (BTConnState == 3) {
                                vistaWeb.loadUrl("javascript:BTPrinterStateON()");
                            } else {
                                vistaWeb.loadUrl("javascript:BTPrinterStateOFF()");
                            }
                        } else {
                            vistaWeb.loadUrl("javascript:BTDeviceStateOFF()");
                            vistaWeb.loadUrl("javascript:BTPrinterStateOFF()");
                        }
                    }
                });
            }
    }
}
