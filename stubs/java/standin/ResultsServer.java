package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the results servers scores.example/online/send_idea_W1.php and
 * service.example/online/send_speak_W1.php, which are not part of this build. It records the
 * user, results and type of each upload, with the path it came to, and answers 200.
 */
public final class ResultsServer {
    private static final List<Map<String, String>> uploads = new ArrayList<>();

    private ResultsServer() {
    }

    static void receive(HttpExchange exchange) throws IOException {
        Map<String, String> form = StandInServer.form(exchange);
        form.put("path", exchange.getRequestURI().getPath());
        synchronized (uploads) {
            uploads.add(form);
        }
        StandInServer.reply(exchange, "OK");
    }

    /** The uploads received so far, oldest first. */
    public static List<Map<String, String>> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }
}
