/*
 * handle() decodes the URL-encoded form body and passes it to answer(), which switches on the path
 * without its leading slash; an unknown path gets a 404 and any exception a 500 whose body is
 * "ERROR " plus the exception. Calls in USER_CALLS answer an unknown userid with a JSON failure,
 * most older calls with "0", and "#"-joined lists give "0" when empty. Accounts, groups and
 * contacts share one id counter. activateSubscription blocks on a GET to the gateway and accepts
 * each reference once, only when its status is a paid word and its amount equals the plan price.
 */
package com.zalteno.fikisha.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * STAND-IN for the app's HTTP backend, for trying and testing the app on this machine. It answers
 * the calls of Retrofit/FikishaServiceAPI (form POSTs to /name, plain-text replies, some of them
 * JSON text) from state kept in memory while it runs: accounts, groups and contacts per user,
 * subscriptions that expire, one free trial per account, Sender ID applications and an outbox of
 * the SMS it is asked to send. A paid plan is activated only when the payment gateway reports the
 * reference paid. getAppVersion and getNotifications read an editable JSON file.
 */
public class BackendStandIn extends LoopbackServer {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter END = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
    private static final Set<String> PAID_WORDS = Set.of("paid", "completed", "successful", "success");
    /** The JSON calls that need a known userid. */
    private static final Set<String> USER_CALLS = Set.of("checkSubscription", "activateTrialSubscription",
            "activateSubscription", "sendSenderIdTestSms", "submitSenderIdApplication", "getUserGroups",
            "getGroupContacts", "updateGroupName", "deleteGroup", "addContactToGroup", "bulkAddContactsToGroup",
            "removeContactFromGroup");
    /** Paid plans: code -> {price in TZS, days}. The trial (1 day, free) has its own call. */
    private static final Map<String, long[]> PLANS = Map.of("weekly", new long[]{18000, 7}, "monthly", new long[]{70000, 30});

    /** An SMS the backend was asked to send. */
    public static class Sms {
        public final String phone;
        public final String message;

        Sms(String phone, String message) {
            this.phone = phone;
            this.message = message;
        }

        @Override
        public String toString() {
            return phone + ": " + message;
        }
    }

    private static class Account {
        String userid, name, phone, email, region, password, registered;
        LocalDateTime subscriptionEnd;
        String plan = "", amount = "0", payerPhone = "";
        boolean trialUsed;
    }

    private static class Group {
        String id, userid, name;
    }

    private static class Contact {
        String id, groupId, phone;
    }

    /** Every SMS sent through SendSMSBULK and sendSenderIdTestSms, in order. */
    public final List<Sms> outbox = new CopyOnWriteArrayList<>();
    /** Every submitted Sender ID application: the form fields as sent. */
    public final List<Map<String, String>> applications = new CopyOnWriteArrayList<>();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Contact> contacts = new LinkedHashMap<>();
    private final Set<String> usedReferences = new HashSet<>();
    private int lastId;

    private final Gson gson = new Gson();
    private final HttpClient http = HttpClient.newHttpClient();
    private final String gatewayUrl;
    private final Path appControlFile;

