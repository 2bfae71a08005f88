package com.dallano.lyt_ning.restaurantpos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "AndroidTableServer")
public class AndroidTableServerPlugin extends Plugin {
    private static final String TAG = "AndroidTableServer";
    private static final int DEFAULT_PORT = 3500;

    private AndroidTableServer server;

    @Override
    public void load() {
        super.load();
        server = new AndroidTableServer(getContext());
    }

    @Override
    protected void handleOnDestroy() {
        try {
            if (server != null) {
                server.stopServer();
            }
        } catch (Exception e) {
            Log.w(TAG, "Stop on destroy failed", e);
        }
        super.handleOnDestroy();
    }

    @PluginMethod
    public void startServer(PluginCall call) {
        int port = call.getInt("port", DEFAULT_PORT);
        String backendUrl = call.getString("backendUrl", "");
        JSObject result = server.startServer(port, backendUrl);
        if (result.optBoolean("ok", false)) {
            call.resolve(result);
        } else {
            call.reject(result.optString("error", "Failed to start server"));
        }
    }

    @PluginMethod
    public void stopServer(PluginCall call) {
        call.resolve(server.stopServer());
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(server.getStatus());
    }

    @PluginMethod
    public void getLocalIp(PluginCall call) {
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("localIp", NetworkUtils.localIpv4());
        call.resolve(result);
    }

    private static class AndroidTableServer {
        private final TableDbHelper dbHelper;

        private TableHttpServer httpServer;
        private int port = DEFAULT_PORT;
        private boolean running = false;
        private String backendUrl = "";

        AndroidTableServer(Context context) {
            this.dbHelper = new TableDbHelper(context.getApplicationContext());
        }

        synchronized JSObject startServer(int requestedPort, String requestedBackendUrl) {
            JSObject result = new JSObject();
            if (running && httpServer != null) {
                result.put("ok", true);
                result.put("isRunning", true);
                result.put("port", port);
                result.put("localIp", NetworkUtils.localIpv4());
                return result;
            }

            port = requestedPort > 0 ? requestedPort : DEFAULT_PORT;
            backendUrl = normalizeBackendUrl(requestedBackendUrl);
            try {
                httpServer = new TableHttpServer(port, this);
                httpServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
                running = true;

                result.put("ok", true);
                result.put("isRunning", true);
                result.put("port", port);
                result.put("localIp", NetworkUtils.localIpv4());
                return result;
            } catch (Exception e) {
                running = false;
                httpServer = null;
                result.put("ok", false);
                result.put("error", (e.getMessage() != null ? e.getMessage() : "Unknown startup error"));
                return result;
            }
        }

        synchronized JSObject stopServer() {
            JSObject result = new JSObject();
            try {
                if (httpServer != null) {
                    httpServer.stop();
                }
                httpServer = null;
                running = false;

                result.put("ok", true);
                result.put("isRunning", false);
            } catch (Exception e) {
                result.put("ok", false);
                result.put("error", (e.getMessage() != null ? e.getMessage() : "Unknown stop error"));
            }
            return result;
        }

        synchronized JSObject getStatus() {
            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("isRunning", running);
            result.put("port", running ? port : 0);
            result.put("backendUrl", backendUrl);
            result.put("localIp", NetworkUtils.localIpv4());
            return result;
        }

        String getBackendUrl() {
            return backendUrl;
        }

        TableDbHelper getDbHelper() {
            return dbHelper;
        }

        private String normalizeBackendUrl(String rawUrl) {
            String value = rawUrl == null ? "" : rawUrl.trim();
            if (value.isEmpty()) return "";
            if (!value.endsWith("/")) {
                value += "/";
            }
            return value;
        }
    }

    private static class TableHttpServer extends NanoHTTPD {
        private final AndroidTableServer holder;

        TableHttpServer(int port, AndroidTableServer holder) {
            super(port);
            this.holder = holder;
        }

        @Override
        public Response serve(IHTTPSession session) {
            ResponseBody body = Handlers.route(holder, session);
            Response.Status status = Response.Status.lookup(body.code);
            if (status == null) {
                status = body.code >= 500 ? Response.Status.INTERNAL_ERROR
                        : body.code >= 400 ? Response.Status.BAD_REQUEST : Response.Status.OK;
            }

            Response response = newFixedLengthResponse(status, body.contentType, body.body);
            response.addHeader("Access-Control-Allow-Origin", "*");
            response.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
            response.addHeader("Access-Control-Allow-Headers", "Content-Type, Authorization");
            return response;
        }
    }

