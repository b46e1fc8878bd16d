/*
 * Small replacement of the outside invoice cloud service (FpzsService). It keeps the cloud's
 * invoices by serial number, each with its status and the bills linked to it, seeded from the
 * runner's input. save links a bill (and sets a status when one is given), delete unlinks a bill,
 * deleteInvoice removes invoices. The reply's errcode is "0000" when done; an unknown serial
 * number or method gives another code with a description, and nothing is changed.
 */
package host;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class InvoiceCloud {
    private static final Map<String, JSONObject> INVOICES = new LinkedHashMap<>();

    private InvoiceCloud() {
    }

    public static void reset(JSONArray seed) {
        INVOICES.clear();
        if (seed != null) {
            for (int i = 0; i < seed.size(); i++) {
                JSONObject invoice = seed.getJSONObject(i);
                if (invoice.getJSONArray("bills") == null) {
                    invoice.put("bills", new JSONArray());
                }
                INVOICES.put(invoice.getString("serialNo"), invoice);
            }
        }
    }

    /** The cloud's invoices as they are now. */
    public static JSONArray state() {
        return new JSONArray(List.copyOf(INVOICES.values()));
    }

    public static JSONObject invoke(String method, Object[] args) {
        switch (method) {
            case "save":
                return save((Map<?, ?>) args[0]);
            case "delete":
                return delete((Map<?, ?>) args[0]);
            case "deleteInvoice":
                return deleteInvoice((List<?>) args[0]);
            default:
                return reply("1002", "unknown method: " + method);
        }
    }

    private static JSONObject save(Map<?, ?> request) {
        List<?> invoiceData = (List<?>) request.get("invoiceData");
        for (Object item : invoiceData) {
            String serialNo = String.valueOf(((Map<?, ?>) item).get("serialNo"));
            if (!INVOICES.containsKey(serialNo)) {
                return reply("1001", "invoice not found: " + serialNo);
            }
        }
        for (Object item : invoiceData) {
            JSONObject invoice = INVOICES.get(String.valueOf(((Map<?, ?>) item).get("serialNo")));
            unlink(invoice, request);
            JSONObject bill = new JSONObject(new LinkedHashMap<>());
            for (String key : new String[] {"billId", "billNo", "billType", "entityId", "appId"}) {
                bill.put(key, request.get(key));
            }
            invoice.getJSONArray("bills").add(bill);
            if (request.get("status") != null) {
                invoice.put("status", request.get("status"));
            }
        }
        return reply("0000", "done");
    }

    private static JSONObject delete(Map<?, ?> request) {
        INVOICES.values().forEach(invoice -> unlink(invoice, request));
        return reply("0000", "done");
    }

    private static JSONObject deleteInvoice(List<?> serialNos) {
        for (Object serialNo : serialNos) {
            if (!INVOICES.containsKey(String.valueOf(serialNo))) {
                return reply("1001", "invoice not found: " + serialNo);
            }
        }
        serialNos.forEach(serialNo -> INVOICES.remove(String.valueOf(serialNo)));
        return reply("0000", "done");
    }

    private static void unlink(JSONObject invoice, Map<?, ?> request) {
        invoice.getJSONArray("bills").removeIf(bill -> ((JSONObject) bill).getString("billId").equals(request.get("billId"))
                && ((JSONObject) bill).getString("entityId").equals(request.get("entityId")));
    }

    private static JSONObject reply(String errcode, String description) {
        JSONObject reply = new JSONObject();
        reply.put("errcode", errcode);
        reply.put("description", description);
        return reply;
    }
}
