package com.zalteno.fikisha.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the payment gateway (billing service), for trying and testing the app on this
 * machine. It is a plain stand-in: it records payment requests and every transaction stays unpaid
 * (status PENDING). Nothing here marks a transaction paid; only test code may, by assigning a paid
 * word to {@code transactions.get(reference).status}.
 *
 * POST /transactions with JSON {phone, amount} and GET /transactions/{orderReference}.
 */
public class PaymentGatewayStandIn extends LoopbackServer {

    /** The status every transaction keeps here: the app reads it as "still waiting". */
    public static final String PENDING = "PENDING";

    /** One payment request. Fields are public so that test code can read them and set status. */
    public static class Transaction {
        public final String id;
        public final String orderReference;
        public final String phone;
        public final long amount;
        public volatile String status = PENDING;

        Transaction(String id, String orderReference, String phone, long amount) {
            this.id = id;
            this.orderReference = orderReference;
            this.phone = phone;
            this.amount = amount;
        }
    }

    /** orderReference -> transaction. */
    public final Map<String, Transaction> transactions = new ConcurrentHashMap<>();

    private final Gson gson = new Gson();
    private int lastNumber;

    public PaymentGatewayStandIn(int port) throws IOException {
        super(port);
        start();
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();

        if (path.equals("/transactions") && method.equals("POST")) {
            create(exchange);
        } else if (path.startsWith("/transactions/") && method.equals("GET")) {
            Transaction transaction = transactions.get(path.substring("/transactions/".length()));
            if (transaction == null) {
                reply(exchange, 404, error(404, "Transaction not found."));
            } else {
                reply(exchange, 200, answer("Transaction found.", transaction));
            }
        } else {
            reply(exchange, 404, error(404, "Not found."));
        }
    }

    private void create(HttpExchange exchange) throws IOException {
        String phone;
        long amount;
        try {
            JsonObject body = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            phone = body.has("phone") ? body.get("phone").getAsString() : "";
            amount = body.has("amount") ? body.get("amount").getAsLong() : 0;
        } catch (RuntimeException exception) {
            reply(exchange, 400, error(400, "Invalid request body."));
            return;
        }

        if (!phone.matches("^255[67]\\d{8}$")) {
            reply(exchange, 400, error(400, "Invalid phone number."));
            return;
        }
        if (amount <= 0) {
            reply(exchange, 400, error(400, "Invalid amount."));
            return;
        }

        Transaction transaction;
        synchronized (this) {
            lastNumber++;
            transaction = new Transaction("TX" + lastNumber, "ORD" + lastNumber, phone, amount);
        }
        transactions.put(transaction.orderReference, transaction);
        reply(exchange, 200, answer("Payment request sent.", transaction));
    }

    private JsonObject answer(String message, Transaction transaction) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("status", 200);
        reply.addProperty("message", message);
        reply.add("data", gson.toJsonTree(transaction));
        return reply;
    }

    private JsonObject error(int status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }

    private static void reply(HttpExchange exchange, int code, JsonObject body) throws IOException {
        reply(exchange, code, "application/json", body.toString());
    }
}