    private static class Handlers {
        private static final String JSON_CT = "application/json; charset=UTF-8";

        static ResponseBody route(AndroidTableServer holder, IHTTPSession session) {
            if (session.getMethod() == Method.OPTIONS) {
                return jsonResponse(200, "{\"ok\":true}");
            }

            String uri = session.getUri() == null ? "/" : session.getUri();
            Method method = session.getMethod();

            try {
                if ("/health".equals(uri) && method == Method.GET) {
                    return health(holder);
                }

                if ("/tables/all".equals(uri) && method == Method.GET) {
                    return getAllTables(holder, session);
                }
                if ("/tables/create".equals(uri) && method == Method.POST) {
                    return createTable(holder, session);
                }
                if ("/tables/update".equals(uri) && method == Method.POST) {
                    return updateTable(holder, session);
                }
                if ("/tables/addOrUpdate".equals(uri) && method == Method.POST) {
                    return addOrUpdateTable(holder, session);
                }
                if (uri.startsWith("/tables/void/") && method == Method.DELETE) {
                    String sale = pathSegment(uri, 3);
                    return removeTable(holder, session, sale);
                }
                if ("/tables/merge".equals(uri) && method == Method.POST) {
                    return queueOp(holder, session, "merge", "Merge operation queued for sync");
                }
                if ("/tables/split".equals(uri) && method == Method.POST) {
                    return queueOp(holder, session, "split", "Split operation queued for sync");
                }
                if ("/tables/transfer".equals(uri) && method == Method.PUT) {
                    return queueOp(holder, session, "transfer", "Transfer operation queued for sync");
                }
                if ("/tables/printOrders".equals(uri) && method == Method.POST) {
                    return jsonResponse(200, "{\"ok\":true,\"message\":\"Print request accepted\"}");
                }
                if ("/tables/pending".equals(uri) && method == Method.GET) {
                    return getPending(holder, session);
                }
                if (uri.startsWith("/tables/count/") && method == Method.GET) {
                    String user = pathSegment(uri, 3);
                    return countTables(holder, session, user);
                }
                if ("/tables/initiateEmptyTable".equals(uri) && method == Method.POST) {
                    return initiateTable(session);
                }
                if (uri.startsWith("/tables/") && method == Method.GET) {
                    String sale = pathSegment(uri, 2);
                    return getTable(holder, session, sale);
                }

                if ("/proxy/invoice/mobile".equals(uri) && method == Method.POST) {
                    return proxyInvoiceMobile(holder, session);
                }
                if ("/proxy/invoice/salenum".equals(uri) && method == Method.GET) {
                    return proxySaleNum(holder, session);
                }
                if (uri.startsWith("/proxy/tables/open/") && method == Method.GET) {
                    String tableId = pathSegment(uri, 4);
                    return proxyOpenTable(holder, session, tableId);
                }
                if ("/proxy/tables/sendToRoom".equals(uri) && method == Method.POST) {
                    return proxyPost(holder, session, "tables/%s/sendToRoom");
                }
                if ("/proxy/supervisorOverrides/logItemVoid".equals(uri) && method == Method.POST) {
                    return proxyPost(holder, session, "supervisorOverrides/%s/logItemVoid");
                }
                if (uri.startsWith("/proxy/invoice/getInvNum/") && method == Method.GET) {
                    String invoice = pathSegment(uri, 4);
                    return proxyGetInvNum(holder, session, invoice);
                }

                return errorResponse(404, "Endpoint not found");
            } catch (Exception e) {
                Log.e(TAG, "Android table server error", e);
                return errorResponse(500, e.getMessage() == null ? "Internal server error" : e.getMessage());
            }
        }

        private static ResponseBody health(AndroidTableServer holder) throws Exception {
            JSONObject response = new JSONObject();
            response.put("ok", true);
            response.put("server", "android-table-server");
            response.put("version", "1.0.0");
            boolean backendReachable = backendReachable(holder);
            response.put("backendReachable", backendReachable);
            response.put("online", backendReachable);
            return jsonResponse(200, response.toString());
        }

