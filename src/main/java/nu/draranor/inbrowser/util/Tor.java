/*
 * Points a WebView's HTTP traffic at a proxy host and port by reaching into hidden framework
 * classes and fields through reflection. setProxy picks one of four private techniques by SDK
 * level, and each returns true on success or logs and returns false for the failures it catches.
 * Separately, a static flag records whether Tor is active as reported by callers through
 * setIsTorActive. isOrbotInstalled checks for the org.torproject.android package, and no call
 * order is needed between these parts.
 */
package nu.draranor.inbrowser.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;
import android.webkit.WebView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.http.HttpHost;

public class Tor {

    /**
     * Starts false and changes only through setIsTorActive, so isOrbotRunning reports what a
     * caller last set rather than checking any running process.
     */
    private static boolean isTorActive = false;

    /**
     * Set WebView proxy to Tor, this depends on OS version
     * @param wv WebView for wich to change the proxy
     * @param host Proxy IP or address
     * @param port Proxy port
     * @param loadedApkClassName class holding the mLoadedApk field, used on 4.4 and above
     * @return true on success, false on any failure
     */
    @SuppressWarnings({"rawtypes"})
    public static boolean setProxy(android.webkit.WebView wv, String host, int port, String loadedApkClassName) {
        // Holds the result of whichever branch runs; every path below assigns it, so the false
        // default is never returned unchanged.
        boolean proxyChanged = false;

        // Version bands are inclusive: up to API 13, API 14 to 15, API 16 to 18, and API 19
        // upward; for example SDK 17 falls through the first two tests and uses setProxyJB.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
            proxyChanged = setProxyUpToHC(wv, host, port);
        else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            proxyChanged = setProxyICS(wv, host, port);
        else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            proxyChanged = setProxyJB(wv, host, port);
        else
            proxyChanged = setProxyKKPlus( wv, host, port, loadedApkClassName);
        return proxyChanged;
    }

    /**
     * This is used to check if orbot is installed.
     * @param context
     *      The context of the calling activity
     * @return
     *      True is the app is installed, false if it's not
     */
    public static boolean isOrbotInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean appInstalled;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which is
            // what turns into false; the GET_ACTIVITIES flag only shapes the unused returned info.
            pm.getPackageInfo("org.torproject.android", PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }


    public static void setIsTorActive(Boolean isOn)
    {
        isTorActive = isOn;
    }

    public static boolean isOrbotRunning() {
        return isTorActive;
    }

    /**
     * Temporarily opens a private field, reads it and puts its accessibility back; for a static
     * field Field.get ignores the instance argument.
     */
    private static Object getFieldValueSafely(Field field, Object classInstance) throws IllegalArgumentException, IllegalAccessException {
        boolean oldAccessibleValue = field.isAccessible();
        field.setAccessible(true);
        Object result = field.get(classInstance);
        field.setAccessible(oldAccessibleValue);
        return result;
    }

    /**
     * Gets the Network singleton through its static getInstance(Context), reads its mRequestQueue,
     * and writes an HttpHost for the proxy into the queue's mProxyHost field, stopping with false
     * at the first missing piece.
     */
    private static boolean setProxyUpToHC(android.webkit.WebView webview, String host, int port) {
        Log.d("IB-Tor","Setting proxy with <= 3.2 API.");

        HttpHost proxyServer = new HttpHost(host, port);

        // Getting network
        Class netClass;
        Object webViewNetwork;
        try {
            netClass = Class.forName("android.webkit.Network");
            if (netClass == null) {
                Log.e("IB-Tor","failed to get class for android.webkit.Network");
                return false;
            }

            Method getInstanceMethod = netClass.getMethod("getInstance", Context.class);
            if (getInstanceMethod == null) {
                Log.e("IB-Tor", "failed to get getInstance method");
            }

            // getInstance is static, so the receiver passed to invoke is ignored and only the
            // WebView's context matters.
            webViewNetwork = getInstanceMethod.invoke(netClass, webview.getContext());
        } catch (Exception e) {
            Log.e("IB-Tor", "error getting network: " + e);
            return false;
        }

        if (webViewNetwork == null) {
            Log.e("IB-Tor", "error getting network: network is null");
            return false;
        }

        // Getting network request queue
        Object requestQueueObject;
        try {
            Field requestQueueField = netClass.getDeclaredField("mRequestQueue");
            requestQueueObject = getFieldValueSafely(requestQueueField, webViewNetwork);
        } catch (Exception e) {
            Log.e("IB-Tor", "error getting field value");
            return false;
        }

        if (requestQueueObject == null) {
            Log.e("IB-Tor", "Request queue is null");
            return false;
        }

        // Finding class
        Field proxyHostField;
        try {
            Class requestQueueClass = Class.forName("android.net.http.RequestQueue");
            proxyHostField = requestQueueClass.getDeclaredField("mProxyHost");
        } catch (Exception e) {
            Log.e("IB-Tor","error getting proxy host field");
            return false;
        }

        // Remembers the field's prior accessibility so the finally block can restore it whether or
        // not the write succeeds.
        boolean oldAccessible = proxyHostField.isAccessible();
        try {
            proxyHostField.setAccessible(true);
            proxyHostField.set(requestQueueObject, proxyServer);

        } catch (Exception e) {
            Log.e("IB-Tor","error setting proxy host");
            return false;
        } finally {
            proxyHostField.setAccessible(oldAccessible);
        }
        Log.d("IB-Tor","Setting proxy with <= 3.2 API successful!");
        return true;
    }


