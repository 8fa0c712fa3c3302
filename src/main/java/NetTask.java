/*
 * Posts a request string to the score server over HTTP and passes the reply text to the canvas
 * through setNetResult. Any failure passes the fallback "ERR/" instead. run works in one blocking
 * pass: open, write the body, check the status, read to the end, close, report.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Sends a score request to the score server named by the JAD's Score-URL and hands the reply to the canvas.
public final class NetTask implements Runnable {
    public NetTask(GameCanvas2 canvas, String request) {
        this.canvas = canvas;
        this.request = request;
    }

    public final void run() {
        // Stays "ERR/" unless a 200 reply is read to the end, so an exception and a non-200 status
        // both report it.
        String reply = "ERR/";
        HttpConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            connection = (HttpConnection) Connector.open(GameCanvas2.midlet.getAppProperty("Score-URL"));
            connection.setRequestMethod(HttpConnection.POST);
            // Content-Length counts the UTF-8 bytes, not the characters, so a non-ASCII request
            // keeps the header and the body in step.
            byte[] body = request.getBytes("UTF-8");
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            output = connection.openOutputStream();
            output.write(body);
            output.close();
            // Nulled after closing so the cleanup block does not close it a second time.
            output = null;
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                input = connection.openInputStream();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                int c;
                while ((c = input.read()) != -1)
                    text.write(c);
                reply = new String(text.toByteArray(), "UTF-8").trim();
            }
        } catch (Exception e) {
        }
        try {
            if (output != null)
                output.close();
            if (input != null)
                input.close();
            if (connection != null)
                connection.close();
        } catch (Exception e) {
        }
        // Reached whether or not the exchange failed, so the canvas gets one result for every run.
        canvas.setNetResult(reply);
    }

    private final GameCanvas2 canvas;

    private final String request;
}