        private static ResponseBody getAllTables(AndroidTableServer holder, IHTTPSession session) throws Exception {
            String storeDB = query(session, "storeDB");
            if (isBlank(storeDB)) {
                return errorResponse(400, "storeDB is required");
            }

            SQLiteDatabase db = holder.getDbHelper().getReadableDatabase();
            JSONArray result = new JSONArray();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(
                        "SELECT sale_number, table_data FROM offline_tables WHERE store_db = ? ORDER BY created_at DESC",
                        new String[]{storeDB}
                );

                while (cursor.moveToNext()) {
                    String saleNumber = cursor.getString(0);
                    String tableData = cursor.getString(1);
                    try {
                        JSONObject parsed = new JSONObject(tableData);
                        JSONObject table = new JSONObject();
                        table.put("saleNumber", parsed.has("SaleNum") ? parsed.opt("SaleNum") : saleNumber);
                        table.put("Name", parsed.optString("Name", ""));
                        table.put("user", firstString(parsed, "User", "user"));
                        table.put("customer", firstString(parsed, "Customer", "customer"));
                        table.put("PC", parsed.optString("PC", ""));
                        table.put("items", parsed.optJSONArray("items") != null ? parsed.optJSONArray("items") : new JSONArray());
                        table.put("inUse", parsed.optBoolean("inUse", false));
                        table.put("isOffline", parsed.has("isOffline") ? parsed.optBoolean("isOffline", true) : true);
                        table.put("total", 0);
                        result.put(table);
                    } catch (JSONException ignored) {
                    }
                }
            } finally {
                close(cursor);
            }

            return jsonArrayResponse(result);
        }

        private static ResponseBody createTable(AndroidTableServer holder, IHTTPSession session) throws Exception {
            JSONObject body = bodyJson(session);
            String storeDB = query(session, "storeDB");
            if (isBlank(storeDB)) {
                return errorResponse(400, "storeDB is required");
            }

            int saleNum = payloadSaleNum(body);
            if (saleNum <= 0) {
                saleNum = allocateSaleNumber(holder, storeDB);
                body.put("SaleNum", saleNum);
                body.put("saleNumber", saleNum);
            }

            boolean synced = body.optBoolean("synced", false);
            String name = body.optString("Name", "");
            if (!synced && !isBlank(name) && !name.endsWith("_offline")) {
                body.put("Name", name + "_offline");
            }

            upsertTable(holder, body, storeDB);
            if (!synced) {
                queue(holder, "create", body, storeDB, String.valueOf(saleNum));
            }

            JSONObject response = new JSONObject();
            response.put("ok", true);
            response.put("saleNumber", saleNum);
            response.put("message", "Table created successfully");
            return jsonResponse(200, response.toString());
        }

        private static ResponseBody updateTable(AndroidTableServer holder, IHTTPSession session) throws Exception {
            JSONObject body = bodyJson(session);
            String storeDB = query(session, "storeDB");
            if (isBlank(storeDB)) {
                return errorResponse(400, "storeDB is required");
            }

            int saleNum = payloadSaleNum(body);
            if (saleNum <= 0) {
                return errorResponse(400, "SaleNum is required");
            }

            boolean synced = body.optBoolean("synced", false);
            String name = body.optString("Name", "");
            if (!synced && !isBlank(name) && !name.endsWith("_offline")) {
                body.put("Name", name + "_offline");
            }

            upsertTable(holder, body, storeDB);
            if (!synced) {
                queue(holder, "update", body, storeDB, String.valueOf(saleNum));
            }

            JSONObject response = new JSONObject();
            response.put("ok", true);
            response.put("saleNumber", saleNum);
            response.put("message", "Table updated successfully");
            return jsonResponse(200, response.toString());
        }

        private static ResponseBody addOrUpdateTable(AndroidTableServer holder, IHTTPSession session) throws Exception {
            JSONObject body = bodyJson(session);
            String storeDB = query(session, "storeDB");
            if (isBlank(storeDB)) {
                return errorResponse(400, "storeDB is required");
            }

            int saleNum = payloadSaleNum(body);
            if (saleNum > 0) {
                return updateTableFromPayload(holder, body, storeDB);
            }
            return createTableFromPayload(holder, body, storeDB);
        }

        private static ResponseBody removeTable(AndroidTableServer holder, IHTTPSession session, String saleNumber) throws Exception {
            String storeDB = query(session, "storeDB");
            if (isBlank(storeDB)) {
                return errorResponse(400, "storeDB is required");
            }
            if (isBlank(saleNumber)) {
                return errorResponse(400, "saleNumber is required");
            }

            SQLiteDatabase db = holder.getDbHelper().getWritableDatabase();
            int deleted = db.delete(
                    "offline_tables",
                    "sale_number = ? AND store_db = ?",
                    new String[]{saleNumber, storeDB}
            );

            boolean synced = "true".equalsIgnoreCase(query(session, "synced"));
            if (!synced) {
                JSONObject op = new JSONObject();
                op.put("SaleNum", saleNumber);
                queue(holder, "delete", op, storeDB, saleNumber);
            }

            JSONObject response = new JSONObject();
            response.put("ok", true);
            response.put("deleted", deleted > 0);
            response.put("message", "Table removed successfully");
            return jsonResponse(200, response.toString());
        }

