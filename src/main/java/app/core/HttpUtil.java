/*
 * Sends a signed text body by HTTP POST-style output and reads the reply as a string. postRequest
 * signs the body through RequestSigner, writes it to the address, and on status 200 hands the
 * response stream to readStream.
 */
package app.core;

import app.shared.data.NetworkSignal;

import android.os.StrictMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    /**
     * Reads to end of stream in 1024-byte chunks; on an IOException it returns what was read
     * before the failure, decoded with the platform default charset.
     */
    public static String readStream(InputStream inputStream) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        try {
            while (true) {
                int readCount = inputStream.read(data);
                if (readCount == -1) {
                    break;
                }
                buffer.write(data, 0, readCount);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String(buffer.toByteArray());
    }

    /**
     * Returns the response body on status 200, "-1" on any other status, or the exception's
     * message (the text "null" when it has none) on an I/O failure.
     */
    public static String postRequest(String address, String body) {
        // Both signing parameters, together with bytes from NetworkSignal, go to
        // RequestSigner.sign, whose string result becomes the request body.
        String signParam = RemoteConfig.getInstance().getString(5157);
        String signExtra = RemoteConfig.getInstance().getString(5158);
        byte[] buffer = NetworkSignal.read(4098);
        byte[] payload = RequestSigner.sign(body, new String(buffer), signParam, signExtra).getBytes();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(3000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod(RemoteConfig.getInstance().getString(5118));
            connection.setUseCaches(false);
            connection.setRequestProperty(RemoteConfig.getInstance().getString(5119),
                    RemoteConfig.getInstance().getString(5121));
            // This header carries the byte length of the signed payload, not of the original body.
            connection.setRequestProperty(RemoteConfig.getInstance().getString(5120),
                    String.valueOf(payload.length));
            // Relaxes the StrictMode thread policy so the blocking network call is permitted on
            // whichever thread calls this, the main thread included.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            OutputStream out = connection.getOutputStream();
            out.write(payload);
            out.close();
            int status = connection.getResponseCode();
            return status == 200 ? readStream(connection.getInputStream()) : "-1";
        } catch (IOException e) {
            return String.valueOf(e.getMessage());
        } finally {
            // Closes the response stream and releases the socket.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
