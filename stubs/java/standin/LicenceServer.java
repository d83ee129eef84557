package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the licence server learnapp.example, which is not part of this build. It refuses
 * every password: hpasswords.php reports each one as not available, and husedpasswords.php
 * answers 200.
 */
final class LicenceServer {
    private LicenceServer() {
    }

    static void passwords(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            answer.put("password", StandInServer.form(exchange).get("pass"));
            answer.put("hstatus", "not available");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StandInServer.reply(exchange, answer.toString());
    }

    static void usedPasswords(HttpExchange exchange) throws IOException {
        StandInServer.form(exchange);
        StandInServer.reply(exchange, "");
    }
}