    /**
     * Follows the chain WebView.mWebViewCore to WebViewCore.mBrowserFrame to
     * BrowserFrame.sJavaBridge, then calls the bridge's updateProxy with a new ProxyProperties
     * built from host, port and null for its third String argument.
     */
    private static boolean setProxyICS(android.webkit.WebView webview, String host, int port) {
        try {
            Log.d("IB-Tor","Setting proxy with 4.0 API.");


            Class javaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");


            Class webViewClass = Class.forName("android.webkit.WebView");
            Field mWebViewCoreField = webViewClass.getDeclaredField("mWebViewCore");
            Object webViewCore = getFieldValueSafely(mWebViewCoreField, webview);

            Class webViewCoreClass = Class.forName("android.webkit.WebViewCore");
            Field mBrowserFrameField = webViewCoreClass.getDeclaredField("mBrowserFrame");
            Object browserFrame = getFieldValueSafely(mBrowserFrameField, webViewCore);

            Class browserFrameClass = Class.forName("android.webkit.BrowserFrame");
            Field sJavaBridgeField = browserFrameClass.getDeclaredField("sJavaBridge");
            Object javaBridge = getFieldValueSafely(sJavaBridgeField, browserFrame);

            Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
            Constructor proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);

            Method updateProxyInstance = javaBridgeClass.getDeclaredMethod("updateProxy", proxyPropertiesClass);

            updateProxyInstance.invoke(javaBridge, proxyPropertiesConstructor.newInstance(host, port, null));

            Log.d("IB-Tor","Setting proxy with 4.0 API successful!");
            return true;
        } catch (Exception ex) {
            Log.e("IB-Tor", "failed to set HTTP proxy: " + ex);
            return false;
        }

    }


    /**
     * Same bridge walk and updateProxy call as the API 14 path, except the core is reached from
     * the WebViewClassic wrapper that fromWebView returns for the given WebView.
     */
    private static boolean setProxyJB(android.webkit.WebView webview, String host, int port) {

        Log.d("IB-Tor","Setting proxy with 4.1 - 4.3 API.");
        @SuppressWarnings("rawtypes")
        Class webViewClassicClass;
        @SuppressWarnings("rawtypes")
        Class javaBridgeClass;
        Method fromWebView;

        try {

            webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
            Class webViewClass = Class.forName("android.webkit.WebView");
            fromWebView = webViewClassicClass.getDeclaredMethod("fromWebView", webViewClass);

            // fromWebView is static, so null is passed as the receiver.
            Object webViewClassic = fromWebView.invoke(null, webview);

            Field webViewCoreField = webViewClassicClass.getDeclaredField("mWebViewCore");
            Object webViewCore = getFieldValueSafely(webViewCoreField, webViewClassic);

            Class webViewCoreClass = Class.forName("android.webkit.WebViewCore");
            Field browserFrameField = webViewCoreClass.getDeclaredField("mBrowserFrame");
            Object browserFrame = getFieldValueSafely(browserFrameField, webViewCore);

            Class browserFrameClass = Class.forName("android.webkit.BrowserFrame");
            Field javaBridgeField = browserFrameClass.getDeclaredField("sJavaBridge");
            Object javaBridge = getFieldValueSafely(javaBridgeField, browserFrame);

            Class proxyPropertiesClass;
            proxyPropertiesClass = Class.forName("android.net.ProxyProperties");

            Constructor proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);

            javaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");
            Method updateProxy;
            updateProxy = javaBridgeClass.getDeclaredMethod("updateProxy", proxyPropertiesClass);

            Object proxyProperties = proxyPropertiesConstructor.newInstance(host, port, null);
            updateProxy.invoke(javaBridge, proxyProperties);
        } catch (Exception ex) {
            Log.e("IB-Tor","Setting proxy with >= 4.1 API failed with error: " + ex.getMessage());
            return false;
        }

        Log.d("IB-Tor","Setting proxy with 4.1 - 4.3 API successful!");
        return true;
    }

    /**
     * Sets process-wide proxy system properties, then finds the application's registered broadcast
     * receivers through its LoadedApk and directly calls onReceive on each proxy-change listener
     * so the WebView rereads those properties.
     */
    @SuppressLint("NewApi")
    private static boolean setProxyKKPlus(WebView webview, String host, int port, String loadedApkClassName) {
        Log.d("IB-Tor","Setting proxy with >= 4.4 API.");
        Context appContext = webview.getContext().getApplicationContext();

        // These properties apply to the whole process, not only this WebView, and they stay set
        // even if the reflection below fails.
        System.setProperty("http.proxyHost", host);
        // The port is turned into text, so 8080 becomes "8080".
        System.setProperty("http.proxyPort", port + "");
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port + "");

        try {
            Class applictionClass = Class.forName(loadedApkClassName);
            // getField only finds public fields, inherited ones included, so the class named by
            // loadedApkClassName must expose mLoadedApk publicly, and appContext must be an
            // instance of it for get to succeed.
            Field mLoadedApkField = applictionClass.getField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object loadedApk = mLoadedApkField.get(appContext);
            Class loadedApkClass = Class.forName("android.app.LoadedApk");
            Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            // mReceivers is treated as a map whose values are themselves maps keyed by receiver
            // objects; the ArrayMap cast needs API 19, which this branch guarantees.
            ArrayMap receivers = (ArrayMap) mReceiversField.get(loadedApk);
            // Notify every registered ProxyChangeListener so the WebView picks up the new proxy
            for (Object receiverMap : receivers.values()) {
                for (Object rec : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    // Matches by class-name substring, so every matching receiver is called; if
                    // none match, the method still reports success.
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        // The intent carries only the proxy-change action and no extras, so
                        // listeners must read the proxy from the system properties set above.
                        Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

                        onReceiveMethod.invoke(rec, appContext, intent);
                    }
                }
            }
            Log.d("IB-Tor","Setting proxy with >= 4.4 API successful!");
            return true;
        } catch (ClassNotFoundException cnfe) {
            // Each catch below logs the message and the full stack trace at verbose level, then
            // falls through to return false.
            StringWriter sw = new StringWriter();
            cnfe.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            Log.v("IB-Tor", cnfe.getMessage());
            Log.v("IB-Tor",exceptionAsString);
        } catch (NoSuchFieldException nsfe) {
            StringWriter sw = new StringWriter();
            nsfe.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            Log.v("IB-Tor",nsfe.getMessage());
            Log.v("IB-Tor",exceptionAsString);

        } catch (IllegalAccessException iae) {
            StringWriter sw = new StringWriter();
            iae.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            Log.v("IB-Tor",iae.getMessage());
            Log.v("IB-Tor",exceptionAsString);

        } catch (IllegalArgumentException iare) {
            StringWriter sw = new StringWriter();
            iare.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            Log.v("IB-Tor",iare.getMessage());
            Log.v("IB-Tor",exceptionAsString);

        } catch (NoSuchMethodException nsme) {
            StringWriter sw = new StringWriter();
            nsme.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            Log.v("IB-Tor",nsme.getMessage());
            Log.v("IB-Tor",exceptionAsString);

        } catch (InvocationTargetException ite) {
            StringWriter sw = new StringWriter();
            ite.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            Log.v("IB-Tor",ite.getMessage());
            Log.v("IB-Tor",exceptionAsString);
        }
        // Reached only after one of the listed reflection exceptions was caught.
        return false;
    }
}
