/*
 * Downloads a named file over HTTP into the app's private files directory, and reads such files
 * back as lines. downloadFile tries its endpoint list in order, streams the first successful
 * response to filesDir/<fileName> and returns. Any error on an endpoint is logged and the next
 * endpoint is tried. A system property can replace the list with one endpoint. downloadFileThen
 * runs the download on the calling thread and posts its runnable to the pool once downloadFile
 * returns, whether or not any endpoint succeeded.
 */
package app.download;

import android.app.Activity;
import android.util.Log;

import app.core.BaseGameActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public abstract class FileDownloader {
    /**
     * Blocking call, so the caller's thread waits for every endpoint to be tried or one to
     * succeed.
     */
    public static void downloadFileThen(String fileName, Runnable codeOnSuccess) {
        downloadFile(fileName);
        BaseGameActivity.postToPool(codeOnSuccess);
    }

    public static void downloadFile( String fileName) {
        Log.d("FileHelper", "file "+fileName+"  -start dawnloadFile");
        long startTime = System.currentTimeMillis();

        ArrayList<Endpoint> endpoints = new ArrayList();
        endpoints.add(new Endpoint("http://downloads.example", 80));
        endpoints.add(new Endpoint("http://mirror.example", 80));
        endpoints.add(new Endpoint("http://203.0.113.10", 80));
        endpoints.add(new Endpoint("http://203.0.113.11", 80));
        // -Dpdc.servers=host:namePort:httpPort: only the local download stand-in (stubs/) is asked.
        String servers = System.getProperty("pdc.servers");
        if (servers != null) {
            endpoints.clear();
            endpoints.add(new Endpoint("http://" + servers.split(":")[0], Integer.parseInt(servers.split(":")[2])));
        }

        HttpURLConnection urlConnection = null;
        InputStream is = null;
        OutputStream os = null;

        // try each mirror in turn until one download succeeds
        for (Endpoint e : endpoints) {
            try{
                URL url = new URL(e.host+":"+e.port+"/ad_settings/"+fileName);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.connect();

                is = urlConnection.getInputStream();
                // An existing file of the same name is overwritten.
                os = new FileOutputStream(new File(BaseGameActivity.getInstance().getFilesDir() + "/" + fileName));

                // Copies in chunks of at most 8 bytes until read returns -1 at end of stream.
                byte[] buffer = new byte[8];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
                Log.d("FileHelper", "file "+fileName+"  -dawnloaded. time="+(System.currentTimeMillis()-startTime));
                // Returning skips the remaining endpoints, but the finally block below still
                // closes both streams and disconnects.
                return;
            } catch (MalformedURLException er) {
                Log.e("FileHelper", "dawnloadFile malformed url error", er);
            } catch (IOException er) {
                Log.e("FileHelper", "dawnloadFile io error", er);
            } catch (SecurityException er) {
                Log.e("FileHelper", "dawnloadFile security error", er);
            } catch (Throwable er) {
                // Any other throwable goes to the shared error handler, and the loop moves on to
                // the next endpoint.
                BaseGameActivity.getErrorHandler().printError(er, "dawnloadFile" + fileName);
            } finally {
                try {
                    if (os != null)
                        os.close();
                    if (is != null)
                        is.close();
                } catch (IOException e1) {
                }

                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }
    }

    /**
     * Reads a file from the activity's private storage and returns its lines. If the file cannot
     * be opened, it returns an empty list. If reading fails partway, it returns the lines read so
     * far.
     */
    public static ArrayList<String> readLines(String fileName, Activity activity) {
        ArrayList<String> output = new ArrayList();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(activity.openFileInput(fileName)))) {
            String s;
            output = new ArrayList<>();

            while ((s = in.readLine()) != null) {
                // Drops empty lines. Lines holding only whitespace are kept.
                if (!s.equalsIgnoreCase("") && s.length() != 0)
                    output.add(s);
            }
            Log.i("FileHelper", fileName + " read success. ");
        } catch (IOException e) {
        }
        return output;
    }
}
