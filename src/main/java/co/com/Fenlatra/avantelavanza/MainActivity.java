/*
 * Cordova host activity: after the base activity sets up its web view, it loads the configured
 * start page into it.
 */
package co.com.Fenlatra.avantelavanza;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Se lee la pagina inicial
        loadUrl(launchUrl);
    }
}
