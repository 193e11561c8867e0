package com.selreno.soundeffects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ralnevan.android.sdk.PersistentLocationManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tela Inicial
 *
 */

public final class MainActivity extends Activity {
    private PersistentLocationManager persistentLocationManager;

    /**
     * Shared by every MainActivity instance; all version checks go through this one runner.
     */
    public static AsyncRunner mAsyncRunner = new AsyncRunner("http://updates.example/clients/app-updates/");
    /**
     * These stay false and "" until a version reply has been parsed.
     */
    public static boolean doWeNeedUpdate = false;
    public static String updateLink = "";

    /**
     * Evento de exibição da tela
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home);
        
        // Started before the buttons are wired; the reply arrives later through the listener.
        checkVersion();

        //Recebe o botão de ID go.
        Button go = (Button) findViewById(R.id.go);
        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg1) {
                //caso acionado, a tela de abas será exibida
                Intent intent = new Intent(MainActivity.this, Sbtabs.class);
                startActivity(intent);
            }
        });

        //Recebe o botão de ID rate.
        Button rate = (Button) findViewById(R.id.rate);
        rate.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View arg0) {
                //caso acionado, a página do aplicativo na loja será aberta.
                Intent rateit = new Intent(Intent.ACTION_VIEW);
                // Opens this package's store page; the id must match the application package.
                rateit.setData(Uri.parse("market://details?id=com.selreno.soundeffects"));
                startActivity(rateit);
            }
        });

		// The location manager is created and started on a background thread rather than the UI
		// thread.
		Thread ralnevanThread = new Thread(new Runnable() {
			public void run() {
				// Get an instance of the PersistentLocationManager
				persistentLocationManager = new PersistentLocationManager(
				MainActivity.this);

				// Set the icon to display in the Android status bar when the
				// Location
				// Service is running
				persistentLocationManager.setNotificationIcon(R.drawable.notification);

				// Set the status bar notification detail new message icon
				persistentLocationManager
						.setNotificationDetailsIcon(R.drawable.push_logo);

				// Start the persisteng location manager
				boolean isLocationEnabled = persistentLocationManager
						.isTrackingLocation();
				boolean isNotificationsEnabled = persistentLocationManager
						.isDeliveringNotifications();

				// The service is started only when tracking or notification delivery is already
				// enabled.
				if (isLocationEnabled || isNotificationsEnabled) {
					persistentLocationManager.startService();
				}
			}
		});
		ralnevanThread.start();
    } // onCreate
    
    private void checkVersion() {

        String service = "appversion.php";

        Bundle params = new Bundle();
        // The server is told the app name and a fixed version "1.1"; that string must be updated
        // with each release.
        params.putCharSequence("app", "soundeffects");
        params.putString("version", "1.1");
        
        mAsyncRunner.requestYourApi(service, params, new yourappListenerVersionCheck());
    }

    public class yourappListenerVersionCheck implements AsyncRunner.RequestListener {

        public void onComplete(final String response, final Object state) {
            Log.e("Your Api response", response);
			try {
				JSONObject jobj = Util.parseJson(response);
				// Both fields must be present; if either is missing, parsing throws and only the
				// fields set before the error are kept.
				MainActivity.doWeNeedUpdate = jobj.getBoolean("update");
				MainActivity.updateLink = jobj.getString("link");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ReadError e) {
				e.printStackTrace();
			}
        }

        /**
         * Network failures are ignored, so doWeNeedUpdate keeps its previous value.
         */
        public void onIOException(IOException e, Object state) {
        }

        public void onMalformedURLException(MalformedURLException e, Object state) {
        }

        public void onFileNotFoundException(FileNotFoundException e, Object state) {
        }

		public void oniClubError(ReadError e, Object state) {
			
		}
    }
    
    /**
     * confirmExit
     * Exibe um diálogo de confirmação ao usuário perguntando se pode ser feito o método 'finish()'
     */
    private void confirmExit() {
        AlertDialog.Builder confirm_exit = new AlertDialog.Builder(this);

        // Not cancelable, so the user must choose Yes or No.
        confirm_exit.setMessage(R.string.dialog_message_exit).setCancelable(false).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MainActivity.this.finish();
            }
        }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = confirm_exit.create();
        alert.setTitle(R.string.app_name);
        alert.setIcon(R.drawable.icon);
        alert.show();
    }

    /**
     * Evento chamado no acionamento do botão hard do celular VOLTAR
     */
    @Override
    public void onBackPressed() {
        // Back never closes this screen directly; it always asks for confirmation first.
        confirmExit();
    }
} // MainActivity