        private static ResponseBody createTableFromPayload(AndroidTableServer holder, JSONObject body, String storeDB) throws Exception {
            int saleNum = payloadSaleNum(body);
            if (saleNum <= 0) {
                saleNum = allocateSaleNumber(holder, storeDB);
                body.put("SaleNum", saleNum);
                body.put("saleNumber", saleNum);
            }

            boolean synced = body.optBoolean("synced", false);
            String name = body.optString("Name", "");
            if (!synced && !isBlank(name) && !name.endsWith("_offline")) {
                body.put("Name", name + "_offline");
            }

            upsertTable(holder, body, storeDB);
            if (!synced) {
                queue(holder, "create", body, storeDB, String.valueOf(saleNum));
            }

            return jsonResponse(200, new JSONObject().put("ok", true).put("saleNumber", saleNum).put("message", "Table created successfully").toString());
        }

        private static ResponseBody updateTableFromPayload(AndroidTableServer holder, JSONObject body, String storeDB) throws Exception {
            int saleNum = payloadSaleNum(body);
            if (saleNum <= 0) {
                return errorResponse(400, "SaleNum is required");
            }

            boolean synced = body.optBoolean("synced", false);
            String name = body.optString("Name", "");
            if (!synced && !isBlank(name) && !name.endsWith("_offline")) {
                body.put("Name", name + "_offline");
            }

            upsertTable(holder, body, storeDB);
            if (!synced) {
                queue(holder, "update", body, storeDB, String.valueOf(saleNum));
            }

            return jsonResponse(200, new JSONObject().put("ok", true).put("saleNumber", saleNum).put("message", "Table updated successfully").toString());
        }

        private static ResponseBody queueOp(AndroidTableServer holder, IHTTPSession session, String type, String successMessage) throws Exception {
            JSONObject body = bodyJson(session);
            String storeDB = query(session, "storeDB");
            if (isBlank(storeDB)) {
                return errorResponse(400, "storeDB is required");
            }

            boolean synced = body.optBoolean("synced", false);
            if (!synced) {
                queue(holder, type, body, storeDB, saleNumString(body));
            }

            return jsonResponse(200, new JSONObject().put("ok", true).put("message", successMessage).toString());
        }

        private static ResponseBody getPending(AndroidTableServer holder, IHTTPSession session) throws Exception {
            String storeDB = query(session, "storeDB");
            if (isBlank(storeDB)) {
                return errorResponse(400, "storeDB is required");
            }

            SQLiteDatabase db = holder.getDbHelper().getReadableDatabase();
            JSONArray result = new JSONArray();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(
                        "SELECT DISTINCT sale_number FROM outbox_table_ops WHERE status = 'pending' AND store_db = ?",
                        new String[]{storeDB}
                );
                while (cursor.moveToNext()) {
                    String saleNum = cursor.getString(0);
                    if (!isBlank(saleNum)) {
                        result.put(saleNum);
                    }
                }
            } finally {
                close(cursor);
            }

