/*
 * Checks a player name against a remote name-check server over a plain TCP socket and records the
 * reply in Prefs. Calling setPlayerName builds a LoginChecker, whose constructor posts one
 * background task. That task connects, writes one check_name line with the name, the package name
 * and a persisted device id, reads one reply line, then closes the socket. The host and port come
 * from the pdc.servers system property at construction, or the built-in defaults. Results are
 * stored under login_<name> and server_online, not returned.
 */
package app.core;

import android.util.Log;

import app.download.Prefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class LoginClient {
    private String host = "203.0.113.10";
    private int port = 36486;
    private LoginChecker connection;

    LoginClient() {
        // -Dpdc.servers=host:namePort:httpPort points the name check at the local stand-ins (stubs/).
        String[] servers = System.getProperty("pdc.servers", host + ":" + port).split(":");
        host = servers[0];
        // Only the first two colon-separated parts are used, so a third part is ignored here; a
        // value with no port part throws.
        port = Integer.parseInt(servers[1]);
    }

    private String loadDeviceId() {
        String id = Prefs.getString("device_id", BaseGameActivity.getInstance());
        if (id == null) {
            // Two random ints, each below 1e8, are joined as text, so the id is 2 to 16 digits
            // (12345678 and 907 give "12345678907"); it is saved so later calls reuse it.
            int num1 = (int) (Math.random() * 1E8);
            int num2 = (int) (Math.random() * 1E8);
            id = "" + num1 + num2;
            Prefs.putString("device_id", BaseGameActivity.getInstance(), id);
        }
        return id;
    }

    public void setPlayerName(String name) {
        // Each call replaces the field and starts a new check; a check already running is not
        // stopped.
        this.connection = new LoginChecker(name);
    }

    private class LoginChecker {
        private String name;
        private Socket socket;
        private BufferedReader reader;
        private PrintWriter writer;

        public LoginChecker(String name){
            this.name = name;
            BaseGameActivity.postToPool(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i("Network_Log", "LoginChecker started");
                        createSocket();
                        // createSocket swallows its IOException, so null streams mean the
                        // connection failed and nothing is sent.
                        if (reader == null || writer == null)
                            return;
                        Log.i("Network_Log", "LoginChecker Socket connection created");
                        sendCheckName();
                        Log.i("Network_Log", "LoginChecker sendRequest");
                        handleResponse();
                        Log.i("Network_Log", "LoginChecker ends");
                        closeSocket();
                    }catch (Exception | Error exc){
                        BaseGameActivity.getErrorHandler().printError(exc, "Exception in LoginChecker run");
                    }
                }
            });
        }

        private void closeSocket() {
            try
            {
                if(socket != null)
                    this.socket.close();
            }catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        private void createSocket() {
            InetAddress address;
            try {
                address = InetAddress.getByName(host);
                socket = new Socket(address, port);
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                writer = new PrintWriter(socket.getOutputStream(), true);
            } catch (IOException e) {
                Log.e("Network_Log", "Can't create connection");
            }

        }

        private void handleResponse() {
            String response = null;
            try {
                response = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response == null) {
                return;
            }
            // With reply "x|0|?!|!|!?|", message is "0|?!|!|!?|", so isBusy is true; any other
            // first character after the first '|' gives false.
            if (response.contains("|?!|!|!?|")) {
                String message = response.substring(response.indexOf("|") + 1);
                boolean isBusy = message.substring(0, 1).equalsIgnoreCase("0");
                Prefs.putBoolean("login_" + name, BaseGameActivity.getInstance(), isBusy);
                Log.i("getAnswer", "isBusy=" + isBusy + "    message=" + message);
                // server_online is set only when a reply carries the marker; no reply leaves both
                // keys untouched.
                Prefs.putBoolean("server_online", BaseGameActivity.getInstance(), true);
            }
        }

        private void sendLine(String line) {
            if(writer != null)
                writer.println("check_name|" + line + "|?!|!|!?|");
        }

        private void sendCheckName() {
            Log.i("Network_Log", "check name:" + name);
            String packageName = BaseGameActivity.getInstance().getPackageName();
            sendLine(name + "|" + packageName + "|" + loadDeviceId());
        }
    }
}
