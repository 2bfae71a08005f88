// Stand-in for the restaurant's backend, which can't be had here: a small in-memory HTTP server
// with only the routes that the table server's proxy calls. Each store's data lives in memory.
// Start it with: mvn -q compile exec:java@backend -Dexec.args=PORT
package restaurantbackend;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class BackendStandIn extends NanoHTTPD {
    private static final String JSON = "application/json; charset=UTF-8";

    private static class Store {
        final TreeMap<Integer, JSONObject> invoices = new TreeMap<>();
        final List<JSONObject> sentToRoom = new ArrayList<>();
        final List<JSONObject> itemVoids = new ArrayList<>();
        int lastSaleNum;
    }

    private final Map<String, Store> stores = new HashMap<>();

    public BackendStandIn(int port) {
        super("127.0.0.1", port);
    }

    public static void main(String[] args) throws Exception {
        BackendStandIn backend = new BackendStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 3600);
        backend.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("Backend stand-in on http://127.0.0.1:" + backend.getListeningPort() + "/");
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            String[] parts = session.getUri().replaceAll("^/+|/+$", "").split("/");
            if (parts.length == 1 && parts[0].isEmpty()) {
                return json(Response.Status.OK, new JSONObject().put("ok", true));
            }
            if (parts.length < 3) {
                return notFound();
            }
            Store store = stores.computeIfAbsent(parts[1], k -> new Store());
            String route = parts[0] + "/" + parts[2];
            Method method = session.getMethod();

            if ("invoice/salenum".equals(route) && method == Method.GET) {
                int top = store.invoices.isEmpty() ? 0 : store.invoices.lastKey();
                store.lastSaleNum = Math.max(store.lastSaleNum, top) + 1;
                return json(Response.Status.OK, new JSONObject().put("response", store.lastSaleNum));
            }
            if ("invoice/mobile".equals(route) && method == Method.POST) {
                JSONObject invoice = body(session);
                int saleNum = invoice.optInt("SaleNum", invoice.optInt("saleNumber", 0));
                if (saleNum <= 0) {
                    return json(Response.Status.BAD_REQUEST, new JSONObject().put("error", "SaleNum is required"));
                }
                store.invoices.put(saleNum, invoice);
                return json(Response.Status.OK, invoice);
            }
            if ("tables/openTable".equals(route) && method == Method.GET && parts.length > 3) {
                return invoice(store, parts[3]);
            }
            if ("invoice/getInvNum".equals(route) && method == Method.GET) {
                return invoice(store, session.getParms().get("invoice"));
            }
            if ("tables/sendToRoom".equals(route) && method == Method.POST) {
                return keep(store.sentToRoom, body(session));
            }
            if ("supervisorOverrides/logItemVoid".equals(route) && method == Method.POST) {
                return keep(store.itemVoids, body(session));
            }
            return notFound();
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    private static JSONObject body(IHTTPSession session) throws Exception {
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);
        String raw = files.get("postData");
        return raw == null ? new JSONObject() : new JSONObject(raw);
    }

    private static Response invoice(Store store, String saleNum) {
        try {
            JSONObject invoice = store.invoices.get(Integer.parseInt(saleNum));
            return invoice == null ? notFound() : json(Response.Status.OK, invoice);
        } catch (NumberFormatException e) {
            return notFound();
        }
    }

    private static Response keep(List<JSONObject> list, JSONObject body) throws Exception {
        list.add(body);
        return json(Response.Status.OK, new JSONObject().put("ok", true).put("count", list.size()));
    }

    private static Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, JSON, "{\"error\":\"Not found\"}");
    }

    private static Response json(Response.Status status, JSONObject body) {
        return newFixedLengthResponse(status, JSON, body.toString());
    }
}
