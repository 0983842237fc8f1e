/*
 * Routes WebView chrome events to a caller-supplied listener. Geolocation prompts are answered
 * from the listener's origin check, and file-input requests are handed to the listener to fulfil.
 * The listener is fixed at construction and consulted on every such event.
 */
package homeland.wanda.com.kehulibrary;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class KehuChromeClient extends WebChromeClient {

    private FileChooserListener fileChooserListener;

    public interface FileChooserListener {
        boolean openFileChooser(WebView webView,
                                ValueCallback<Uri[]> filePathCallback,
                                FileChooserParams fileChooserParams);

        boolean isHomeOrigin(String url);
    }

    public KehuChromeClient(FileChooserListener listener) {
        this.fileChooserListener = listener;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Grants location only to origins the listener accepts; the false third argument keeps the
        // grant from being retained.
        callback.invoke(origin, fileChooserListener.isHomeOrigin(origin), false);
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning true obliges whoever took the callback to answer it later, even with null.
        return fileChooserListener.openFileChooser(webView, filePathCallback, fileChooserParams);
    }
}