            return jsonArrayResponse(result);
        }

        private static ResponseBody countTables(AndroidTableServer holder, IHTTPSession session, String user) throws Exception {
            String storeDB = query(session, "storeDB");
            if (isBlank(storeDB)) {
                return errorResponse(400, "storeDB is required");
            }
            if (isBlank(user)) {
                return errorResponse(400, "user is required");
            }

            SQLiteDatabase db = holder.getDbHelper().getReadableDatabase();
            int count = 0;
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(
                        "SELECT COUNT(*) FROM offline_tables WHERE user = ? AND store_db = ?",
                        new String[]{user, storeDB}
                );
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } finally {
                close(cursor);
            }

            return new ResponseBody(200, String.valueOf(count), "text/plain; charset=UTF-8");
        }

        private static ResponseBody initiateTable(IHTTPSession session) throws Exception {
            JSONObject body = bodyJson(session);
            long saleNum = generatedSaleNumber();

            JSONObject response = new JSONObject();
            response.put("ok", true);
            response.put("saleNumber", saleNum);
            response.put("user", body.optString("User", ""));
            response.put("pc", body.optString("PC", ""));
            return jsonResponse(200, response.toString());
        }

        private static ResponseBody getTable(AndroidTableServer holder, IHTTPSession session, String saleNumber) throws Exception {
            String storeDB = query(session, "storeDB");
            if (isBlank(storeDB)) {
                return errorResponse(400, "storeDB is required");
            }
            if (isBlank(saleNumber)) {
                return errorResponse(400, "saleNumber is required");
            }

            SQLiteDatabase db = holder.getDbHelper().getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(
                        "SELECT table_data FROM offline_tables WHERE sale_number = ? AND store_db = ? LIMIT 1",
                        new String[]{saleNumber, storeDB}
                );
                if (cursor.moveToFirst()) {
                    return jsonResponse(200, cursor.getString(0));
                }
                return errorResponse(404, "Table not found");
            } finally {
                close(cursor);
            }
        }

        private static ResponseBody proxyInvoiceMobile(AndroidTableServer holder, IHTTPSession session) throws Exception {
            String storeDB = query(session, "storeDB");
            if (isBlank(storeDB)) {
                return errorResponse(400, "storeDB is required");
            }

            JSONObject body = bodyJson(session);
            Integer assignedSaleNumber = null;

            if (payloadSaleNum(body) <= 0) {
                assignedSaleNumber = allocateSaleNumber(holder, storeDB);
                body.put("saleNumber", assignedSaleNumber);
                body.put("SaleNum", assignedSaleNumber);
                if (body.optInt("orderNumber", 0) <= 0) {
                    body.put("orderNumber", assignedSaleNumber);
                }
            }

            ProxyResult result = proxy(
                    holder,
                    "POST",
                    String.format(Locale.US, "invoice/%s/mobile?android=true", storeDB),
                    body.toString(),
                    200000
            );

            if (assignedSaleNumber != null && result.body != null && result.body.trim().startsWith("{")) {
                try {
                    JSONObject parsed = new JSONObject(result.body);
                    parsed.put("assignedSaleNumber", assignedSaleNumber);
                    result.body = parsed.toString();
                    result.contentType = JSON_CT;
                } catch (JSONException ignored) {
                }
            }

            return proxyToResponse(result);
        }

        private static ResponseBody proxySaleNum(AndroidTableServer holder, IHTTPSession session) throws Exception {
            String storeDB = query(session, "storeDB");
            if (isBlank(storeDB)) {
                return errorResponse(400, "storeDB is required");
            }

            if (hasPending(holder, storeDB)) {
                int local = allocateLocalSaleNumber(holder, storeDB);
                JSONObject response = new JSONObject();
                response.put("status", 200);
                response.put("response", local);
                response.put("saleNum", local);
                response.put("saleNumber", local);
                response.put("offline", true);
                response.put("source", "local");
                response.put("reason", "pending-sync");
                return jsonResponse(200, response.toString());
            }

            try {
                ProxyResult result = proxy(
                        holder,
                        "GET",
                        String.format(Locale.US, "invoice/%s/salenum", storeDB),
                        null,
                        10000
                );

                Integer parsed = parseSaleNum(result.body);
                if (parsed != null && parsed > 0) {
                    syncCounter(holder, storeDB, parsed);
                }
                return proxyToResponse(result);
            } catch (Exception e) {
                int local = allocateLocalSaleNumber(holder, storeDB);
                JSONObject response = new JSONObject();
                response.put("status", 200);
                response.put("response", local);
                response.put("saleNum", local);
                response.put("saleNumber", local);
                response.put("offline", true);
                response.put("source", "local");
                return jsonResponse(200, response.toString());
            }
        }

        private static ResponseBody proxyOpenTable(AndroidTableServer holder, IHTTPSession session, String tableId) throws Exception {
            String storeDB = query(session, "storeDB");
            if (isBlank(storeDB)) {
                return errorResponse(400, "storeDB is required");
            }

            ProxyResult result = proxy(
                    holder,
                    "GET",
                    String.format(Locale.US, "tables/%s/openTable/%s", storeDB, tableId),
                    null,
                    10000
            );

            return proxyToResponse(result);
        }

        private static ResponseBody proxyPost(AndroidTableServer holder, IHTTPSession session, String pathTemplate) throws Exception {
            String storeDB = query(session, "storeDB");
            if (isBlank(storeDB)) {
                return errorResponse(400, "storeDB is required");
            }

            JSONObject body = bodyJson(session);
            ProxyResult result = proxy(
                    holder,
                    "POST",
                    String.format(Locale.US, pathTemplate, storeDB),
                    body.toString(),
                    10000
            );
            return proxyToResponse(result);
        }

        private static ResponseBody proxyGetInvNum(AndroidTableServer holder, IHTTPSession session, String invoice) throws Exception {
            String storeDB = query(session, "storeDB");
            if (isBlank(storeDB)) {
                return errorResponse(400, "storeDB is required");
            }

            ProxyResult result = proxy(
                    holder,
                    "GET",
                    String.format(Locale.US, "invoice/%s/getInvNum?invoice=%s", storeDB, urlEncodeSafe(invoice)),
                    null,
                    10000
            );
            return proxyToResponse(result);
        }

        private static ResponseBody jsonResponse(int code, String body) {
            ResponseBody response = new ResponseBody();
            response.code = code;
            response.body = body == null ? "{}" : body;
            response.contentType = JSON_CT;
            return response;
        }

        private static ResponseBody jsonArrayResponse(JSONArray arr) {
            ResponseBody response = new ResponseBody();
            response.code = 200;
            response.body = arr.toString();
            response.contentType = JSON_CT;
            return response;
        }

        private static ResponseBody errorResponse(int code, String message) {
            String safeMessage = (message == null ? "Unknown error" : message).replace("\"", "'");
            String body = "{\"ok\":false,\"error\":\"" + safeMessage + "\"}";
            return jsonResponse(code, body);
        }

        private static String query(IHTTPSession session, String key) {
            List<String> values = session.getParameters().get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        private static String pathSegment(String uri, int index) {
            String[] parts = uri.split("/");
            if (parts.length > index) {
                return parts[index];
            }
            return "";
        }

        private static JSONObject bodyJson(IHTTPSession session) throws Exception {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            // A PUT's body is kept in a temporary file whose path stands under "content".
            String raw = files.containsKey("content")
                    ? read(new FileInputStream(files.get("content")))
                    : files.get("postData");
            if (isBlank(raw)) {
                return new JSONObject();
            }
            try {
                return new JSONObject(raw);
            } catch (JSONException e) {
                throw new Exception("Invalid JSON body");
            }
        }

        private static String firstString(JSONObject json, String key1, String key2) {
            String first = json.optString(key1, "");
            if (!isBlank(first)) return first;
            return json.optString(key2, "");
        }

        private static int payloadSaleNum(JSONObject body) {
            int direct = body.optInt("SaleNum", 0);
            if (direct > 0) return direct;

            int alt = body.optInt("saleNumber", 0);
            if (alt > 0) return alt;

            String any = body.optString("SaleNum", body.optString("saleNumber", ""));
            try {
                return Integer.parseInt(any);
            } catch (Exception ignored) {
                return 0;
            }
        }

        private static String saleNumString(JSONObject body) {
            int num = payloadSaleNum(body);
            if (num > 0) return String.valueOf(num);
            String raw = body.optString("SaleNum", body.optString("saleNumber", ""));
            String trimmed = raw.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }

        private static void upsertTable(AndroidTableServer holder, JSONObject body, String storeDB) throws Exception {
            String saleNumber = saleNumString(body);
            if (isBlank(saleNumber)) return;

            SQLiteDatabase db = holder.getDbHelper().getWritableDatabase();
            long now = System.currentTimeMillis();
            long createdAt = now;

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(
                        "SELECT created_at FROM offline_tables WHERE sale_number = ? AND store_db = ? LIMIT 1",
                        new String[]{saleNumber, storeDB}
                );
                if (cursor.moveToFirst()) {
                    createdAt = cursor.getLong(0);
                }
            } finally {
                close(cursor);
            }

            ContentValues values = new ContentValues();
            values.put("sale_number", saleNumber);
            values.put("store_db", storeDB);
            values.put("table_data", body.toString());
            values.put("user", firstString(body, "User", "user"));
            values.put("pc", firstString(body, "PC", "pc"));
            values.put("created_at", createdAt);
            values.put("updated_at", now);
            db.insertWithOnConflict("offline_tables", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        private static void queue(AndroidTableServer holder, String type, JSONObject payload, String storeDB, String saleNumber) throws Exception {
            if (!payload.has("storeDB")) {
                payload.put("storeDB", storeDB);
            }

            SQLiteDatabase db = holder.getDbHelper().getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", UUID.randomUUID().toString());
            values.put("type", type);
            values.put("payload", payload.toString());
            values.put("sale_number", saleNumber);
            values.put("store_db", storeDB);
            values.put("status", "pending");
            values.put("created_at", System.currentTimeMillis());
            values.put("attempts", 0);
            values.put("updated_at", System.currentTimeMillis());
            db.insertWithOnConflict("outbox_table_ops", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        private static boolean hasPending(AndroidTableServer holder, String storeDB) {
            SQLiteDatabase db = holder.getDbHelper().getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(
                        "SELECT 1 FROM outbox_table_ops WHERE status = 'pending' AND store_db = ? LIMIT 1",
                        new String[]{storeDB}
                );
                return cursor.moveToFirst();
            } finally {
                close(cursor);
            }
        }

        private static int allocateSaleNumber(AndroidTableServer holder, String storeDB) {
            if (!hasPending(holder, storeDB)) {
                try {
                    ProxyResult result = proxy(
                            holder,
                            "GET",
                            String.format(Locale.US, "invoice/%s/salenum", storeDB),
                            null,
                            10000
                    );
                    Integer parsed = parseSaleNum(result.body);
                    if (parsed != null && parsed > 0) {
                        syncCounter(holder, storeDB, parsed);
                        return parsed;
                    }
                } catch (Exception ignored) {
                }
            }
            return allocateLocalSaleNumber(holder, storeDB);
        }

        // Next number is one above both the stored counter and the highest numeric sale number held locally.
        private static synchronized int allocateLocalSaleNumber(AndroidTableServer holder, String storeDB) {
            String key = "table_sale_counter_" + (isBlank(storeDB) ? "default" : storeDB.trim());
            SQLiteDatabase db = holder.getDbHelper().getWritableDatabase();

            int current = 0;
            Cursor counterCursor = null;
            try {
                counterCursor = db.rawQuery("SELECT value FROM invoice_numbers WHERE key = ? LIMIT 1", new String[]{key});
                if (counterCursor.moveToFirst()) {
                    current = counterCursor.getInt(0);
                }
            } finally {
                close(counterCursor);
            }

            int latestTable = 0;
            Cursor tableCursor = null;
            try {
                tableCursor = db.rawQuery(
                        "SELECT sale_number FROM offline_tables WHERE store_db = ? AND sale_number GLOB '[0-9]*' ORDER BY CAST(sale_number AS INTEGER) DESC LIMIT 1",
                        new String[]{storeDB}
                );
                if (tableCursor.moveToFirst()) {
                    try {
                        latestTable = Integer.parseInt(tableCursor.getString(0));
                    } catch (Exception ignored) {
                    }
                }
            } finally {
                close(tableCursor);
            }

            int next = Math.max(current, latestTable) + 1;
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", next);
            values.put("updated_at", System.currentTimeMillis());
            db.insertWithOnConflict("invoice_numbers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            return next;
        }

        private static synchronized void syncCounter(AndroidTableServer holder, String storeDB, int saleNumber) {
            if (saleNumber <= 0) return;

            String key = "table_sale_counter_" + (isBlank(storeDB) ? "default" : storeDB.trim());
            SQLiteDatabase db = holder.getDbHelper().getWritableDatabase();

            int current = 0;
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT value FROM invoice_numbers WHERE key = ? LIMIT 1", new String[]{key});
                if (cursor.moveToFirst()) {
                    current = cursor.getInt(0);
                }
            } finally {
                close(cursor);
            }

            int next = Math.max(current, saleNumber);
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", next);
            values.put("updated_at", System.currentTimeMillis());
            db.insertWithOnConflict("invoice_numbers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        private static Integer parseSaleNum(String raw) {
            if (isBlank(raw)) return null;

            try {
                JSONObject parsed = new JSONObject(raw);
                int response = parsed.optInt("response", 0);
                if (response > 0) return response;
                int saleNum = parsed.optInt("saleNum", 0);
                if (saleNum > 0) return saleNum;
                int saleNumber = parsed.optInt("saleNumber", 0);
                if (saleNumber > 0) return saleNumber;
            } catch (JSONException ignored) {
            }

            try {
                return Integer.parseInt(raw.trim());
            } catch (Exception ignored) {
                return null;
            }
        }

        private static ProxyResult proxy(AndroidTableServer holder, String method, String path, String body, int timeoutMs) throws Exception {
            String baseUrl = holder.getBackendUrl();
            if (isBlank(baseUrl)) {
                throw new IOException("Backend URL is not configured");
            }

            URL url = new URL(baseUrl + path);
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod(method.toUpperCase(Locale.US));
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);
                conn.setRequestProperty("Accept", "application/json, text/plain, */*");
                conn.setRequestProperty("Content-Type", JSON_CT);

                if (!isBlank(body) && ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method))) {
                    conn.setDoOutput(true);
                    OutputStream os = conn.getOutputStream();
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                    os.close();
                }

                ProxyResult result = new ProxyResult();
                result.code = conn.getResponseCode();
                result.contentType = conn.getContentType() != null ? conn.getContentType() : JSON_CT;

                InputStream stream = result.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                result.body = read(stream);
                if (isBlank(result.body)) {
                    result.body = "{}";
                }
                return result;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        private static ResponseBody proxyToResponse(ProxyResult result) {
            ResponseBody response = new ResponseBody();
            response.code = result.code;
            response.body = result.body;
            response.contentType = isBlank(result.contentType) ? JSON_CT : result.contentType;
            return response;
        }

        private static boolean backendReachable(AndroidTableServer holder) {
            String backendUrl = holder.getBackendUrl();
            if (isBlank(backendUrl)) return false;

            HttpURLConnection conn = null;
            try {
                URL url = new URL(backendUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                int code = conn.getResponseCode();
                return code >= 100 && code <= 599;
            } catch (Exception ignored) {
                return false;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        // Random leading digit followed by the last nine digits of the current time.
        private static long generatedSaleNumber() {
            long timestamp = System.currentTimeMillis() % 1000000000L;
            int high = (int) (Math.random() * 9) + 1;
            return Long.parseLong(high + String.format(Locale.US, "%09d", timestamp));
        }

        private static String urlEncodeSafe(String input) {
            if (input == null) return "";
            return input.replace(" ", "%20");
        }

        private static String read(InputStream stream) throws IOException {
            if (stream == null) return "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        }

        private static void close(Cursor cursor) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }

        private static boolean isBlank(String input) {
            return input == null || input.trim().isEmpty();
        }

        private static class ProxyResult {
            int code;
            String body;
            String contentType;
        }
    }

    private static class ResponseBody {
        int code;
        String body;
        String contentType;

        ResponseBody(int code, String body, String contentType) {
            this.code = code;
            this.body = body;
            this.contentType = contentType;
        }

        ResponseBody() {
            this(200, "{}", Handlers.JSON_CT);
        }
    }

    private static class TableDbHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "android-table-server.db";
        private static final int DB_VERSION = 1;

        TableDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS offline_tables (" +
                            "sale_number TEXT NOT NULL," +
                            "store_db TEXT NOT NULL," +
                            "table_data TEXT NOT NULL," +
                            "user TEXT," +
                            "pc TEXT," +
                            "created_at INTEGER," +
                            "updated_at INTEGER," +
                            "PRIMARY KEY (sale_number, store_db)" +
                            ")"
            );

            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS outbox_table_ops (" +
                            "id TEXT PRIMARY KEY," +
                            "type TEXT NOT NULL," +
                            "payload TEXT," +
                            "sale_number TEXT," +
                            "store_db TEXT," +
                            "status TEXT DEFAULT 'pending'," +
                            "created_at INTEGER," +
                            "attempts INTEGER DEFAULT 0," +
                            "updated_at INTEGER" +
                            ")"
            );

            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS invoice_numbers (" +
                            "key TEXT PRIMARY KEY," +
                            "value INTEGER NOT NULL," +
                            "updated_at INTEGER" +
                            ")"
            );

            db.execSQL("CREATE INDEX IF NOT EXISTS idx_offline_tables_store_db ON offline_tables(store_db)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_offline_tables_user ON offline_tables(user)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_table_ops_status ON outbox_table_ops(status)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_table_ops_store_db ON outbox_table_ops(store_db)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 1) {
                onCreate(db);
            }
        }
    }

    private static class NetworkUtils {
        static String localIpv4() {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                    if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;

                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    for (InetAddress address : Collections.list(addresses)) {
                        if (address.isLoopbackAddress()) continue;
                        if (!(address instanceof Inet4Address)) continue;

                        String hostAddress = address.getHostAddress();
                        if (!TextUtils.isEmpty(hostAddress)) {
                            return hostAddress;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            return "";
        }
    }
}