    public BackendStandIn(int port, String gatewayUrl, Path appControlFile) throws IOException {
        super(port);
        this.gatewayUrl = gatewayUrl.endsWith("/") ? gatewayUrl.substring(0, gatewayUrl.length() - 1) : gatewayUrl;
        this.appControlFile = appControlFile;
        start();
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(1);
        int code = 200;
        String body;
        try {
            body = answer(call, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (body == null) {
                code = 404;
                body = "Not found";
            }
        } catch (Exception exception) {
            code = 500;
            body = "ERROR " + exception;
        }
        reply(exchange, code, "text/plain", body);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] parts = pair.split("=", 2);
                fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    /** The reply to one call, or null for an unknown call. Runs on the server's single thread. */
    private String answer(String call, Map<String, String> f) throws Exception {
        Account me = accounts.get(f.getOrDefault("userid", ""));
        switch (call) {
            case "registerUser":
                return registerUser(f);
            case "authe":
                for (Account account : accounts.values()) {
                    if (account.phone.equals(f.get("phone")) && account.password.equals(f.get("password"))) {
                        return record(account);
                    }
                }
                return "0";
            case "getcount":
                return me == null ? "0" : String.valueOf(contactsOf(me).size());
            case "getallgroups":
            case "getallgroupNames":
                List<String> names = new ArrayList<>();
                if (me != null) {
                    groupsOf(me).forEach(group -> names.add(group.name));
                }
                return joined(names);
            case "getAllTenants":
                JsonArray tenants = new JsonArray();
                if (me != null) {
                    for (Contact contact : contactsOf(me)) {
                        tenants.add(json("id", contact.id, "phonenumber", contact.phone,
                                "clusterName", groups.get(contact.groupId).name));
                    }
                }
                return json("tenants_jsondata", tenants).toString();
            case "registerGroup":
                if (me == null) {
                    return "0";
                }
                if (groupNamed(me, f.get("groupName")) != null) {
                    return "exist";
                }
                Group group = new Group();
                group.id = nextId();
                group.userid = me.userid;
                group.name = f.get("groupName");
                groups.put(group.id, group);
                return "1";
            case "registerNewContact": {
                Group target = me == null ? null : groupNamed(me, f.get("groupName"));
                if (target == null) {
                    return me == null ? "0" : "group_not_found";
                }
                return addContact(target, f.get("phone")) ? "1" : "exist";
            }
            case "registerBulkContacts": {
                Group target = me == null ? null : groupNamed(me, f.get("groupName"));
                if (target == null) {
                    return me == null ? "0" : "group_not_found";
                }
                for (JsonElement item : JsonParser.parseString(f.get("contacts")).getAsJsonArray()) {
                    addContact(target, item.getAsJsonObject().get("phoneNumber").getAsString());
                }
                return "1";
            }
            case "deleteTenant": {
                Contact contact = contacts.get(f.getOrDefault("contactId", ""));
                if (me == null || contact == null || !groups.get(contact.groupId).userid.equals(me.userid)) {
                    return "0";
                }
                contacts.remove(contact.id);
                return "1";
            }
            case "getGroupNumbers":
                return joined(numbers(f.getOrDefault("groupName", "")));
            case "broadcastmessage_getNames":
                return joined(numbers(f.getOrDefault("clusterName", "")));
            case "SendSMSBULK":
                outbox.add(new Sms(f.get("phone"), f.get("message")));
                return "1";
            case "getAppVersion":
                return JsonParser.parseString(Files.readString(appControlFile)).getAsJsonObject().get("version").toString();
            case "getNotifications":
                JsonObject control = JsonParser.parseString(Files.readString(appControlFile)).getAsJsonObject();
                return json("notifications", control.get("notifications")).toString();
            default:
                if (!USER_CALLS.contains(call)) {
                    return null;
                }
                return me == null ? result(false, "Unknown user.") : userCall(call, me, f);
        }
    }

    /** The JSON calls of a known user. */
    private String userCall(String call, Account me, Map<String, String> f) throws Exception {
        switch (call) {
            case "checkSubscription":
                boolean active = me.subscriptionEnd != null && LocalDateTime.now().isBefore(me.subscriptionEnd);
                return json("status", active ? "active" : "expired", "amount", me.amount,
                        "subscriptionEndDate", me.subscriptionEnd == null ? "" : END.format(me.subscriptionEnd),
                        "subscriptionPlan", me.plan, "payerPhone", me.payerPhone, "trialUsed", me.trialUsed).toString();
            case "activateTrialSubscription":
                if (me.trialUsed) {
                    return result(false, "Your free trial has already been used.");
                }
                me.trialUsed = true;
                extend(me, "trial", "0", 1);
                return result(true, "Trial active until " + END.format(me.subscriptionEnd) + ".");
            case "activateSubscription":
                return activateSubscription(me, f);
            case "sendSenderIdTestSms":
                if (f.getOrDefault("phone", "").isEmpty()) {
                    return result(false, "Phone number is required.");
                }
                outbox.add(new Sms(f.get("phone"), "This is a test SMS from your Sender ID."));
                return result(true, "Test SMS sent.");
            case "submitSenderIdApplication":
                applications.add(new LinkedHashMap<>(f));
                return result(true, "Application submitted.");
            case "getUserGroups":
                JsonArray groupList = new JsonArray();
                for (Group each : groupsOf(me)) {
                    groupList.add(json("id", each.id, "groupname", each.name, "totalContacts", contactsIn(each).size()));
                }
                return json("success", true, "groups", groupList).toString();
            case "removeContactFromGroup":
                Contact contact = contacts.get(f.getOrDefault("contactId", ""));
                if (contact == null || !groups.get(contact.groupId).userid.equals(me.userid)) {
                    return result(false, "Contact not found.");
                }
                contacts.remove(contact.id);
                return result(true, "Contact removed.");
            default:
                break;
        }

        Group group = groups.get(f.getOrDefault("groupId", ""));
        if (group == null || !group.userid.equals(me.userid)) {
            return result(false, "Group not found.");
        }
        switch (call) {
            case "getGroupContacts":
                JsonArray contactList = new JsonArray();
                for (Contact each : contactsIn(group)) {
                    contactList.add(json("id", each.id, "phone", each.phone));
                }
                return json("success", true, "contacts", contactList).toString();
            case "updateGroupName":
                Group same = groupNamed(me, f.get("groupName"));
                if (same != null && same != group) {
                    return result(false, "A group with this name already exists.");
                }
                group.name = f.get("groupName");
                return result(true, "Group updated.");
            case "deleteGroup":
                contacts.values().removeIf(each -> each.groupId.equals(group.id));
                groups.remove(group.id);
                return result(true, "Group deleted.");
            case "addContactToGroup":
                return addContact(group, f.get("phone"))
                        ? result(true, "Contact added.") : result(false, "Contact already in this group.");
            default: // bulkAddContactsToGroup
                int added = 0;
                for (String phone : f.getOrDefault("phones", "").split(",")) {
                    if (!phone.trim().isEmpty() && addContact(group, phone.trim())) {
                        added++;
                    }
                }
                return result(true, added + " contact(s) added.");
        }
    }

    private String registerUser(Map<String, String> f) {
        String phone = f.getOrDefault("phone", "").trim();
        String email = f.getOrDefault("email", "").trim();
        if (!email.isEmpty() && !email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
            return "INVALID_EMAIL";
        }
        if (phone.isEmpty() || f.getOrDefault("password", "").isEmpty()) {
            return "0";
        }
        for (Account account : accounts.values()) {
            if (account.phone.equals(phone)) {
                return "PHONE_EXISTS";
            }
            if (!email.isEmpty() && account.email.equalsIgnoreCase(email)) {
                return "EMAIL_EXISTS";
            }
        }
        Account account = new Account();
        account.userid = nextId();
        account.name = f.getOrDefault("name", "").trim();
        account.phone = phone;
        account.email = email;
        account.region = f.getOrDefault("region", "").trim();
        account.password = f.get("password");
        account.registered = DAY.format(LocalDate.now());
        accounts.put(account.userid, account);
        return record(account);
    }

    private String activateSubscription(Account me, Map<String, String> f) throws Exception {
        String reference = f.getOrDefault("reference", "");
        long[] plan = PLANS.get(f.getOrDefault("planCode", ""));
        if (plan == null) {
            return result(false, "Unknown plan.");
        }
        if (reference.isEmpty() || usedReferences.contains(reference)) {
            return result(false, "This payment reference cannot be used.");
        }
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(
                        URI.create(gatewayUrl + "/transactions/" + URLEncoder.encode(reference, StandardCharsets.UTF_8)))
                .GET().build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            return result(false, "Payment not found.");
        }
        JsonObject data = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonObject("data");
        if (!PAID_WORDS.contains(data.get("status").getAsString().toLowerCase())) {
            return result(false, "Payment has not been confirmed.");
        }
        if (data.get("amount").getAsLong() != plan[0]) {
            return result(false, "The amount paid does not match the plan.");
        }
        usedReferences.add(reference);
        extend(me, f.get("planCode"), String.valueOf(plan[0]), plan[1]);
        me.payerPhone = data.get("phone").getAsString();
        return result(true, "Subscription active until " + END.format(me.subscriptionEnd) + ".");
    }

    /** Adds days from now, or from the current end while the subscription is still active. */
    private static void extend(Account account, String plan, String amount, long days) {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime start = account.subscriptionEnd != null && account.subscriptionEnd.isAfter(now) ? account.subscriptionEnd : now;
        account.subscriptionEnd = start.plusDays(days);
        account.plan = plan;
        account.amount = amount;
    }

    /** email#phonenumber#institutionName#institutionLogo#institutionRegion#subscriptionDate#regStatus#userid */
    private static String record(Account a) {
        return String.join("#", a.email, a.phone, a.name, "", a.region, a.registered, "1", a.userid);
    }

    private String nextId() {
        return String.valueOf(++lastId);
    }

    private List<Group> groupsOf(Account account) {
        return groups.values().stream().filter(group -> group.userid.equals(account.userid)).collect(Collectors.toList());
    }

    private Group groupNamed(Account account, String name) {
        for (Group group : groupsOf(account)) {
            if (group.name.equalsIgnoreCase(name == null ? "" : name.trim())) {
                return group;
            }
        }
        return null;
    }

    private List<Contact> contactsIn(Group group) {
        return contacts.values().stream().filter(contact -> contact.groupId.equals(group.id)).collect(Collectors.toList());
    }

    private List<Contact> contactsOf(Account account) {
        List<Contact> list = new ArrayList<>();
        groupsOf(account).forEach(group -> list.addAll(contactsIn(group)));
        return list;
    }

    /** False when the number is already in the group. */
    private boolean addContact(Group group, String phone) {
        for (Contact contact : contactsIn(group)) {
            if (contact.phone.equals(phone)) {
                return false;
            }
        }
        Contact contact = new Contact();
        contact.id = nextId();
        contact.groupId = group.id;
        contact.phone = phone;
        contacts.put(contact.id, contact);
        return true;
    }

    /** The distinct numbers in every group of that name (the call names no user), or in all for "All". */
    private List<String> numbers(String groupName) {
        Set<String> numbers = new LinkedHashSet<>();
        for (Contact contact : contacts.values()) {
            if (groupName.equals("All") || groups.get(contact.groupId).name.equalsIgnoreCase(groupName.trim())) {
                numbers.add(contact.phone);
            }
        }
        return new ArrayList<>(numbers);
    }

    private static String joined(List<String> items) {
        return items.isEmpty() ? "0" : String.join("#", items);
    }

    private String result(boolean success, String message) {
        return json("success", success, "message", message).toString();
    }

    /** A JSON object from key, value pairs. */
    private JsonObject json(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], gson.toJsonTree(pairs[i + 1]));
        }
        return object;
    }
}
